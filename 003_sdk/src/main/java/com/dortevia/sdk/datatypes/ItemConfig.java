/*
 * Parses one item configuration from a JSONObject and answers lookups over its item list. The
 * constructor reads each field under a key string returned by StringDecrypter.decrypt and keeps a
 * value only when it is present with the expected JSON type. A missing or mistyped value, or a
 * null input, leaves that field null. The list and search methods then read the stored items
 * array.
 */
package com.dortevia.sdk.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemConfig
{

	public String getLabel()
	{
		return label;
	}

	public JsonWrapper getSettings()
	{
		return settings;
	}

	public JsonWrapper getActions()
	{
		return actions;
	}

	public JSONArray getItems()
	{
		return items;
	}

	public JSONArray getOptions()
	{
		return options;
	}

	public JSONObject getMetadata()
	{
		return metadata;
	}

	/**
	 * Replaces the parsed metadata; getMetadata returns this same object, so changes made through
	 * either one show in the other.
	 */
	public void setMetadata(JSONObject json)
	{
		metadata = json;
	}

	public ItemConfig(JSONObject json)
		throws JSONException
	{
		if(json != null)
		{
			// Category is looked up only inside a settings value that is a JSON object, so missing
			// or non-object settings also leave category null.
			Object obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof JSONObject))
			{
				settings = new JsonWrapper((JSONObject)obj);
				obj = settings.opt(StringDecrypter.decrypt(""));
				if(obj != null && (obj instanceof String))
					category = (String)obj;
			}
			// The instanceof test rejects both absent values and values of another type, so, for
			// example, a label stored as a number is dropped, not converted.
			obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof String))
				label = (String)obj;
			obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof JSONObject))
				conditions = new JsonWrapper((JSONObject)obj);
			obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof JSONObject))
				actions = new JsonWrapper((JSONObject)obj);
			obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof JSONArray))
				items = (JSONArray)obj;
			obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof JSONArray))
				extras = (JSONArray)obj;
			obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof JSONArray))
				options = (JSONArray)obj;
			obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof JSONObject))
				metadata = (JSONObject)obj;
		}
	}

	public String[] getItemStrings(boolean withDetails)
	{
		// No items gives an empty array. Null is returned only when an element is not a JSON
		// object, and that discards the whole list.
		if(items == null)
			return new String[0];
		String[] labels = new String[items.length()];
		try
		{
			for(int i = 0; i < items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				labels[i] = item.optString(StringDecrypter.decrypt(""));
				if(withDetails)
					labels[i] += StringDecrypter.decrypt("") + item.optString(StringDecrypter.decrypt("")) + StringDecrypter.decrypt("");
			}

		}
		catch(JSONException jsonexception)
		{
			return null;
		}
		return labels;
	}

	public String[] getOptionStrings(int itemIndex)
	{
		try
		{
			JSONObject item = items.getJSONObject(itemIndex);
			JSONArray itemOptions = item.optJSONArray(StringDecrypter.decrypt(""));
			if(itemOptions == null)
				itemOptions = new JSONArray();
			// Has one slot more than the option count: an item with two options yields three
			// entries, the last a fixed decrypted string. An item with no options array still
			// yields that one entry.
			String[] labels = new String[itemOptions.length() + 1];
			for(int j = 0; j < itemOptions.length(); j++)
				labels[j] = itemOptions.getJSONObject(j).optString(StringDecrypter.decrypt(""));

			labels[itemOptions.length()] = StringDecrypter.decrypt("");
			return labels;
		}
		catch(JSONException jsonexception)
		{
			return null;
		}
	}

	// Returns null when no item matches.
	public JSONObject findItem(String name)
	{
		JSONObject item = null;
		try
		{
			int i = 0;
			do
			{
				// Linear scan that returns the first item whose name field equals name, so with
				// duplicate names the earliest wins. A null name never matches.
				if(i >= items.length())
					break;
				item = items.getJSONObject(i);
				if(item.optString(StringDecrypter.decrypt("")).equals(name))
					return item;
				i++;
			} while(true);
		}
		catch(JSONException jsonexception)
		{
			return null;
		}
		return null;
	}

	// Returns null when no nested entry matches.
	public JSONObject findNested(JSONObject start, String type)
	{
		JSONObject entry = null;
		if(type.equals(StringDecrypter.decrypt("")))
			return start.optJSONObject(StringDecrypter.decrypt(""));
		JSONArray entries = start.optJSONArray(StringDecrypter.decrypt(""));
		try
		{
			int i = 0;
			do
			{
				// A missing or non-array entries value ends the loop at once with a null result.
				// Otherwise the first entry whose type field equals type is returned.
				if(entries == null || i >= entries.length())
					break;
				entry = entries.getJSONObject(i);
				if(entry.optString(StringDecrypter.decrypt("")).equals(type))
					return entry;
				i++;
			} while(true);
		}
		catch(JSONException jsonexception)
		{
			return null;
		}
		return null;
	}

	private String category;
	private JsonWrapper conditions;
	private JSONArray items;
	private JSONArray extras;
	private JsonWrapper actions;
	private JsonWrapper settings;
	private String label;
	private JSONArray options;
	private JSONObject metadata;
}
