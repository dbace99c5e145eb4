/*
 * Collects analytics data into one pending JSON object and sends it in a batch. addData keeps only
 * keys listed in a fixed table of allowed keys and value types, and it merges one nested object
 * field by field instead of replacing it. Each change passes the pending object to DataCache and
 * arms a single one-shot timer, which calls flush about a minute later. flush wraps the pending
 * object with the API key, version and config values and posts it, keeping a deep copy that is
 * restored if the post fails. fetchPending can replace the pending object with one loaded from the
 * cache.
 */
package com.dortevia.sdk.analytics;

import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.datatypes.AppConfig;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.network.RequestCallback;
import com.dortevia.sdk.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLoader {

    /**
     * Null until data is first accepted or loaded from the cache, and set back to null once a post
     * has been issued.
     */
    private JSONObject pendingData;
    /**
     * True while a timer is armed, so every change within that minute shares one flush.
     */
    private Boolean flushScheduled = false;

    // Accepted keys, each mapped to the type its value must have
    private static Map<String, String> allowedKeys;

    static {
        // Built once at class load and then wrapped as unmodifiable, so the table cannot change at
        // runtime.
        HashMap<String, String> keyTypes = new HashMap<String, String>();
        keyTypes.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
        keyTypes.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
        keyTypes.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
        keyTypes.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
        keyTypes.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
        keyTypes.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
        keyTypes.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
        keyTypes.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
        allowedKeys = Collections.unmodifiableMap(keyTypes);
    }

    public synchronized void addData(JSONObject data) {
        // When the manager is disabled, incoming data is dropped rather than queued.
        if (!DorteviaManager.getInstance().isEnabled()) return;
        if (data != null) {
            // Created lazily, so the first data after a flush starts a fresh batch.
            if (pendingData == null) pendingData = new JSONObject();
            Iterator<String> iter = data.keys();
            String curr;
            while (iter.hasNext()) {
                curr = iter.next();
                try {
                    // An allowed key replaces any earlier value; a value of the wrong type is
                    // logged and skipped, and the older value stays.
                    if (allowedKeys.containsKey(curr)) {
                        Object filtered = filterValue(allowedKeys.get(curr), data.get(curr));
                        if (filtered != null) {
                            pendingData.put(curr, filtered);
                        } else {
                            Logger.logWarning(AnalyticsStringDecryptor.decrypt("") + curr + AnalyticsStringDecryptor.decrypt("") + allowedKeys.get(curr));
                        }
                    } else if (curr.equals(AnalyticsStringDecryptor.decrypt(""))) {
                        if (pendingData.has(AnalyticsStringDecryptor.decrypt(""))) {
                            // Fields of the new object overwrite same-named fields and the others
                            // are kept, e.g. {a:1} merged with {a:2,b:3} gives {a:2,b:3}.
                            JSONObject attributes = pendingData.getJSONObject(curr);
                            JSONObject added = data.getJSONObject(curr);
                            Iterator<String> attrIter = added.keys();
                            String attrCurr;
                            while (attrIter.hasNext()) {
                                attrCurr = attrIter.next();
                                //A bit lazy not checking for proper data types here
                                attributes.put(attrCurr, added.get(attrCurr));
                            }
                        } else {
                            // The caller's nested object is stored by reference, so later merges
                            // write into that same object.
                            pendingData.put(curr, data.getJSONObject(curr));
                        }
                    } else {
                        // Any other key is logged and dropped.
                        Logger.logWarning(AnalyticsStringDecryptor.decrypt("") + curr + AnalyticsStringDecryptor.decrypt(""));
                    }
                } catch (Exception e) {
                    Logger.logErrorWithException(AnalyticsStringDecryptor.decrypt(""), e);
                }
            }
            Logger.logDebug(AnalyticsStringDecryptor.decrypt("") + pendingData.toString());
            // Runs even when no key was accepted, so the cache is still updated and the timer
            // still armed.
            scheduleFlush();
        }
    }

    public synchronized void fetchPending() {
        // Loading is asynchronous. Returned data replaces pendingData outright and arms the timer,
        // an error is only logged, and null data leaves the state as it was.
        DataCache.getInstance().loadJsonObject(new DataCache.JsonObjectCallback() {
            @Override
            public void onResult(JSONObject data, Exception error) {
                if (error != null)
                    Logger.logErrorWithException(AnalyticsStringDecryptor.decrypt(""), error);
                else if (data != null) {
                    pendingData = data;
                    scheduleFlush();
                }
            }
        });

    }

    private synchronized void scheduleFlush() {
        // Saves on every call, even while a timer is already armed, so the stored copy follows
        // each change.
        DataCache.getInstance().saveSecondaryObject(pendingData);
        if (!flushScheduled) {
            flushScheduled = true;
            // A new Timer is made for each schedule, and its task cancels it after the single run
            // so the timer's thread ends.
            final Timer timer = new Timer();
            // The delay is 1 × 60 × 1000 = 60000 ms, one minute.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // Cleared before flush so that a reschedule from inside flush can arm a new
                    // timer.
                    flushScheduled = false;
                    flush();
                }
            }, 1L * 60L * 1000L);
        }
    }

    /**
     * Returns the value unchanged when it matches the expected type tag and null on a mismatch. A
     * null tag or value throws, which addData logs as an error for that key.
     */
    private Object filterValue(String type, Object value) throws Exception {
        if (type == null || value == null) throw new Exception(AnalyticsStringDecryptor.decrypt(""));

        // Each tag matches String, Number or JSONObject values; any other combination falls
        // through to null.
        if (type.equals(AnalyticsStringDecryptor.decrypt("")) && value instanceof String) return value;
        if (type.equals(AnalyticsStringDecryptor.decrypt("")) && value instanceof Number) return value;
        if (type.equals(AnalyticsStringDecryptor.decrypt("")) && value instanceof JSONObject) return value;

        return null;
    }

    public synchronized void flush() {
        // When the manager is disabled, the pending data is left in place.
        if (!DorteviaManager.getInstance().isEnabled()) return;
        if (pendingData != null) {
            // Kept so the data can be restored if sending fails
            JSONObject copy;
            try {
                // Deep copy made by serialising and parsing again, because pendingData itself goes
                // into the request and is then dropped.
                copy = new JSONObject(pendingData.toString());
            } catch (JSONException e) {
                Logger.logErrorWithException(AnalyticsStringDecryptor.decrypt(""), e);
                // If the copy cannot be made, nothing is sent and the timer is armed again.
                scheduleFlush();
                return;
            }
            try {
                DorteviaManager dorteviaManager = DorteviaManager.getInstance();
                AppConfig config = dorteviaManager.getConfig();
                // An empty pending object is neither sent nor rescheduled; a missing config
                // reschedules instead.
                if (config != null && pendingData != null && pendingData.length() > 0) {
                    JSONObject postData = new JSONObject();
                    JSONObject extras = config.getExtras();

                    if (dorteviaManager.getApiKey() != null)
                        postData.put(AnalyticsStringDecryptor.decrypt(""), dorteviaManager.getApiKey());
                    if (config.getVersion() != null)
                        postData.put(AnalyticsStringDecryptor.decrypt(""), config.getVersion());
                    if (config.getHeader() != null)
                        postData.put(AnalyticsStringDecryptor.decrypt(""), config.getHeader().getString(AnalyticsStringDecryptor.decrypt("")));
                    // Fixed field whose value is a constant string.
                    postData.put(AnalyticsStringDecryptor.decrypt(""), AnalyticsStringDecryptor.decrypt(""));
                    // The pending object is put into the request by reference, not copied.
                    postData.put(AnalyticsStringDecryptor.decrypt(""), pendingData);

                    // Optional field copied from the config extras; a failure here is logged
                    // without stopping the send.
                    if (extras != null && extras.has(AnalyticsStringDecryptor.decrypt("")))
                        try {
                            postData.put(AnalyticsStringDecryptor.decrypt(""), extras.getString(AnalyticsStringDecryptor.decrypt("")));
                        } catch (JSONException e) {
                            Logger.logErrorWithException(AnalyticsStringDecryptor.decrypt(""), e);
                        }
                    // The post is asynchronous, so the lines after it run before either callback
                    // does.
                    dorteviaManager.getNetworkClient().post(postData, new RequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Logger.logDebug(AnalyticsStringDecryptor.decrypt(""));
                            // A non-empty response replaces the config extras, which the next
                            // flush reads.
                            if (response != null && response.length() > 0)
                                DorteviaManager.getInstance().getConfig().setExtras(response);
                        }

                        @Override
                        public void onError(Exception error) {
                            Logger.logErrorWithException(AnalyticsStringDecryptor.decrypt(""), error);
                            // Restore the sent data under what was added since
                            synchronized (EventLoader.this) {
                                // pendingData now holds only what arrived after the post, or null.
                                // Restoring the copy and re-adding through addData puts newer
                                // values over the sent ones, e.g. sent {x:1} and then {x:2} added
                                // gives {x:2}; addData ignores null, so scheduleFlush is called
                                // here too.
                                JSONObject addedSince = pendingData;
                                pendingData = copy;
                                addData(addedSince);
                                scheduleFlush();
                            }
                        }
                    });

                    // Cleared right after the post is issued so that new data starts a new batch;
                    // the cache's session data is cleared at the same time.
                    pendingData = null;
                    DataCache.getInstance().clearSessionCache();
                } else if (config == null) {
                    scheduleFlush();
                }
            } catch (Exception e) {
                Logger.logErrorWithException(AnalyticsStringDecryptor.decrypt(""), e);
                // Any exception while building or posting restores the copy and retries later.
                pendingData = copy;
                scheduleFlush();
            }
        }
    }
}
