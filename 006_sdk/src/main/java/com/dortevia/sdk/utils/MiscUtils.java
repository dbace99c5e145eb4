/*
 * Static helpers: appending map entries to a URL builder as key-value pairs, a substring test, a
 * permission check for the calling or current process, and a search for a wrapped value in a JSON
 * array's serialized text.
 */
package com.dortevia.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

import org.json.JSONArray;

public class MiscUtils {
    public static void appendEntries(Map<String, Object> map, StringBuilder urlString) {
        if (map == null || urlString == null)
            return;

        int i = 0;

        // Searches for the decoded separator so that the first entry uses the opening separator
        // only when the URL has none yet. Every later entry uses the joining separator.
        boolean alreadyHasParams = contains(urlString.toString(), StringDecryptor.decrypt(""));

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (i == 0 && !alreadyHasParams) {
                urlString.append(StringDecryptor.decrypt(""));
            } else {
                urlString.append(StringDecryptor.decrypt(""));
            }

            // Calls toString on each value, so a null value throws NullPointerException.
            urlString.append(entry.getKey() + StringDecryptor.decrypt("") + entry.getValue().toString());
            i++;
        }
    }

    public static boolean contains(String base, String pattern) {
        return base.indexOf(pattern) >= 0;
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean jsonContains(JSONArray json, String value) {
        // Matches against the array's text form, with the value wrapped in decoded delimiters.
        return json.toString().contains(StringDecryptor.decrypt("") + value + StringDecryptor.decrypt(""));
    }
}
