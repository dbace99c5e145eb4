package com.dortevia.sdk.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    public String getVersion() {
        return version;
    }

    private String version;

    private String header;

    public JsonSection getHeader() {
        return settings;
    }

    private JsonSection settings, options, features;

    public JsonSection getSettings() {
        return features;
    }

    private JSONArray pages, tags, events;

    public JSONArray getPages() {
        return pages;
    }

    public JSONArray getEvents() {
        return events;
    }

    private JSONObject extras;

    public JSONObject getExtras() {
        return extras;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public AppConfig(JSONObject obj) throws JSONException {
        if (obj != null) {
            Object curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONObject) {
                settings = new JsonSection((JSONObject) curr);

                curr = settings.opt(StringDecryptor.decrypt(""));
                if (curr != null && curr instanceof String) header = (String) curr;
            }

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof String) version = (String) curr;

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONObject) options = new JsonSection((JSONObject) curr);

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONObject) features = new JsonSection((JSONObject) curr);

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONArray) pages = (JSONArray) curr;

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONArray) tags = (JSONArray) curr;

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONArray) events = (JSONArray) curr;

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONObject) extras = (JSONObject) curr;
        }
    }

    public String[] getPageNames(boolean shouldInclude) {
        if (pages == null) return new String[0];
        String[] curr = new String[pages.length()];
        try {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                curr[i] = page.optString(StringDecryptor.decrypt(""));
                if (shouldInclude)
                    curr[i] += StringDecryptor.decrypt("") + page.optString(StringDecryptor.decrypt("")) + StringDecryptor.decrypt("");
            }
            return curr;
        } catch (JSONException e) {

        }
        return null;
    }

    public String[] getEventNames(int position) {
        try {
            JSONArray events = pages.getJSONObject(position).optJSONArray(StringDecryptor.decrypt(""));
            if (events == null) events = new JSONArray();
            String[] ret = new String[events.length() + 1];
            for (int i = 0; i < events.length(); i++) {
                JSONObject curr = events.getJSONObject(i);
                ret[i] = curr.optString(StringDecryptor.decrypt(""));
            }
            ret[events.length()] = StringDecryptor.decrypt("");
            return ret;
        } catch (JSONException e) {

        }
        return null;
    }

    public JSONObject findPage(String name) {
        JSONObject curr = null;
        try {
            for (int i = 0; i < pages.length(); i++) {
                curr = pages.getJSONObject(i);
                if (curr.optString(StringDecryptor.decrypt("")).equals(name)) return curr;
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject findEntry(JSONObject page, String name) {
        JSONObject curr = null;
        if (name.equals(StringDecryptor.decrypt("")))
            return page.optJSONObject(StringDecryptor.decrypt(""));

        JSONArray entries = page.optJSONArray(StringDecryptor.decrypt(""));
        try {
            for (int i = 0; entries != null && i < entries.length(); i++) {
                curr = entries.getJSONObject(i);
                if (curr.optString(StringDecryptor.decrypt("")).equals(name)) return curr;
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

}
