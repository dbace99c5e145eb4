/*
 * Accumulates analytics fields into one pending JSON object and saves it to DataCache on each
 * change. It posts the object in a batch one minute after the first change in a cycle. addData
 * filters incoming keys against a fixed whitelist with a required value type, and merges one
 * special key's nested object instead of replacing it. sendData wraps the pending data with app,
 * session and config fields, then clears the buffer and cache. On failure it puts the sent copy
 * back underneath any newer additions.
 */
package com.dortevia.sdk.analytics;

import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.datatypes.SessionInfo;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.network.NetworkClient;
import com.dortevia.sdk.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBuffer {

    /**
     * Null until the first accepted add or cache load, and set back to null each time a post is
     * handed off.
     */
    private JSONObject pendingData;
    /**
     * Prevents more than one timer being scheduled at a time. The timer task clears it just before
     * sending.
     */
    private Boolean sendScheduled = false;


    /**
     * Allowed keys in the data payload, as well as the type their value must match.
     */
    private static Map<String, String> allowedKeys;

    static {
        Map<String, String> m = new HashMap<String, String>();
        m.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        m.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        m.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        m.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        m.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        m.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        m.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        m.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        // Built once, when the class loads, and wrapped as unmodifiable so the whitelist cannot
        // change at run time.
        allowedKeys = Collections.unmodifiableMap(m);
    }

    public synchronized void addData(JSONObject data) {
        // While the manager is disabled, incoming data is dropped rather than buffered.
        if (!ExperimentManager.getInstance().isEnabled()) {
            return;
        }
        if (data == null) {
            return;
        }

        if (pendingData == null) {
            pendingData = new JSONObject();
        }

        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (allowedKeys.containsKey(key)) {
                    // validateValue returns the value itself on a type match and null on a
                    // mismatch. A null value throws instead, which is caught below, so one bad key
                    // does not stop the rest.
                    Object validatedVal = validateValue(allowedKeys.get(key), data.get(key));
                    if (validatedVal != null) { // Passed validation
                        pendingData.put(key, validatedVal);
                    } else { // Invalid value
                        Logger.error(StringDecoder.decrypt("") + key + StringDecoder.decrypt("") + allowedKeys.get(key));
                    }
                } else if (key.equals(StringDecoder.decrypt(""))) {
                    // If pending data already has the entry checked here, the incoming nested
                    // object's entries are copied into the existing one, with later values
                    // replacing earlier ones. Otherwise the incoming object is stored as it is.
                    if (pendingData.has(StringDecoder.decrypt(""))) {
                        JSONObject oldJson = pendingData.getJSONObject(key);
                        JSONObject newJson = data.getJSONObject(key);
                        Iterator<String> evnts = newJson.keys();
                        while (evnts.hasNext()) {
                            String k = evnts.next();
                            oldJson.put(k, newJson.get(k));
                        }
                    } else {
                        pendingData.put(key, data.getJSONObject(key));
                    }
                } else {
                    Logger.error(StringDecoder.decrypt("") + key + StringDecoder.decrypt(""));
                }
            } catch (Exception e) {
                // Any JSON or validation failure is logged, and only the current key is skipped.
                Logger.error(StringDecoder.decrypt(""), e);
            }

        }
        Logger.debug(StringDecoder.decrypt("") + pendingData.toString());
        // Runs even when every key was rejected, so the cache is rewritten and a send is scheduled
        // anyway.
        scheduleSend();
    }

    public synchronized void fetchData() {
        // Loading is asynchronous. A cached object replaces whatever is pending rather than
        // merging with it.
        DataCache.getInstance().loadJsonObject(new DataCache.JsonObjectCallback() {
            @Override
            public void onResult(JSONObject jsonObject, Exception e) {
                if (e != null) {
                    Logger.error(StringDecoder.decrypt(""), e);
                } else if (jsonObject != null) {
                    pendingData = jsonObject;
                    scheduleSend();
                }
            }
        });
    }

    private synchronized void scheduleSend() {
        // The cache is written on every call, including each retry, which lets fetchData restore
        // unsent data later.
        DataCache.getInstance().saveJson(pendingData);
        if (!sendScheduled) {
            sendScheduled = true;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each Timer runs a single task and is cancelled inside it, so its background
                    // thread ends after the send.
                    timer.cancel();
                    // Cleared before sending, so a scheduleSend triggered during sendData can
                    // start a new timer.
                    sendScheduled = false;
                    sendData();
                }
            }, 60000); // Sends the pending data after one minute

        }
    }

    /**
     * Compares the whitelist's type name against three constants, paired with the String, Number
     * and JSONObject checks. Any other pairing returns null, which addData treats as invalid.
     */
    private Object validateValue(String type, Object value) throws Exception {
        if (value == null || type == null) {
            throw new Exception(StringDecoder.decrypt(""));
        }
        if (type.equals(StringDecoder.decrypt("")) && value instanceof String) {
            return value;
        } else if (type.equals(StringDecoder.decrypt("")) && value instanceof Number) {
            return value;
        } else if (type.equals(StringDecoder.decrypt("")) && value instanceof JSONObject) {
            return value;
        } else {
            return null;
        }
    }

    public synchronized void sendData() {
        if (!ExperimentManager.getInstance().isEnabled() || pendingData == null) {
            return;
        }
        JSONObject copy;
        try {
            // A deep copy made through serialization. It is kept because pendingData is reset once
            // the post is handed off, and the copy is needed to restore data on failure.
            copy = new JSONObject(pendingData.toString());
        } catch (JSONException e) {
            Logger.error(StringDecoder.decrypt(""), e);
            scheduleSend();
            return;
        }
        try {
            ExperimentManager manager = ExperimentManager.getInstance();

            SessionInfo specs = manager.getExperiments();

            // Empty pending data is not sent, and unlike missing specs it is not rescheduled
            // either.
            if (specs != null && pendingData != null && pendingData.length() > 0) {

                JSONObject payload = new JSONObject();
                if (manager.getAppKey() != null) {
                    payload.put(StringDecoder.decrypt(""), manager.getAppKey());
                }
                if (specs.getSessionId() != null) {
                    payload.put(StringDecoder.decrypt(""), specs.getSessionId());
                }
                if (specs.getConfig() != null) {
                    // getString throws if the config lacks the field. The outer catch then
                    // restores the copy and reschedules.
                    payload.put(StringDecoder.decrypt(""), specs.getConfig().getString(StringDecoder.decrypt("")));
                }
                payload.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
                payload.put(StringDecoder.decrypt(""), pendingData);

                manager.getNetworkClient().postData(payload, new NetworkClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.debug(StringDecoder.decrypt(""));
                        if (response != null && response.length() > 0) {
                            ExperimentManager.getInstance().getExperiments().update(response);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.error(StringDecoder.decrypt(""), e);
                        // Restore the sent data under what was added since
                        synchronized (AnalyticsBuffer.this) {
                            // Example: {a:1} was sent and {b:2} was added since. pendingData
                            // becomes the copy {a:1}, then addData merges b back, so newer values
                            // win on a shared key. A null addedSince makes addData return early.
                            JSONObject addedSince = pendingData;
                            pendingData = copy;
                            addData(addedSince);
                            scheduleSend();
                        }
                    }
                });
                // The buffer and cache are emptied as soon as the request is handed off. Only
                // onError or the catch below puts the data back.
                pendingData = null;
                DataCache.getInstance().clearAll();

            } else { // If specs aren't available, try again in a bit
                if (specs == null) {
                    scheduleSend();
                }
            }

        } catch (Exception e) {
            Logger.error(StringDecoder.decrypt(""), e);
            // Any failure while building or handing off the payload restores the snapshot and
            // retries after another minute.
            pendingData = copy;
            scheduleSend();
        }

    }
}
