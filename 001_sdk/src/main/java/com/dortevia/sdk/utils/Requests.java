/*
 * Sends an endpoint call as an HTTP POST: makeRequest moves token, userId and any params into the
 * query string and any attributes into the JSON body, then buildAPIRequest runs the call and
 * shapes the reply according to the URL. buildAPIRequest returns failures as values instead of
 * throwing them, and makeRequest rethrows them inside the future it returns, so callers see them
 * only as exceptional completion. rejectPromise produces the same kind of failed future for
 * arguments rejected before any request is made.
 */
package com.dortevia.sdk.utils;

import com.dortevia.sdk.APIHelper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Requests {

  public static CompletableFuture<? extends Object> makeRequest(
      String url, JSONObject data) {
    Object defaultValue = null;
    JSONObject body = new JSONObject();
    // getString throws a JSONException at once, outside any future, if token or userId is absent.
    String token = data.getString("token");
    String userId = data.getString("userId");
    if (data.has("attributes")) {
      JSONObject attributes = data.getJSONObject("attributes");
      body.put("attributes", attributes);
    }

    if (data.has("params")) {
      JSONObject params = data.getJSONObject("params");
      if (params.has("defaultValue")) {
        // The default value is sent as text, so a number like 5 goes out as "5".
        defaultValue = params.get("defaultValue");
        if (defaultValue != null) {
          defaultValue = defaultValue.toString();
          params.put("defaultValue", defaultValue);
        }
      }
    }

    String reqUrl;
    if (data.has("params")) {
      reqUrl = APIHelper.addParameterstoURL(url, token, userId, data.getJSONObject("params"));
    } else {
      reqUrl = APIHelper.addParameterstoURL(url, token, userId, null);
    }

    // The HTTP call runs here on the calling thread, before the future exists; the future only
    // unwraps a result that is already known.
    Object response = buildAPIRequest(reqUrl, body);
    // Errors come back from buildAPIRequest as values and are rethrown inside the future
    return CompletableFuture.supplyAsync(() -> {
      // Any other failure (such as I/O) fails the future with its exception as the cause.
      if (response instanceof InvalidArgumentException)
        throw new InvalidArgumentException(((Throwable) response).getMessage());
      if (response instanceof Exception)
        throw new CompletionException((Exception) response);
      return response;
    });
  }


  /**
   * Returns a parsed JSONObject or JSONArray, a raw string, an InvalidArgumentException for a
   * non-200 status, or the exception of any other failure.
   */
  public static Object buildAPIRequest(String reqUrl, JSONObject attributes) {

    // A new client is built for each request, so no connection pool is shared between calls.
    OkHttpClient client = new OkHttpClient();
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    RequestBody body = RequestBody.create(JSON, attributes.toString());
    Request req = new Request.Builder()
        .url(reqUrl)
        .post(body)
        .build();
    Response res = null;
    String resStr = "";
    try {
      res = client.newCall(req).execute();
      resStr = res.body().string();
      int resStatus = res.code();

      // Any status other than 200, including other 2xx codes, becomes an InvalidArgumentException
      // whose message is the response body.
      if (resStatus != 200) {
        return new InvalidArgumentException(resStr);
      }

      // For example, a /variation reply of "{}" yields "" and any other body is returned verbatim.
      if (reqUrl.contains("/variation") && resStr.equals("{}")) {
        return "";
      }

      if (reqUrl.contains("/variation")) {
        return resStr;
      }
      // If the text is not valid JSON, the JSONException is caught below and the raw text is
      // returned.
      if (reqUrl.contains("/variables") || reqUrl.contains("/featureflags")) {
        return new JSONArray(resStr);
      }
      return new JSONObject(resStr);
    } catch (JSONException e) {
       return resStr;
    } catch (Exception e) {
       // Covers I/O failures from execute, among others.
       return e;
    }
  }

  public static CompletableFuture<? extends Object> rejectPromise(String errMessage) {
    // The exception is thrown inside the async task, so it reaches callers only as the future's
    // failure.
    return CompletableFuture.supplyAsync(() -> {
      throw new InvalidArgumentException(errMessage);
    });
  }

}
