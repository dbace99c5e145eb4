/*
 * Collects analytics attributes into one pending JSON object and sends them in batches. mergeData
 * checks each incoming key against typeRules, merges one nested object key by key, and saves the
 * result to CacheStore. After a merge, scheduleFlush arms a one-shot timer for a minute later.
 * flush then wraps the pending data with app and config fields, posts it and clears it. If the
 * post fails, the sent data is restored underneath anything merged since. restorePending reloads
 * the cached object and arms a flush. Every method that touches pendingData holds this instance's
 * lock.
 */
package com.dortevia.sdk.analytics;

import com.dortevia.sdk.CacheStore;
import com.dortevia.sdk.datatypes.SectionConfig;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.network.NetworkClient.RequestCallback;
import com.dortevia.sdk.utils.DorteviaLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsQueue {

    /**
     * Maps each accepted top-level key to the name of the type its value must have. It is built
     * once in the static block and read-only after that.
     */
    private static Map<String,String> typeRules;
    /**
     * Attributes merged since the last post was issued, or null when nothing is pending.
     * restorePending and the failure paths in flush replace the whole object.
     */
    private JSONObject pendingData;
    /**
     * True while a timer is armed, so several merges within the same minute share one flush.
     */
    private Boolean flushScheduled = false;

    static {
        Map<String, String> m = new HashMap<String, String>();
        m.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
        m.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
        m.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
        m.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
        m.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
        m.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
        m.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
        m.put(StringCipher.decrypt(""), StringCipher.decrypt(""));

        typeRules = Collections.unmodifiableMap(m);
    }

    public synchronized void mergeData(JSONObject data) {
        // While experiments are disabled, incoming data is dropped rather than queued for later.
        if(!ExperimentManager.getInstance().isEnabled()) {
            return;
        }

        if(data != null) {
            if(pendingData == null) {
                pendingData = new JSONObject();
            }

            Iterator<?> keys = data.keys();

            while( keys.hasNext() ) {
                String key = (String)keys.next();

                // A failure on one key is logged, and the loop goes on to the next key, so the
                // other keys still merge.
                try {
                    // Only keys listed in typeRules are type-checked and copied. Other keys, apart
                    // from the nested object handled below, are logged and skipped.
                    if(typeRules.containsKey(key)) {
                        Object value = validateValue(typeRules.get(key), data.get(key));

                        if(value != null) {
                            pendingData.put(key, value);
                        } else {
                            DorteviaLogger.warn(StringCipher.decrypt("") + key + StringCipher.decrypt("") + typeRules.get(key));
                        }

                    } else if(key.equals(StringCipher.decrypt(""))) {

                        // When a nested object is already pending, each inner key is written over
                        // it, so the latest value wins per inner key. For example, {x:1} merged
                        // with {x:2, y:3} gives {x:2, y:3}.
                        if(pendingData.has(StringCipher.decrypt(""))) {
                            JSONObject pdCustomAttributes = pendingData.getJSONObject(key);
                            JSONObject customAttributes = data.getJSONObject(key);

                            Iterator<?> customKeys = customAttributes.keys();

                            while( customKeys.hasNext() ) {
                                String customKey = (String)customKeys.next();
                                pdCustomAttributes.put(customKey, customAttributes.get(customKey));
                            }

                        } else {
                            pendingData.put(key, data.getJSONObject(key));
                        }

                    } else {
                        DorteviaLogger.warn(StringCipher.decrypt("") + key + StringCipher.decrypt(""));
                    }
                } catch(Exception e) {
                    DorteviaLogger.error(StringCipher.decrypt(""), e);
                }
            }

            DorteviaLogger.debug(StringCipher.decrypt("") + pendingData.toString());

            // Each merge of non-null data saves the pending object and arms a flush. A null
            // argument does neither.
            scheduleFlush();
        }
    }

    /**
     * The load reports back through a callback. A cached object replaces whatever is pending at
     * that moment, including data merged in the meantime.
     */
    public synchronized void restorePending() {
        CacheStore.getInstance().loadJsonObject(new CacheStore.JsonObjectCallback() {
            @Override
            public void onResult(JSONObject data, Exception e) {
                if(e != null) {
                    DorteviaLogger.error(StringCipher.decrypt(""), e);
                } else if(data != null) {
                    pendingData = data;
                    scheduleFlush();
                }
            }
        });
    }

    /**
     * Saves the pending object on every call, even when a timer is already armed, so the cache
     * follows each merge.
     */
    private synchronized void scheduleFlush() {
        CacheStore.getInstance().storeJsonObject(pendingData);

        if(!flushScheduled) {
            flushScheduled = true;

            // flush once a minute has passed
            final Timer t = new Timer();
            t.schedule(new TimerTask(){
                @Override
                public void run() {
                    // Cancelling ends the timer's thread after its single run. Clearing the flag
                    // before flush lets any reschedule inside flush arm a new timer.
                    t.cancel();
                    flushScheduled = false;
                    flush();
                }
            }, 60000);
        }
    }
    /**
     * Returns the value unchanged when its runtime class matches one of three type names: String,
     * Number or JSONObject. Any other pairing returns null, which mergeData logs. A null argument
     * throws, and the caller catches it.
     */
    private Object validateValue(String type, Object newValue) throws Exception {
        if(type == null || newValue == null) {
            throw new Exception(StringCipher.decrypt(""));
        }

        if(type.equals(StringCipher.decrypt("")) && newValue instanceof String) {
            return newValue;
        } else if(type.equals(StringCipher.decrypt("")) && newValue instanceof Number) {
            return newValue;
        } else if(type.equals(StringCipher.decrypt("")) && newValue instanceof JSONObject) {
            return newValue;
        }

        return null;
    }
    public synchronized void flush() {
        // Nothing is sent while experiments are disabled or nothing is pending.
        if(!ExperimentManager.getInstance().isEnabled() || pendingData == null) {
            return;
        }

        try {
            // Make a copy of the data that we can restore if something goes wrong
            final JSONObject snapshotData = new JSONObject(pendingData.toString());

            try {
                ExperimentManager experimentManager = ExperimentManager.getInstance();
                SectionConfig config = experimentManager.getExperimentConfig();

                // The payload carries up to seven fields. Fields whose source is null, and a
                // metadata field absent from the metadata, are left out.
                if(config != null && pendingData != null && pendingData.length() > 0) {
                    JSONObject data = new JSONObject();
                    JSONObject metadata = config.getMetadata();

                    if(experimentManager.getAppKey() != null) {
                        data.put(StringCipher.decrypt(""), experimentManager.getAppKey());
                    }

                    if(config.getLabel() != null) {
                        data.put(StringCipher.decrypt(""), config.getLabel());
                    }

                    if(config.getSettings() != null) {
                        // getString throws if the settings object lacks this key. The catch below
                        // then puts the snapshot back and re-arms the timer.
                        data.put(StringCipher.decrypt(""), config.getSettings().getString(StringCipher.decrypt("")));
                    }

                    data.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
                    data.put(StringCipher.decrypt(""), pendingData);

                    if(metadata != null && metadata.has(StringCipher.decrypt(""))) {
                        try {
                            data.put(StringCipher.decrypt(""), metadata.getString(StringCipher.decrypt("")));
                        } catch (JSONException e) {
                            DorteviaLogger.error(StringCipher.decrypt(""), e);
                        }
                    }

                    // pendingData is placed in the payload as is. Clearing it below does not
                    // affect the payload, because only the field is reset, not the object.
                    experimentManager.getNetworkClient().postAnalyticsData(data, new RequestCallback() {

                        @Override
                        public void onComplete(JSONObject obj) {
                            DorteviaLogger.debug(StringCipher.decrypt(""));

                            if(obj != null && obj.length() > 0) {
                                // A non-empty response replaces the config metadata, and the next
                                // flush reads its field from it.
                                ExperimentManager.getInstance().getExperimentConfig().setMetadata(obj);
                            }
                        }

                        @Override
                        public void onComplete(Exception e) {
                            DorteviaLogger.error(StringCipher.decrypt(""), e);
                            // Restore the snapshot under what was merged since
                            synchronized (AnalyticsQueue.this) {
                                // Data merged since the post is laid over the snapshot, so newer
                                // values win. For example, snapshot {a:1} and later {a:2, b:3}
                                // give {a:2, b:3}. A null mergedSince merges nothing, so
                                // scheduleFlush is called explicitly.
                                JSONObject mergedSince = pendingData;
                                pendingData = snapshotData;
                                mergeData(mergedSince);
                                scheduleFlush();
                            }
                        }
                    });

                    // Cleared as soon as the post is issued, not when it finishes. Merges made
                    // during the request start a fresh object, which the failure handler then
                    // tells apart from the snapshot.
                    pendingData = null;

                    CacheStore.getInstance().removeCachedFile();
                } else {
                    // With no config the flush is retried later. With a config but an empty
                    // pending object, no timer is armed.
                    if(config == null) {
                        scheduleFlush();
                    }
                }
            } catch (Exception e) {
                DorteviaLogger.error(StringCipher.decrypt(""), e);
                // Any failure while building or sending puts the copy taken before the attempt
                // back, so no attribute is lost.
                pendingData = snapshotData;
                scheduleFlush();
            }
        } catch(JSONException e) {
            // Reached only when copying the snapshot fails, since the inner catch takes everything
            // else. The pending object is left as it was.
            DorteviaLogger.error(StringCipher.decrypt(""), e);
            scheduleFlush();
        }
    }
}
