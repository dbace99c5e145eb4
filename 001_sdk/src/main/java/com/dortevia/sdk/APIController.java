/*
 * Builds a request payload for each endpoint of the SDK API and hands it to Requests.makeRequest,
 * returning the reply as a future typed per endpoint. A null required argument does not throw; the
 * method instead returns a future from Requests.rejectPromise that fails with an
 * InvalidArgumentException carrying a message from Errors. The token given at construction goes
 * into every payload, and attributes are added only when non-null. Each overload without
 * attributes passes null to the full version. isFeatureFlagEnabled has no endpoint of its own and
 * is built on getFeatureFlags.
 */
package com.dortevia.sdk;

import com.dortevia.sdk.utils.Configuration;
import com.dortevia.sdk.utils.Errors;
import com.dortevia.sdk.utils.Requests;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIController {
  /**
   * Read at each call, so reassigning it changes the token sent by every later request.
   */
  public String token;

  public APIController(String token) {
    this.token = token;
  }

  /**
   * makeRequest puts token and userId into the query string and attributes into the POST body; the
   * token must be non-null, since JSONObject.put with null drops the key and makeRequest reads it
   * with getString.
   */
  public CompletableFuture<JSONObject> getConfig(String userId, JSONObject attributes) {
    if (userId == null) {
      return (CompletableFuture<JSONObject>) Requests.rejectPromise(Errors.userIdError);
    }
    JSONObject data = new JSONObject();
    data.put("token", this.token);
    data.put("userId", userId);
    if (attributes != null) {
      data.put("attributes", attributes);
    }

    String url = Configuration.baseURI + "/config";
    // The cast is unchecked: the future holds whatever buildAPIRequest produced, which for /config
    // is a JSONObject, or the raw text when the body does not parse as JSON.
    return (CompletableFuture<JSONObject>) Requests.makeRequest(url, data);
  }

  public CompletableFuture<JSONObject> getConfig(String userId) {
    return this.getConfig(userId, null);
  }

  public CompletableFuture<JSONArray> getVariables(String userId, JSONObject attributes) {
    if (userId == null) {
      return (CompletableFuture<JSONArray>) Requests.rejectPromise(Errors.userIdError);
    }

    JSONObject data = new JSONObject();
    data.put("token", this.token);
    data.put("userId", userId);
    if (attributes != null) {
      data.put("attributes", attributes);
    }

    // The "/variables" path makes buildAPIRequest parse the reply as a JSONArray.
    String url = Configuration.baseURI + "/variables";
    return (CompletableFuture<JSONArray>) Requests.makeRequest(url, data);
  }

  public CompletableFuture<JSONArray> getVariables(String userId) {
    return this.getVariables(userId, null);
  }

  public CompletableFuture<String> getVariationForExperiment(
      String userId, String experimentName, JSONObject attributes) {
    // userId is checked first, so when both arguments are null the failure carries userIdError.
    if (userId == null) {
      return (CompletableFuture<String>) Requests.rejectPromise(Errors.userIdError);
    } else if (experimentName == null) {
      return (CompletableFuture<String>) Requests.rejectPromise(Errors.expNameError);
    }

    JSONObject data = new JSONObject();
    data.put("token", this.token);
    data.put("userId", userId);
    if (attributes != null) {
      data.put("attributes", attributes);
    }
    // Entries under "params" are sent as query parameters, not in the body.
    JSONObject params = new JSONObject();
    params.put("experimentName", experimentName);
    data.put("params", params);

    // A "/variation" URL makes buildAPIRequest return the body text unparsed, with a "{}" reply
    // turned into an empty string.
    String url = Configuration.baseURI + "/variation";
    return (CompletableFuture<String>) Requests.makeRequest(url, data);
  }

  public CompletableFuture<String> getVariationForExperiment(String userId, String experimentName) {
    return this.getVariationForExperiment(userId, experimentName, null);
  }

  public CompletableFuture<String> getVariableValue(
      String userId, String varName, String defaultValue, JSONObject attributes) {
    if (userId == null) {
      return (CompletableFuture<String>) Requests.rejectPromise(Errors.userIdError);
    } else if (varName == null) {
      return (CompletableFuture<String>) Requests.rejectPromise(Errors.varNameError);
    } else if (defaultValue == null) {
      return (CompletableFuture<String>) Requests.rejectPromise(Errors.defaultValueError);
    }

    JSONObject data = new JSONObject();
    data.put("token", this.token);
    data.put("userId", userId);
    if (attributes != null) {
      data.put("attributes", attributes);
    }
    JSONObject params = new JSONObject();
    params.put("varName", varName);
    params.put("defaultValue", defaultValue);
    data.put("params", params);

    // "/variablevalue" matches neither "/variation" nor "/variables", so the reply is parsed as a
    // JSONObject, and only unparsable text arrives as a String.
    String url = Configuration.baseURI + "/variablevalue";
    return (CompletableFuture<String>) Requests.makeRequest(url, data);
  }

  public CompletableFuture<String> getVariableValue(String userId, String varName, String defaultValue) {
    return this.getVariableValue(userId, varName, defaultValue, null);
  }

  public CompletableFuture<JSONObject> getBucketing(String userId, JSONObject attributes) {
    if (userId == null) {
      return (CompletableFuture<JSONObject>) Requests.rejectPromise(Errors.userIdError);
    }
    JSONObject data = new JSONObject();
    data.put("token", this.token);
    data.put("userId", userId);
    if (attributes != null) {
      data.put("attributes", attributes);
    }

    // The reply is parsed as a JSONObject, or left as raw text if it is not valid JSON.
    String url = Configuration.baseURI + "/bucketing";
    return (CompletableFuture<JSONObject>) Requests.makeRequest(url, data);
  }

  public CompletableFuture<JSONObject> getBucketing(String userId) {
    return this.getBucketing(userId, null);
  }

  public CompletableFuture<JSONArray> getFeatureFlags(String userId, JSONObject attributes) {
    if (userId == null) {
      return (CompletableFuture<JSONArray>) Requests.rejectPromise(Errors.userIdError);
    }
    JSONObject data = new JSONObject();
    data.put("token", this.token);
    data.put("userId", userId);
    if (attributes != null) {
      data.put("attributes", attributes);
    }

    // The "/featureflags" path makes buildAPIRequest parse the reply as a JSONArray.
    String url = Configuration.baseURI + "/featureflags";
    return (CompletableFuture<JSONArray>) Requests.makeRequest(url, data);
  }

  public CompletableFuture<JSONArray> getFeatureFlags(String userId) {
    return this.getFeatureFlags(userId, null);
  }

  public CompletableFuture<Boolean> isFeatureFlagEnabled(
      final String userId, final String keyName, final JSONObject attributes) {
    if (userId == null) {
      return (CompletableFuture<Boolean>) Requests.rejectPromise(Errors.userIdError);
    } else if (keyName == null) {
      return (CompletableFuture<Boolean>) Requests.rejectPromise(Errors.keyNameError);
    }

    // A flag counts as enabled when it is among the flags returned for the user
    return CompletableFuture.supplyAsync(() -> {
      // The task blocks a pool thread on join until the flags arrive; if getFeatureFlags fails,
      // join throws a CompletionException and the outer future fails with the same cause.
      return getFeatureFlags(userId, attributes)
          .thenApply(featureFlags -> {
            // An empty flag array yields false.
            for (int i = 0; i < featureFlags.length(); i++) {
              JSONObject featureFlag = featureFlags.getJSONObject(i);
              // The match is exact and case-sensitive; an entry without a "keyName" string makes
              // getString throw a JSONException, which fails the future.
              if (featureFlag.getString("keyName").equals(keyName)) {
                return true;
              }
            }
            return false;
          })
          .join();
    });
  }

  public CompletableFuture<Boolean> isFeatureFlagEnabled(String userId, String keyName) {
    return this.isFeatureFlagEnabled(userId, keyName, null);
  }

  public CompletableFuture<JSONObject> sendEvent(String userId, JSONObject attributes) {
    if (userId == null) {
      return (CompletableFuture<JSONObject>) Requests.rejectPromise(Errors.userIdError);
    }
    JSONObject data = new JSONObject();
    data.put("token", this.token);
    data.put("userId", userId);
    if (attributes != null) {
      data.put("attributes", attributes);
    }

    // The event is posted with the attributes as its body, and the reply is parsed as a
    // JSONObject.
    String url = Configuration.baseURI + "/sendevent";
    return (CompletableFuture<JSONObject>) Requests.makeRequest(url, data);
  }

  public CompletableFuture<JSONObject> sendEvent(String userId) {
    return this.sendEvent(userId, null);
  }
}
