package com.dortevia.sdk.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A block of a config: a JSONObject that tells a key holding a real value from a missing or null
 * one, and hands its nested objects on as blocks.
 */
public class DataBlock extends JSONObject {
    public DataBlock(JSONObject source) throws JSONException {
        super(source.toString());
    }

    public boolean hasValue(String key) {
        return has(key) && !isNull(key);
    }

    /** The nested object under key as a block, or null where there is none. */
    public DataBlock getDataBlock(String key) throws JSONException {
        JSONObject nested = optJSONObject(key);
        return nested == null ? null : new DataBlock(nested);
    }
}
