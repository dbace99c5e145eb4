/*
 * Static helpers that append map entries as text to a StringBuilder, test for substrings, check a
 * permission and search a JSONArray as text. The separators and wrapping strings come from
 * StringDecryptor.
 */
package com.dortevia.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

import org.json.JSONArray;

public class Utils {

	public static void appendMap(Map<String, Object> map, StringBuilder out) {
		if ((map == null) || (out == null)) {
			return;
		}
		int i = 0;

		// The first separator depends on whether out already holds this decrypted marker, so
		// appending to text that has one continues it.
		boolean existingQuery = contains(out.toString(), StringDecryptor.decrypt(""));

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// Only the first entry can get the opening separator. Entries appear in the map's
			// iteration order.
			if ((i == 0) && (!existingQuery))
				out.append(StringDecryptor.decrypt(""));
			else {
				out.append(StringDecryptor.decrypt(""));
			}
			// A null value throws NullPointerException.
			out.append(entry.getKey() + StringDecryptor.decrypt("") + entry.getValue().toString());
			i++;
		}
	}

	public static boolean contains(String haystack, String needle) {
		// A null haystack or needle throws NullPointerException.
		return haystack.indexOf(needle) >= 0;
	}

	/**
	 * Returns whether or not the passed in permission is available
	 */
	public static boolean hasPermission(Context context, String perm) {
		return context.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns whether the passed in string exists in the JSONArray
	 */
	public static boolean jsonArrayContains(JSONArray arr, String target) {
		// Searches the serialized JSON text, with target wrapped on both sides by decrypted
		// strings, rather than comparing elements one by one.
		return arr.toString().contains(StringDecryptor.decrypt("") + target + StringDecryptor.decrypt(""));
	}
}
