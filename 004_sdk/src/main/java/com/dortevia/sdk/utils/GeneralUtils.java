/*
 * Stateless static helpers for building URL query text, checking permissions and searching a
 * JSONArray's text; appendParams and jsonArrayContains take their separators and delimiters from
 * StringDecryptor, and appendParams reuses containsString.
 */
package com.dortevia.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

import org.json.JSONArray;

public class GeneralUtils {

	public static void appendParams(Map<String, Object> params, StringBuilder urlBuilder) {
		if (params != null && urlBuilder != null) {
			int count = 0;
			// The first entry gets one separator only when the URL lacks this marker; otherwise,
			// and for every later entry, the other separator is used. Keys and values are appended
			// unencoded, and a null value throws on toString.
			boolean containsUri = containsString(urlBuilder.toString(), StringDecryptor.decrypt(""));
			for (Map.Entry<String, Object> param : params.entrySet()) {
				if (count == 0 && !containsUri) {
					urlBuilder.append(StringDecryptor.decrypt(""));
				} else {
					urlBuilder.append(StringDecryptor.decrypt(""));
				}

				urlBuilder.append(param.getKey() + StringDecryptor.decrypt("") + param.getValue().toString());
				count++;
			}
		}
	}

    public static boolean containsString(String base, String toFind) {
        return base.indexOf(toFind) >= 0;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean jsonArrayContains(JSONArray jsonArray, String string) {
        String search = StringDecryptor.decrypt("") + string + StringDecryptor.decrypt("");
        return jsonArray.toString().contains(search);
    }
}
