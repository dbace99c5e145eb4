/*
 * Collects analytics fields into one pending JSON object, keeps only accepted keys whose values
 * have the expected type, and uploads the merged result in batches. addData and loadData fill
 * pendingData and then call queueSend, which caches the data and arms a one-shot timer. When the
 * timer fires, sendData wraps the data with app and config fields and posts it. pendingData is
 * shared by callers, the timer thread and the network callbacks, and the synchronized methods lock
 * this instance. Sends wait until the manager is enabled and an experiment config exists, and on
 * failure the snapshot taken before sending is restored and another send is queued.
 */
package com.dortevia.sdk.analytics;

import com.dortevia.sdk.JsonCache;
import com.dortevia.sdk.datatypes.ConfigPayload;
import com.dortevia.sdk.managers.DorteviaManager;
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
     * Null until the first data arrives, and set back to null once a post has been issued.
     */
    private JSONObject pendingData;

    // Accepted keys mapped to the type their values must have
    private static Map<String, String> keyMap;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put(StringCipher.decrypt(""),StringCipher.decrypt(""));
        map.put(StringCipher.decrypt(""),StringCipher.decrypt(""));
        map.put(StringCipher.decrypt(""),StringCipher.decrypt(""));
        map.put(StringCipher.decrypt(""),StringCipher.decrypt(""));
        map.put(StringCipher.decrypt(""),StringCipher.decrypt(""));
        map.put(StringCipher.decrypt(""),StringCipher.decrypt(""));
        map.put(StringCipher.decrypt(""),StringCipher.decrypt(""));
        map.put(StringCipher.decrypt(""),StringCipher.decrypt(""));

        // Wrapped as unmodifiable so the table cannot change after class initialisation.
        keyMap = Collections.unmodifiableMap(map);
    }

    /**
     * True while a timer is armed, so repeated queueSend calls within the minute share one send.
     */
    private Boolean timerScheduled = false;

    /**
     * Does nothing when the manager is disabled or data is null. Accepted keys overwrite any
     * earlier value. The one nested key is merged entry by entry, so a later call replaces only
     * the sub-keys it carries. Other keys are logged and dropped, and an exception on one key is
     * logged while the loop moves on to the next.
     */
    public synchronized void addData(JSONObject data) {

        if(!DorteviaManager.getInstance().getEnabled()) {
            return;
        }

        if(data != null) {
            if (pendingData == null) {
                pendingData = new JSONObject();
            }

            Iterator<String> keys = data.keys();
            while(keys.hasNext()) {
                String key = keys.next();

                try {
                    if (keyMap.containsKey(key)) {

                        // A null result means a type mismatch: for example a Number sent for a key
                        // whose table type only matches String is logged and skipped, not stored.
                        Object value = filterValue(keyMap.get(key), data.get(key));
                        if(value != null) {
                            pendingData.put(key, value);
                        }
                        else {
                            Logger.warn(StringCipher.decrypt("")+key+StringCipher.decrypt("")+keyMap.get(key));
                        }
                    } else if (key.equals(StringCipher.decrypt(""))) {
                        if (pendingData.has(StringCipher.decrypt(""))) {
                            JSONObject props = pendingData.getJSONObject(key);
                            JSONObject propsUpdate = data.getJSONObject(key);
                            Iterator<String> propsKeys = propsUpdate.keys();
                            while (propsKeys.hasNext()) {
                                String propsKey = propsKeys.next();
                                props.put(propsKey, propsUpdate.get(propsKey));
                            }
                        } else {
                            pendingData.put(key, data.getJSONObject(key));
                        }
                    }
                    else {
                        Logger.warn(StringCipher.decrypt("")+key+StringCipher.decrypt(""));
                    }
                }
                catch(Exception e) {
                    Logger.error(StringCipher.decrypt(""), e);
                }
            }

            Logger.debug(StringCipher.decrypt("")+pendingData.toString());

            // Runs even when no key was accepted, so the cache is rewritten and a send is armed
            // anyway.
            queueSend();
        }
    }

    public synchronized void loadData() {
        // Replaces pendingData wholesale with the cached object rather than merging it with data
        // already added.
        JsonCache.getInstance().loadJsonObject(new JsonCache.JsonObjectCallback() {
            @Override
            public void onJsonObjectResult(JSONObject data, Exception error) {
                if(error != null) {
                    Logger.error(StringCipher.decrypt(""), error);
                } else if(data != null) {

                    pendingData = data;

                    queueSend();
                }
            }
        });
    }

    // Persists the pending data and schedules a send one minute later
    private synchronized void queueSend() {
        // Writes the current pending data to the cache on every call, before the timer check.
        JsonCache.getInstance().cacheJsonObjectAlt(pendingData);
        if(!timerScheduled) {
            timerScheduled = true;
            // A fresh Timer per send; run cancels it so its thread ends after the single task.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                                     @Override
                                     public void run() {
                                         timer.cancel();
                                         // The flag is cleared before sendData so a queueSend made
                                         // inside sendData can arm a new timer.
                                         timerScheduled = false;
                                         sendData();
                                     }
                                 },
                    60000
            );
        }
    }

    /**
     * Returns the value unchanged when its runtime class matches one of the three type names, and
     * null otherwise. It throws on a null type or value, which addData catches and logs per key.
     */
    private Object filterValue(String type, Object value) throws Exception {
        if(type == null || value == null) {
            throw new Exception(StringCipher.decrypt(""));
        }
        else {
            if(type.equals(StringCipher.decrypt("")) && value instanceof String) {
                return value;
            }
            else if(type.equals(StringCipher.decrypt("")) && value instanceof Number) {
                return value;
            }
            else if(type.equals(StringCipher.decrypt("")) && value instanceof JSONObject) {
                return value;
            }
        }
        return null;
    }

    public synchronized void sendData() {

        if(!DorteviaManager.getInstance().getEnabled() || pendingData == null) {
            return;
        }

        JSONObject originalData = null;
        try {
            // Deep copy through a string round trip, so later changes to pendingData do not touch
            // the snapshot that failure paths restore.
            originalData = new JSONObject(pendingData.toString());
        }
        catch(JSONException e) {
            Logger.error(StringCipher.decrypt(""), e);
            queueSend();
            return;
        }

        final JSONObject finalOriginalData = originalData;

        try {
            final DorteviaManager manager = DorteviaManager.getInstance();
            ConfigPayload config = manager.getExperimentConfig();
            
            // Empty data is neither sent nor requeued, while a missing config requeues so the send
            // is retried a minute later.
            if( config == null || pendingData == null || pendingData.length() <= 0) {
                if(config == null) {
                    queueSend();
                }
            }
            else {
                JSONObject payload = new JSONObject();
                JSONObject extras = config.getExtras();

                if(manager.getAppKey() != null) {
                    payload.put(StringCipher.decrypt(""), manager.getAppKey());
                }

                if(config.getName() != null) {
                    payload.put(StringCipher.decrypt(""), config.getName());
                }

                if(config.getUser() != null) {
                    payload.put(StringCipher.decrypt(""), config.getUser().getString(StringCipher.decrypt("")));
                }

                payload.put(StringCipher.decrypt(""), StringCipher.decrypt(""));

                // The pendingData object itself goes into the payload, not a copy.
                payload.put(StringCipher.decrypt(""), pendingData);

                if(extras != null && extras.has(StringCipher.decrypt(""))) {
                    try {
                        payload.put(StringCipher.decrypt(""), extras.getString(StringCipher.decrypt("")));
                    }
                    catch(JSONException ex) {
                        Logger.error(StringCipher.decrypt(""), ex);
                    }
                }

                manager.getNetworkClient().post(payload, new NetworkClient.NetworkCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        Logger.debug(StringCipher.decrypt(""));
                        
                        if(object != null && object.length() > 0) {
                            // A non-empty response replaces the config extras, which supply the
                            // optional extras field on the next send.
                            DorteviaManager.getInstance().getExperimentConfig().setExtras(object);
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        Logger.error(StringCipher.decrypt(""), e);
                        // Restore the sent data under what was added since
                        synchronized (AnalyticsBuffer.this) {
                            // Data added since the send, possibly null, is merged over the
                            // restored snapshot so newer values win: snapshot {a:1} plus added
                            // {a:2} gives {a:2}. With null, addData returns early and the
                            // queueSend below still schedules a retry.
                            JSONObject addedSince = pendingData;
                            pendingData = finalOriginalData;
                            addData(addedSince);
                            queueSend();
                        }
                    }
                });
                
                // Clearing here makes later addData calls start a fresh object, and the alternate
                // cache is emptied to match.
                pendingData = null;

                JsonCache.getInstance().clearAlternateCache();
            }
        }
        catch(Exception e) {
            Logger.error(StringCipher.decrypt(""), e);
            // Any exception while building or posting the payload restores the snapshot and queues
            // a retry.
            pendingData = finalOriginalData;
            queueSend();
        }
    }
}
