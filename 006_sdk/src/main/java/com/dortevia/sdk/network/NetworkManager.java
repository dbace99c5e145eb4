/*
 * Sends every request through one Volley RequestQueue built over OkHttpStack, to URLs made of a
 * base URL and a fixed path. requestConfig GETs the config with the device info and the options
 * added to the URL, caches the raw answer in CacheStore and reports an ExperimentRecord through
 * ConfigCallback. sendEvents and postAnalytics share post, which POSTs a JSON body and reports
 * through RequestCallback. setServer changes the base URL only for requests and socket URLs built
 * after it, and Volley's default delivery runs the listeners on the main thread.
 */
package com.dortevia.sdk.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dortevia.sdk.CacheStore;
import com.dortevia.sdk.datatypes.ExperimentRecord;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.network.callbacks.RequestCallback;
import com.dortevia.sdk.utils.MiscUtils;
import com.dortevia.sdk.utils.OkHttpStack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Dortevia servers through Volley over the project's OkHttpStack: fetches the config,
 * posts events and analytics, and names the socket's address.
 */
public class NetworkManager {
    /**
     * Each constant picks one base URL in setServer; DEFAULT is reached through the switch's
     * default branch.
     */
    public enum Server { DEFAULT, ALTERNATE, SECONDARY, TERTIARY }

    public interface ConfigCallback {
        void onSuccess(ExperimentRecord record);

        void onFailure(Exception e);
    }

    private static final String DEFAULT_URL = "https://api.dortevia.example";
    private static final String ALTERNATE_URL = "https://alternate-api.dortevia.example";
    private static final String SECONDARY_URL = "https://secondary-api.dortevia.example";
    private static final String TERTIARY_URL = "https://tertiary-api.dortevia.example";
    private static final String CONFIG_PATH = "/config";
    private static final String EVENTS_PATH = "/events";
    private static final String ANALYTICS_PATH = "/analytics";
    private static final String SOCKET_PATH = "/socket";

    private final RequestQueue queue;
    private String baseUrl = DEFAULT_URL;

    public NetworkManager(Context context) {
        queue = Volley.newRequestQueue(context, new OkHttpStack());
    }

    public void setServer(Server server) {
        // A null server throws NullPointerException here, as a switch on an enum does.
        switch (server) {
            case ALTERNATE:
                baseUrl = ALTERNATE_URL;
                break;
            case SECONDARY:
                baseUrl = SECONDARY_URL;
                break;
            case TERTIARY:
                baseUrl = TERTIARY_URL;
                break;
            default:
                baseUrl = DEFAULT_URL;
        }
    }

    public String getSocketUrl() {
        return baseUrl + SOCKET_PATH;
    }

    /** GETs the config for this device and the given options, caches it and hands it on. */
    public void requestConfig(Map<String, Object> options, final ConfigCallback callback) {
        StringBuilder url = new StringBuilder(baseUrl + CONFIG_PATH);
        // Device info goes into the URL before the options; both methods write into the same
        // builder.
        DorteviaManager.getInstance().getDeviceInfo().appendTo(url);
        MiscUtils.appendEntries(options, url);
        queue.add(new JsonObjectRequest(Request.Method.GET, url.toString(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Caching comes before parsing, so an answer that ExperimentRecord rejects
                        // is still cached.
                        CacheStore.getInstance().cacheJsonObject(response);
                        try {
                            // A JSONException from building the record, or from onSuccess itself,
                            // is passed to onFailure.
                            callback.onSuccess(new ExperimentRecord(response));
                        } catch (JSONException e) {
                            callback.onFailure(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailure(error);
                    }
                }));
    }

    public void sendEvents(JSONObject events, RequestCallback callback) {
        post(EVENTS_PATH, events, callback);
    }

    public void postAnalytics(JSONObject analytics, RequestCallback callback) {
        post(ANALYTICS_PATH, analytics, callback);
    }

    /**
     * JsonObjectRequest parses the answer as a JSON object; an answer that is not one reaches
     * onError as a parse error, as do HTTP and network failures.
     */
    private void post(String path, JSONObject body, final RequestCallback callback) {
        queue.add(new JsonObjectRequest(Request.Method.POST, baseUrl + path, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }));
    }
}
