/*
 * Exposes a remote decision service as asynchronous calls that all carry the token given at
 * construction. Each full method checks its required arguments; if one is null it returns the
 * future from Requests.rejectPromise and sends nothing. Otherwise it builds a JSON body of token,
 * userId, optional attributes and, for some endpoints, a nested params object. It passes that body
 * and a URL of baseURI plus an endpoint path to Requests.makeRequest. Each shorter overload
 * forwards null attributes, and isFeatureFlagEnabled is built on getFeatureFlags rather than on
 * its own endpoint.
 */
package com.dortevia.sdk;

import com.dortevia.sdk.utils.Requests;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.dortevia.sdk.utils.Configuration.baseURI;

public class APIController {
    /**
     * Sent as the "token" field of every request body; it is read when each body is built, so
     * reassigning it affects only requests made afterwards.
     */
    public String token;

    public APIController(String token) {
        this.token = token;
    }

    /**
     * Get Config
     */
    public CompletableFuture<JSONObject> getConfig(String userId, JSONObject attributes) {
        if (userId == null) {
            // The missing argument is reported through the returned future rather than thrown, so
            // callers see every failure in the same way.
            return (CompletableFuture<JSONObject>) Requests.rejectPromise("userId is missing");
        }

        JSONObject data = new JSONObject();
        data.put("token", this.token);
        data.put("userId", userId);
        // When attributes is null the key is left out of the body entirely rather than sent with
        // an empty value.
        if (attributes != null) {
            data.put("attributes", attributes);
        }

        String url = baseURI + "/config";

        // The generic cast is unchecked, so the future's actual value type is whatever makeRequest
        // completes it with.
        return (CompletableFuture<JSONObject>) Requests.makeRequest(url, data);
    }
    /**
     * Get Config Polymorphic
     */
    public CompletableFuture<JSONObject> getConfig(String userId) {
        // Passing null here means the request body has no "attributes" key at all.
        return getConfig(userId, null);
    }

    /**
     * Get Variables
     */
    public CompletableFuture<JSONArray> getVariables(String userId, JSONObject attributes) {
        if (userId == null) {
            return (CompletableFuture<JSONArray>) Requests.rejectPromise("userId is missing");
        }

        JSONObject data = new JSONObject();
        data.put("token", this.token);
        data.put("userId", userId);
        if (attributes != null) {
            data.put("attributes", attributes);
        }

        String url = baseURI + "/variables";

        return (CompletableFuture<JSONArray>) Requests.makeRequest(url, data);
    }
    /**
     * Get Variables Polymorphic
     */
    public CompletableFuture<JSONArray> getVariables(String userId) {
        return getVariables(userId, null);
    }

    /**
     * Get Variation
     */
    public CompletableFuture<String> getVariationForExperiment(String userId, String experimentName, JSONObject attributes) {
        if (userId == null) {
            return (CompletableFuture<String>) Requests.rejectPromise("userId is missing");
        }
        if (experimentName == null) {
            return (CompletableFuture<String>) Requests.rejectPromise("experimentName is missing");
        }

        JSONObject data = new JSONObject();
        data.put("token", this.token);
        data.put("userId", userId);
        if (attributes != null) {
            data.put("attributes", attributes);
        }

        // Endpoint-specific arguments go in a nested "params" object, while token, userId and
        // attributes stay at the top level.
        JSONObject params = new JSONObject();
        params.put("experimentName", experimentName);
        
        data.put("params", params);

        String url = baseURI + "/variation";

        return (CompletableFuture<String>) Requests.makeRequest(url, data);
    }
    /**
     * Get Variation Polymorphic
     */
    public CompletableFuture<String> getVariationForExperiment(String userId, String experimentName) {
        return getVariationForExperiment(userId, experimentName, null);
    }

    /**
     * Get Variable Value
     */
    public CompletableFuture<String> getVariableValue(String userId, String varName, String defaultValue, JSONObject attributes) {
        if (userId == null) {
            return (CompletableFuture<String>) Requests.rejectPromise("userId is missing");
        }
        if (varName == null) {
            return (CompletableFuture<String>) Requests.rejectPromise("varName is missing");
        }
        // The fallback value is required, so no request is made without one.
        if (defaultValue == null) {
            return (CompletableFuture<String>) Requests.rejectPromise("defaultValue is missing");
        }

        JSONObject data = new JSONObject();
        data.put("token", this.token);
        data.put("userId", userId);
        if (attributes != null) {
            data.put("attributes", attributes);
        }

        JSONObject params = new JSONObject();
        params.put("varName", varName);
        // The fallback is sent to the service inside params rather than applied locally if the
        // call fails.
        params.put("defaultValue", defaultValue);
        
        data.put("params", params);

        String url = baseURI + "/variablevalue";

        return (CompletableFuture<String>) Requests.makeRequest(url, data);
    }
    /**
     * Get Variable Value Polymorphic
     */
    public CompletableFuture<String> getVariableValue(String userId, String varName, String defaultValue) {
        return getVariableValue(userId, varName, defaultValue, null);
    }

