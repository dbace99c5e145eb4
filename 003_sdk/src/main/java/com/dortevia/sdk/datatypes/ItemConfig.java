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

	public void setMetadata(JSONObject json)
	{
		metadata = json;
	}

	public ItemConfig(JSONObject json)
		throws JSONException
	{
		if(json != null)
		{
			Object obj = json.opt(StringDecrypter.decrypt(""));
			if(obj != null && (obj instanceof JSONObject))
			{
				settings = new JsonWrapper((JSONObject)obj);
				obj = settings.opt(StringDecrypter.decrypt(""));
				if(obj != null && (obj instanceof String))
					category = (String)obj;
			}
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

	public String[] getItemStrings(boolean flag)
	{
		if(items == null)
			return new String[0];
		String s[] = new String[items.length()];
		try
		{
			for(int i = 0; i < items.length(); i++)
			{
				JSONObject jsonobject = items.getJSONObject(i);
				s[i] = jsonobject.optString(StringDecrypter.decrypt(""));
				if(flag)
					s[i] = (new StringBuilder()).append(s[i]).append(StringDecrypter.decrypt("")).append(jsonobject.optString(StringDecrypter.decrypt(""))).append(StringDecrypter.decrypt("")).toString();
			}

		}
		catch(JSONException jsonexception)
		{
			return null;
		}
		return s;
	}

	public String[] getOptionStrings(int i)
	{
		try
		{
			JSONObject jsonobject = items.getJSONObject(i);
			JSONArray jsonarray = jsonobject.optJSONArray(StringDecrypter.decrypt(""));
			if(jsonarray == null)
				jsonarray = new JSONArray();
			String s[] = new String[jsonarray.length() + 1];
			for(int j = 0; j < jsonarray.length(); j++)
				s[j] = jsonarray.getJSONObject(j).optString(StringDecrypter.decrypt(""));

			s[jsonarray.length()] = StringDecrypter.decrypt("");
			return s;
		}
		catch(JSONException jsonexception)
		{
			return null;
		}
	}

	// Returns null when no item matches.
	public JSONObject findItem(String s)
	{
		JSONObject jsonobject = null;
		try
		{
			int i = 0;
			do
			{
				if(i >= items.length())
					break;
				jsonobject = items.getJSONObject(i);
				if(jsonobject.optString(StringDecrypter.decrypt("")).equals(s))
					return jsonobject;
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
	public JSONObject findNested(JSONObject jsonobject, String s)
	{
		JSONObject jsonobject1 = null;
		if(s.equals(StringDecrypter.decrypt("")))
			return jsonobject.optJSONObject(StringDecrypter.decrypt(""));
		JSONArray jsonarray = jsonobject.optJSONArray(StringDecrypter.decrypt(""));
		try
		{
			int i = 0;
			do
			{
				if(jsonarray == null || i >= jsonarray.length())
					break;
				jsonobject1 = jsonarray.getJSONObject(i);
				if(jsonobject1.optString(StringDecrypter.decrypt("")).equals(s))
					return jsonobject1;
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
