/*
 * Wraps one parsed JSON record. The constructor pulls each field from the input object by a key
 * name produced at run time by CipherHelper.decrypt. It keeps a value only if it has the expected
 * JSON type and otherwise leaves the field null. The lookup methods then walk the stored items
 * array, reading names and option lists from each entry with further decoded keys, so they depend
 * on the constructor having found items.
 */
package com.dortevia.sdk.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentRecord {
    private String name;
    private String headerValue;
    private DataBlock header;
    private DataBlock meta;
    private DataBlock settings;
    private JSONArray items;
    private JSONArray extras;
    private JSONArray options;
    private JSONObject config;
    public String getName() { return name; };
    public DataBlock getHeader() { return header; };
    public DataBlock getSettings() { return settings; };
    public JSONArray getItems() { return items; };
    public JSONArray getOptions() { return options; };
    public JSONObject getConfig() { return config; };
    public void setConfig(JSONObject configObject) {config = configObject; };
    /**
     * A null data leaves every field null. A key whose value has the wrong type is skipped, not
     * rejected.
     */
    public ExperimentRecord(JSONObject data) throws JSONException {
          if (data != null) {
              Object headerO = data.opt(CipherHelper.decrypt(""));
              if (headerO != null && headerO instanceof JSONObject) {
                  header = new DataBlock((JSONObject)headerO);
                  // The header value is read from the wrapped header block, not from data, and
                  // only when that block was built.
                  headerO = header.opt(CipherHelper.decrypt(""));
                  if (headerO != null && headerO instanceof String) {
                      headerValue = (String)headerO;
                  }
              }
              Object nameO = data.opt(CipherHelper.decrypt(""));
              if (nameO != null && nameO instanceof String) {
                  name = (String)nameO;
              }
              Object metaO = data.opt(CipherHelper.decrypt(""));
              if (metaO != null && metaO instanceof JSONObject) {
                  meta = new DataBlock((JSONObject)metaO);
              }
              Object settingsO = data.opt(CipherHelper.decrypt(""));
              if (settingsO != null && settingsO instanceof JSONObject) {
                  settings = new DataBlock((JSONObject)settingsO);
              }
              Object itemsO = data.opt(CipherHelper.decrypt(""));
              if (itemsO != null && itemsO instanceof JSONArray) {
                  items = (JSONArray)itemsO;
              }
              Object extrasO = data.opt(CipherHelper.decrypt(""));
              if (extrasO != null && extrasO instanceof JSONArray) {
                  extras = (JSONArray)extrasO;
              }
              Object optionsO = data.opt(CipherHelper.decrypt(""));
              if (optionsO != null && optionsO instanceof JSONArray) {
                  options = (JSONArray)optionsO;
              }
              Object configO = data.opt(CipherHelper.decrypt(""));
              if (configO != null && configO instanceof JSONObject) {
                  config = (JSONObject)configO;
              }
          }
          
    }
    /**
     * Returns an empty array when no items were parsed, and null if any entry is not a JSON
     * object. With withDetails, each label gets a decoded prefix, a second field of the entry and
     * a decoded suffix appended.
     */
    public String[] getItemLabels(boolean withDetails) {
        if (items == null) return new String[0];
        String labels[] = new String[items.length()];
        JSONObject item;
        try {
            for (int x=0; x<items.length(); x++) {
                item = items.getJSONObject(x);
                labels[x] = item.optString(CipherHelper.decrypt(""));
                if (withDetails) {
                    labels[x] += CipherHelper.decrypt("") + item.optString(CipherHelper.decrypt("")) +
                                 CipherHelper.decrypt("");
                }
            }
            return labels;
        } catch (JSONException e) {
            return null;
        }
    }
    /**
     * Needs items to be set. An out-of-range itemIndex or a non-object entry makes org.json throw
     * JSONException, which yields null. The result is one longer than the option list, so an item
     * with 2 options gives 3 labels, the last a fixed decoded string.
     */
    public String[] getOptionLabels(int itemIndex) {
        try {
            JSONArray itemOptions = items.getJSONObject(itemIndex).optJSONArray(CipherHelper.decrypt(""));
            // A missing or non-array option list counts as empty, so the result then holds only
            // the fixed last label.
            if (itemOptions == null) itemOptions = new JSONArray();
            String[] labels = new String[itemOptions.length()+1];
            for (int x=0; x<itemOptions.length(); x++) {
                labels[x] = itemOptions.getJSONObject(x).optString(CipherHelper.decrypt(""));
            }
            labels[labels.length-1] = CipherHelper.decrypt("");
            return labels;
        } catch (JSONException e) {
            return null;
        }
    }
    /**
     * A linear search that returns the first entry whose decoded name field equals name. It
     * returns null when nothing matches or an entry is not an object, and items must not be null.
     */
    public JSONObject findItem(String name) {
        JSONObject obj = null;
        try {
            for (int x=0; x<items.length(); x++) {
                obj = items.getJSONObject(x);
                if (obj.optString(CipherHelper.decrypt("")).equals(name)) {
                    return obj;
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
    /**
     * If type equals one decoded key, this returns the object stored under a decoded key of start.
     * Otherwise it scans an array under a decoded key for the first entry whose field equals type.
     * start and type must be non-null.
     */
    public JSONObject findNested(JSONObject start, String type) {
        JSONObject obj = null;
        if (type.equals(CipherHelper.decrypt(""))) {
            return start.optJSONObject(CipherHelper.decrypt(""));
        } else {
            JSONArray findItems = start.optJSONArray(CipherHelper.decrypt(""));
            try {
                // The null check in the loop condition makes a missing array fall through to null
                // without throwing.
                for (int x=0; findItems != null && x<findItems.length(); x++) {
                    obj = findItems.getJSONObject(x);
                    if (obj.optString(CipherHelper.decrypt("")).equals(type)) {
                        return obj;
                    }
                }
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }
}
