/*
 * Builds a request URL through OkHttp's HttpUrl builder, which percent-encodes token, user_id and
 * every params entry as query parameters.
 */
package com.dortevia.sdk;

import okhttp3.HttpUrl;

import org.json.JSONObject;

public class APIHelper {

  public static String addParameterstoURL(String url, String token, String userId, JSONObject params) {
    HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
    urlBuilder.addQueryParameter("token", token);
    urlBuilder.addQueryParameter("user_id", userId);

    if (params != null) {
      // Each value is sent as its toString text, so numbers and nested objects appear in text
      // form.
      params.keySet().forEach(key -> urlBuilder.addQueryParameter(key, params.get(key).toString()));
    }
    return urlBuilder.build().toString();
  }
}
