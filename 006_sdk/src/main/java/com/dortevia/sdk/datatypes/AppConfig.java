/*
 * Parses a configuration JSON object into typed fields: a header section, a version string,
 * options and settings sections, arrays of pages, tags and events, and an extras object. Each
 * field is set only when its key holds a value of the expected type, so any of them may stay null.
 * The lookup methods read name fields from the page objects in the pages array and from the
 * entries nested in each page.
 */
package com.dortevia.sdk.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    public String getVersion() {
        return version;
    }

    private String version;

    /**
     * Read from the header section during construction; no getter returns it.
     */
    private String headerValue;

    public JsonSection getHeader() {
        return header;
    }

    private JsonSection header, options, settings;

    public JsonSection getSettings() {
        return settings;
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

    /**
     * EventLoader calls this with the server response after a successful post.
     */
    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    /**
     * A null obj leaves every field null, and a value of the wrong type is ignored rather than
     * raising an error.
     */
    public AppConfig(JSONObject obj) throws JSONException {
        if (obj != null) {
            Object curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONObject) {
                header = new JsonSection((JSONObject) curr);

                curr = header.opt(StringDecryptor.decrypt(""));
                if (curr != null && curr instanceof String) headerValue = (String) curr;
            }

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof String) version = (String) curr;

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONObject) options = new JsonSection((JSONObject) curr);

            curr = obj.opt(StringDecryptor.decrypt(""));
            if (curr != null && curr instanceof JSONObject) settings = new JsonSection((JSONObject) curr);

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

    /**
     * Returns one name per page; shouldInclude appends a second page field between two fixed
     * strings. No pages gives an empty array, and an entry that is not an object gives null.
     */
    public String[] getPageNames(boolean shouldInclude) {
        if (pages == null) return new String[0];
        String[] names = new String[pages.length()];
        try {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                names[i] = page.optString(StringDecryptor.decrypt(""));
                if (shouldInclude)
                    names[i] += StringDecryptor.decrypt("") + page.optString(StringDecryptor.decrypt("")) + StringDecryptor.decrypt("");
            }
            return names;
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * pages must be non-null. The result is one longer than the page's entry list and its last
     * slot holds a fixed string, e.g. 2 entries give 3 names. A bad position or non-object entry
     * returns null.
     */
    public String[] getEventNames(int position) {
        try {
            JSONArray events = pages.getJSONObject(position).optJSONArray(StringDecryptor.decrypt(""));
            // A missing list counts as empty, which gives a one-element result.
            if (events == null) events = new JSONArray();
            String[] names = new String[events.length() + 1];
            for (int i = 0; i < events.length(); i++) {
                JSONObject curr = events.getJSONObject(i);
                names[i] = curr.optString(StringDecryptor.decrypt(""));
            }
            names[events.length()] = StringDecryptor.decrypt("");
            return names;
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * Returns the first page whose name field equals name, or null if none matches or an entry is
     * not an object; pages must be non-null.
     */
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

    /**
     * name must be non-null. One reserved name returns a nested object of the page instead of
     * searching; otherwise the first entry whose name matches is returned, or null.
     */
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
