/*
 * Parses an experiment config JSON into fields, keeping each entry only when it has the expected
 * JSON type, and offers lookups over the pages array. Missing or mistyped entries leave their
 * fields null rather than throwing. getPageNames and getPageItems build string arrays from pages
 * by position, while findPage and findItem return the matching JSON objects by name.
 */
package com.dortevia.sdk.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPayload {

    private String type;
    private JsonSection user;
    private String name;
    private JsonSection device;
    private JsonSection app;
    private JSONArray pages;
    private JSONArray events;
    private JSONArray items;
    private JSONObject extras;
    
    public String getName() {
        return name;
    }
    
    public JsonSection getUser() {
        return user;
    }
    
    public JsonSection getApp() {
        return app;
    }
    
    public JSONArray getPages() {
        return pages;
    }
    
    public JSONArray getItems() {
        return items;
    }
    
    public JSONObject getExtras() {
        return extras;
    }
    
    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    /**
     * A null json leaves every field null. type is read from inside the user section, and only
     * when that section is an object.
     */
    public ConfigPayload(JSONObject json) throws JSONException {
        Object longVar;

        if (json != null) {
            longVar = json.opt(StringDecoder.decrypt(""));
            if ((longVar != null) && (longVar instanceof JSONObject)) {
                user = new JsonSection((JSONObject) longVar);

                longVar = user.opt(StringDecoder.decrypt(""));
                if ((longVar != null) && (longVar instanceof String)) {
                    type = (String) longVar;
                }
            }
            longVar = json.opt(StringDecoder.decrypt(""));
            if ((longVar != null) && (longVar instanceof String)) {
                name = (String) longVar;
            }

            longVar = json.opt(StringDecoder.decrypt(""));
            if ((longVar != null) && (longVar instanceof JSONObject)) {
                device = new JsonSection((JSONObject) longVar);
            }

            longVar = json.opt(StringDecoder.decrypt(""));
            if ((longVar != null) && (longVar instanceof JSONObject)) {
                app = new JsonSection((JSONObject) longVar);
            }

            longVar = json.opt(StringDecoder.decrypt(""));
            if ((longVar != null) && (longVar instanceof JSONArray)) {
                pages = (JSONArray) longVar;
            }

            longVar = json.opt(StringDecoder.decrypt(""));
            if ((longVar != null) && (longVar instanceof JSONArray)) {
                events = (JSONArray) longVar;
            }

            longVar = json.opt(StringDecoder.decrypt(""));
            if ((longVar != null) && (longVar instanceof JSONArray)) {
                items = (JSONArray) longVar;
            }

            longVar = json.opt(StringDecoder.decrypt(""));
            if ((longVar != null) && (longVar instanceof JSONObject)) {
                extras = (JSONObject) longVar;
            }
        }
    }

    /**
     * Returns an empty array when pages is absent and null if any entry is not an object. With
     * includeItems, each name gets a second field appended between two fixed strings.
     */
    public String[] getPageNames(boolean includeItems) {
        if (pages == null) return new String[0];
        String[] pageName = new String[pages.length()];
        try {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject object = pages.getJSONObject(i);
                pageName[i] = object.optString(StringDecoder.decrypt(""));
                if (includeItems) {
                    pageName[i] += StringDecoder.decrypt("") + object.optString(StringDecoder.decrypt("")) + StringDecoder.decrypt("");
                }
            }
        } catch (JSONException ignored) {
            return null;
        }
        return pageName;
    }

    public String[] getPageItems(int pageIndex) {
        // One extra slot for the fixed entry appended at the end
        String[] itemName = null;
        try {
            // An index outside pages makes getJSONObject throw JSONException, so the method
            // returns null. For example, a page with two items yields three strings, the fixed
            // entry last.
            JSONObject pageObject = pages.getJSONObject(pageIndex);
            JSONArray items = pageObject.optJSONArray(StringDecoder.decrypt(""));
            // A missing items array counts as empty, so the result still holds the fixed entry,
            // length one.
            if (items == null) items = new JSONArray();
            itemName = new String[items.length() + 1];
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.getJSONObject(i);
                itemName[i] = object.optString(StringDecoder.decrypt(""));
            }
            itemName[items.length()] = StringDecoder.decrypt("");
        } catch (JSONException ignored) {
            return null;
        }
        return itemName;
    }

    /**
     * Linear scan where the first page whose name field equals pageName wins, giving null when
     * none match or an entry is not an object.
     */
    public JSONObject findPage(String pageName) {
        JSONObject retObject = null;
        try {
            for (int i = 0; i < pages.length(); i++) {
                retObject = pages.getJSONObject(i);
                if (retObject.optString(StringDecoder.decrypt("")).equals(pageName)) {
                    return retObject;
                }
            }
        } catch (JSONException ignored) {
            return null;
        }
        return null;
    }

    public JSONObject findItem(JSONObject page, String itemName) {
        JSONObject retObject = null;
        // One fixed item name short-circuits to a nested object of the page instead of searching
        // the items.
        if (itemName.equals(StringDecoder.decrypt(""))) {
            return page.optJSONObject(StringDecoder.decrypt(""));
        }
        JSONArray items = page.optJSONArray(StringDecoder.decrypt(""));
        try {
            // The null check sits in the loop condition, so a page without an items array falls
            // through to return null.
            for (int i = 0; items != null && i < items.length(); i++) {
                retObject = items.getJSONObject(i);
                if (retObject.optString(StringDecoder.decrypt("")).equals(itemName))
                    return retObject;
            }
        } catch (JSONException ignored) {
            return null;
        }
        return null;
    }
}
