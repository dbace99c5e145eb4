/*
 * Buffers analytics key/value data in memory, saves it through CacheStore and sends it in one
 * batch about a minute after the first change. merge checks incoming entries against a fixed table
 * of allowed keys and expected value types. It copies the fields of one nested-object key into any
 * object already buffered, then calls scheduleFlush, which stores the buffer and starts a one-shot
 * Timer unless one is already pending. fetchCached loads a stored buffer and takes the same path.
 * flush wraps the buffer in a header built from DorteviaManager and its ExperimentRecord, posts it
 * and clears the buffer and cache; on failure it puts the sent data back and reschedules.
 */
package com.dortevia.sdk.analytics;

import com.dortevia.sdk.CacheStore;
import com.dortevia.sdk.datatypes.ExperimentRecord;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.network.callbacks.RequestCallback;
import com.dortevia.sdk.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingAnalytics {

    /**
     * Null means nothing is buffered; merge creates it on demand and flush sets it back to null
     * after handing it to the network call.
     */
    private JSONObject pendingData;
    /**
     * True while a Timer is armed, so repeated merges within the delay share one flush instead of
     * each starting a timer.
     */
    private Boolean sendScheduled = false;
    /**
     * Maps each accepted top-level key to the name of the value type validate checks for; merge
     * rejects any other key except the one nested-object key it handles separately.
     */
    private static Map<String, String> allowedKeys;

    static {
        // Filled once at class load and then wrapped read-only, so no later caller can change the
        // accepted keys.
        Map<String, String> keyTypes = new HashMap<String, String>();

        keyTypes.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        keyTypes.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        keyTypes.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        keyTypes.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        keyTypes.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        keyTypes.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        keyTypes.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        keyTypes.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));

        allowedKeys = Collections.unmodifiableMap(keyTypes);
    }

    /**
     * Returns without buffering anything when the manager reports it is disabled, and ignores a
     * null argument without scheduling a flush. Each key is handled in its own try block, so a bad
     * value is logged and skipped while the remaining keys are still merged; a later value for a
     * key overwrites the earlier one.
     */
    public synchronized void merge(JSONObject unMergedData) {
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (unMergedData != null) {
            if (pendingData == null) {
                pendingData = new JSONObject();
            }
            Iterator<String> keys = unMergedData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    if (allowedKeys.containsKey(key)) {
                        // validate returns null for a value of the wrong type, which leads to the
                        // warning below; a null value makes it throw, which lands in this key's
                        // catch.
                        Object object = validate(allowedKeys.get(key), unMergedData.get(key));
                        if (object != null) {
                            pendingData.put(key, object);
                        } else {
                            Logger.warn(StringDecryptor.decrypt("") + key + StringDecryptor.decrypt("") + allowedKeys.get(key));
                        }
                    } else if (key.equals(StringDecryptor.decrypt(""))) {
                        if (pendingData.has(StringDecryptor.decrypt(""))) {
                            JSONObject mergedObject = pendingData.getJSONObject(key);
                            JSONObject pendingObject = unMergedData.getJSONObject(key);
                            Iterator<String> pendingIterator = pendingObject.keys();
                            while (pendingIterator.hasNext()) {
                                String pendingKey = pendingIterator.next();
                                mergedObject.put(pendingKey, pendingObject.get(pendingKey));
                            }
                        } else {
                            pendingData.put(key, unMergedData.getJSONObject(key));
                        }
                    } else {
                        Logger.warn(StringDecryptor.decrypt("") + key + StringDecryptor.decrypt(""));
                    }
                } catch (Exception e)  {
                    Logger.error(StringDecryptor.decrypt(""), e);
                }
            }
            Logger.debug(StringDecryptor.decrypt("") + pendingData.toString());
            // Runs even when every key was rejected, so the buffer is still written to the cache.
            scheduleFlush();
        }
    }

    /**
     * Replaces the whole in-memory buffer with the cached copy when the callback delivers it, so
     * data merged before that point is discarded. A load error or a null result leaves the buffer
     * untouched.
     */
    public synchronized void fetchCached() {
        CacheStore.getInstance().loadJsonObject(new CacheStore.JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result, Exception error) {
                if (error != null) {
                    Logger.error(StringDecryptor.decrypt(""), error);
                } else if (result != null){
                    pendingData = result;
                    scheduleFlush();
                }
            }
        });
    }

    /**
     * Writes the current buffer to the cache on every call, so the data can be reloaded before the
     * timer fires. Example: merges at 0 s and 40 s both store the buffer, but only the first arms
     * the timer, so a single flush runs at 60 s with both.
     */
    private synchronized void scheduleFlush() {
        CacheStore.getInstance().storeJsonObject(pendingData);

        //if we don't already have a flush scheduled, add it to the scheduler
        if (!sendScheduled) {
            sendScheduled = true;

            // A fresh Timer for each schedule; the task cancels it when it runs so its thread does
            // not stay alive after the single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    // Cleared before flush so that a scheduleFlush call made by a failing flush
                    // can arm a new timer.
                    sendScheduled = false;
                    flush();
                }
            }, 60 * 1000);
        }
    }

    /**
     * Compares the expected type name with the runtime class of the value. A match returns the
     * value unchanged, a mismatch returns null, and a null type or value throws.
     */
    private Object validate(String type, Object value) throws Exception {
        if (type != null && value != null) {
            if (type.equals(StringDecryptor.decrypt("")) && value instanceof String) {
                return value;
            } else if (type.equals(StringDecryptor.decrypt("")) && value instanceof Number) {
                return value;
            } else if (type.equals(StringDecryptor.decrypt("")) && value instanceof JSONObject) {
                return value;
            }
            return null;
        } else {
            throw new Exception(StringDecryptor.decrypt(""));
        }
    }

    /**
     * Does nothing when disabled or when nothing is buffered. The deep copy made through the JSON
     * text is what the error paths restore, because pendingData is set to null as soon as the post
     * has been started.
     */
    public synchronized void flush() {

        if (!DorteviaManager.getInstance().isEnabled() || pendingData == null) {
            return;
        }

        // Make a copy in case we need to reschedule, but only if the copy succeeded
        JSONObject pendingDataOldStore = null;
        try {
            pendingDataOldStore = new JSONObject(pendingData.toString());
        } catch (JSONException e) {
            Logger.error(StringDecryptor.decrypt(""), e);
            // If the copy fails, the buffer is left in place and retried on the next timer.
            scheduleFlush();
            return;
        }

        final JSONObject pendingDataOld = pendingDataOldStore;

        try {
            final DorteviaManager manager = DorteviaManager.getInstance();
            final ExperimentRecord record = manager.getConfig();

            // Without a config record there is no header to build, so the data stays buffered and
            // a retry is armed.
            if (record == null) {
                scheduleFlush();
                return;
            }

            // An empty buffer skips the post and leaves pendingData as an empty object rather than
            // null.
            if (pendingData != null && pendingData.length() > 0) {
                JSONObject header = new JSONObject();
                JSONObject cookies = record.getConfig();

                //fill in the header
                if (manager.getAppKey() != null) {
                    header.put(StringDecryptor.decrypt(""), manager.getAppKey());
                }

                if (record.getName() != null) {
                    header.put(StringDecryptor.decrypt(""), record.getName());
                }

                if (record.getHeader() != null) {
                    header.put(StringDecryptor.decrypt(""), record.getHeader().getString(StringDecryptor.decrypt("")));
                }

                //Add the new header info
                header.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                // The live buffer object goes into the header, not the copy.
                header.put(StringDecryptor.decrypt(""), pendingData);

                if (cookies != null && cookies.has(StringDecryptor.decrypt(""))) {
                    try {
                        header.put(StringDecryptor.decrypt(""), cookies.getString(StringDecryptor.decrypt("")));
                    } catch (JSONException e) {
                        Logger.error(StringDecryptor.decrypt(""), e);
                    }
                }

                // The callback can run after this method has returned; onSuccess replaces the
                // config record's data only with a non-empty response.
                manager.getNetworkManager().postAnalytics(header, new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.debug(StringDecryptor.decrypt(""));
                        if (response != null && response.length() > 0) {
                            DorteviaManager.getInstance().getConfig().setConfig(response);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.error(StringDecryptor.decrypt(""), e);
                        // Restore the sent data under what was merged since
                        synchronized (PendingAnalytics.this) {
                            JSONObject mergedSince = pendingData;
                            pendingData = pendingDataOld;
                            merge(mergedSince);
                            scheduleFlush();
                        }
                    }
                });

                //Clear pending data buffer
                pendingData = null;
                // After this the data lives only in the copy until the callback runs; onError
                // stores it again through scheduleFlush.
                CacheStore.getInstance().clearDataCache();
            }

        } catch (Exception e) {
            // A failure while building the header or starting the post restores the copy and arms
            // a retry.
            Logger.error(StringDecryptor.decrypt(""), e);
            pendingData = pendingDataOld;
            scheduleFlush();
        }
    }
}