    /**
     * Get Bucketing
     */
    public CompletableFuture<JSONObject> getBucketing(String userId, JSONObject attributes) {
        if (userId == null) {
            return (CompletableFuture<JSONObject>) Requests.rejectPromise("userId is missing");
        }

        JSONObject data = new JSONObject();
        data.put("token", this.token);
        data.put("userId", userId);
        if (attributes != null) {
            data.put("attributes", attributes);
        }

        String url = baseURI + "/bucketing";

        return (CompletableFuture<JSONObject>) Requests.makeRequest(url, data);
    }
    /**
     * Get Bucketing Polymorphic
     */
    public CompletableFuture<JSONObject> getBucketing(String userId) {
        return getBucketing(userId, null);
    }

    /**
     * Get Flags
     */
    public CompletableFuture<JSONArray> getFeatureFlags(String userId, JSONObject attributes) {
        if (userId == null) {
            return (CompletableFuture<JSONArray>) Requests.rejectPromise("userId is missing");
        }

        JSONObject data = new JSONObject();
        data.put("token", this.token);
        data.put("userId", userId);
        if (attributes != null) {
            data.put("attributes", attributes);
        }

        String url = baseURI + "/featureflags";

        return (CompletableFuture<JSONArray>) Requests.makeRequest(url, data);
    }
    /**
     * Get Flags Polymorphic
     */
    public CompletableFuture<JSONArray> getFeatureFlags(String userId) {
        return getFeatureFlags(userId, null);
    }

    /**
     * isFeatureFlagEnabled
     */
    public CompletableFuture<Boolean> isFeatureFlagEnabled(String userId, String keyName, JSONObject attributes) {
        if (userId == null) {
            return (CompletableFuture<Boolean>) Requests.rejectPromise("userId is missing");
        }
        if (keyName == null) {
            return (CompletableFuture<Boolean>) Requests.rejectPromise("keyName is missing");
        }

        // Enabled when any returned feature flag has the given keyName
        return CompletableFuture.supplyAsync(() -> {
            // supplyAsync runs this on the common pool, and join blocks that pool thread until the
            // flag list arrives. If the fetch fails, join throws a CompletionException, which
            // completes the outer future exceptionally. For example, with flags
            // [{"keyName":"a"},{"keyName":"b"}] and keyName "b", the loop returns true at index 1,
            // while an empty array gives false.
            return getFeatureFlags(userId, attributes).thenApply(featureFlags -> {
                for (int i = 0; i < featureFlags.length(); i++) {
                    JSONObject featureFlag = featureFlags.getJSONObject(i);
                    // getString throws if an entry has no string "keyName", and that failure ends
                    // the returned future exceptionally instead of skipping the entry.
                    if (featureFlag.getString("keyName").equals(keyName)) {
                        return true;
                    }
                }
                return false;
            }).join();
        });
    }
    /**
     * isFeatureFlagEnabled Polymorphic
     */
    public CompletableFuture<Boolean> isFeatureFlagEnabled(String userId, String keyName) {
        return isFeatureFlagEnabled(userId, keyName, null);
    }

    /**
     * Send Events
     */
    public CompletableFuture<JSONObject> sendEvent(String userId, JSONObject attributes) {
        if (userId == null) {
            return (CompletableFuture<JSONObject>) Requests.rejectPromise("userId is missing");
        }

        JSONObject data = new JSONObject();
        data.put("token", this.token);
        data.put("userId", userId);
        if (attributes != null) {
            data.put("attributes", attributes);
        }

        // This endpoint takes no params object, so userId and attributes are the whole event
        // payload.
        String url = baseURI + "/sendevent";

        return (CompletableFuture<JSONObject>) Requests.makeRequest(url, data);
    }
    /**
     * Send Events Polymorphic
     */
    public CompletableFuture<JSONObject> sendEvent(String userId) {
        return sendEvent(userId, null);
    }

}
