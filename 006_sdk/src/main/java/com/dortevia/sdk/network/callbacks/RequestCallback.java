package com.dortevia.sdk.network.callbacks;

import org.json.JSONObject;

/** The answer to a request that NetworkManager sends. */
public interface RequestCallback {
    void onSuccess(JSONObject response);

    void onError(Exception e);
}
