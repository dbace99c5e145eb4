/*
 * Builds analytics events as JSON objects, holds them in an in-memory list mirrored to the cache,
 * and sends them in batches through the network manager. Each track method checks that the manager
 * is enabled and the key is non-null, builds the event with buildEvent and hands it to queueEvent,
 * which appends, re-caches the whole list and calls scheduleFlush. scheduleFlush arms a single
 * timer (60 s, or 5 s when debuggable) only when none is pending, marked by lastFlushTime.
 * flushEvents clears that mark and sends all pending events; on failure it puts them back and
 * reschedules. restoreEvents reloads cached events at startup.
 */
package com.dortevia.sdk.analytics;

import android.content.Context;

import com.dortevia.sdk.CacheStore;
import com.dortevia.sdk.datatypes.ExperimentRecord;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.network.callbacks.RequestCallback;
import com.dortevia.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventQueue {
    /**
     * Flush delays in seconds; scheduleFlush multiplies them by 1000 for the timer.
     */
    private static final Integer normalFlushDelay = 60;
    private static final Integer fastFlushDelay = 5;

    private PendingAnalytics pendingAnalytics = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecryptor.decrypt(""));
    private ArrayList<JSONObject> pendingEvents = new ArrayList<>();
    /**
     * Non-null while a flush timer is pending, which stops a second timer from being armed;
     * flushEvents resets it.
     */
    private Date lastFlushTime = null;

    /**
     * The context argument is not stored; only the PendingAnalytics store is created.
     */
    public AnalyticsEventQueue(Context c) {
        pendingAnalytics = new PendingAnalytics();
    }

    public PendingAnalytics getPendingAnalytics() {
        return pendingAnalytics;
    }

    public void trackObjectEvent(String key, Object value, JSONObject metaData) {
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (key == null) {
            return;
        }

        Logger.debug(StringDecryptor.decrypt("")
                + key + StringDecryptor.decrypt("") + value);
        try {
            // The event type is a fixed name and the caller's key goes into a separate field,
            // unlike trackTimedEvent, where the key itself becomes the type.
            JSONObject event = buildEvent(StringDecryptor.decrypt(""), value, metaData);
            event.put(StringDecryptor.decrypt(""), key);
            queueEvent(event);
        } catch (JSONException e) {
            Logger.error(StringDecryptor.decrypt(""), e);
        }
    }

    public void trackNumberEvent(String key, Number value, JSONObject metaData) {
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (key == null) {
            return;
        }

        Logger.debug(StringDecryptor.decrypt("")
                + key + StringDecryptor.decrypt("") + value);
        try {
            JSONObject event = buildEvent(StringDecryptor.decrypt(""), value, metaData);
            event.put(StringDecryptor.decrypt(""), key);
            queueEvent(event);
        } catch (JSONException e) {
            Logger.error(StringDecryptor.decrypt(""), e);
        }
    }

    public void track(String key) {
        // A plain event is a timed event with no duration and no metadata.
        trackTimedEvent(key, null, null);
    }

    public void trackTimedEvent(String key, Object duration, JSONObject metaData) {
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (key == null) {
            return;
        }

        Logger.debug(StringDecryptor.decrypt("")
                + key + StringDecryptor.decrypt("") + duration);
        try {
            JSONObject event = buildEvent(key, duration, metaData);
            // For two specific keys, an extra formatted timestamp and the duration are added under
            // further fields.
            if (key.equals(StringDecryptor.decrypt("")) || key.equals(StringDecryptor.decrypt(""))) {
                event.put(StringDecryptor.decrypt(""), dateFormat.format(new Date()));
                event.put(StringDecryptor.decrypt(""), duration);
            }
            queueEvent(event);
        } catch (JSONException e) {
            Logger.error(StringDecryptor.decrypt(""), e);
        }
    }

    public void trackStringEvent(String key, String value) {
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (key == null) {
            return;
        }

        Logger.debug(StringDecryptor.decrypt("")
                + key + StringDecryptor.decrypt("") + value);
        try {
            // String events carry no metadata, and a null value simply leaves out the value field.
            JSONObject event = buildEvent(StringDecryptor.decrypt(""), null, null);
            event.put(StringDecryptor.decrypt(""), key);

            if (value != null) {
                event.put(StringDecryptor.decrypt(""), value);
            }

            queueEvent(event);
        } catch (JSONException e) {
            Logger.error(StringDecryptor.decrypt(""), e);
        }
    }

    /**
     * Returns null only for a null type, which queueEvent ignores; every event gets a type and a
     * formatted time, while value, experiment name and metadata are added only when present.
     */
    private JSONObject buildEvent(String type, Object value, JSONObject metaData)
            throws JSONException {
        if (type == null) {
            return null;
        }

        final DorteviaManager manager = DorteviaManager.getInstance();
        ExperimentRecord experimentRecord = manager.getConfig();

        JSONObject event = new JSONObject();
        event.put(StringDecryptor.decrypt(""), type);
        event.put(StringDecryptor.decrypt(""), dateFormat.format(new Date()));

        if (value != null) {
            event.put(StringDecryptor.decrypt(""), value);
        }

        if (experimentRecord != null && experimentRecord.getName() != null) {
            event.put(StringDecryptor.decrypt(""), experimentRecord.getName());
        }

        if (metaData != null) {
            event.put(StringDecryptor.decrypt(""), metaData);
        }

        // The flag is 0 for debuggable builds and 1 otherwise; flushEvents adds a flag by the same
        // rule to events that lack one.
        int optedOut = manager.isDebuggable() ? 0 : 1;
        event.put(StringDecryptor.decrypt(""), optedOut);
        return event;
    }

    private synchronized void queueEvent(JSONObject event) {
        if (event == null) {
            return;
        }

        pendingEvents.add(event);
        // The whole list is re-cached on every add, not just the new event.
        CacheStore.getInstance().cacheJsonObjects(pendingEvents);
        scheduleFlush();
    }

    public synchronized void restoreEvents() {
        CacheStore.getInstance().loadJsonArray(new CacheStore.JsonArrayCallback() {
            @Override
            public void onResult(JSONArray result, Exception cacheException) {
                if (cacheException != null) {
                    Logger.error(StringDecryptor.decrypt(""), cacheException);
                } else if (result != null && result.length() > 0) {
                    if (pendingEvents == null) {
                        pendingEvents = new ArrayList<JSONObject>();
                    }

                    Logger.debug(StringDecryptor.decrypt("")
                            + result.length());
                    for (int i = 0; i < result.length(); i++) {
                        try {
                            Object storedEvent = result.opt(i);
                            if (storedEvent != null) {
                                // Each stored item may be a JSONObject or its JSON text; text is
                                // parsed, and an item that fails to parse or cast is logged and
                                // skipped without stopping the rest.
                                JSONObject event = (storedEvent instanceof JSONObject ?
                                        (JSONObject) storedEvent : new JSONObject((String) storedEvent));
                                pendingEvents.add(event);
                            }
                        } catch (Exception e) {
                            Logger.error(StringDecryptor.decrypt(""), e);
                        }
                    }
                    // A flush is scheduled only if something was restored; on a cache error the
                    // list is left as it is.
                    scheduleFlush();
                }
            }
        });
        // The separate pending analytics store reloads its own cached data, independently of the
        // event list.
        pendingAnalytics.fetchCached();
    }

    private synchronized void scheduleFlush() {
        // Example: in a debuggable build with three events and no timer pending, a 5 s timer is
        // armed; events added within those 5 s arm nothing more because lastFlushTime is set.
        if (lastFlushTime == null && pendingEvents.size() > 0) {
            lastFlushTime = new Date();
            Integer delay = normalFlushDelay;
            if (DorteviaManager.getInstance().isDebuggable()) {
                delay = fastFlushDelay;
            }

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each flush uses its own Timer, cancelled here so that its thread ends after
                    // this single task.
                    timer.cancel();
                    flushEvents();
                }
            }, delay * 1000);
        }
    }

    public synchronized void flushEvents() {
        // Clear the last flush time.
        lastFlushTime = null;

        // lastFlushTime is cleared before any early return so that a later scheduleFlush can arm a
        // new timer.
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        // Get a handle to the manager for some configs.
        final DorteviaManager manager = DorteviaManager.getInstance();
        ExperimentRecord experimentRecord = manager.getConfig();
        String experimentName = experimentRecord != null ? experimentRecord.getName() : null;

        // With no experiment name the batch is held and retried after another delay; with an empty
        // list scheduleFlush arms nothing, since it needs pending events.
        if (pendingEvents.size() <= 0 || experimentRecord == null || experimentName == null) {
            scheduleFlush();
            return;
        }

        JSONArray eventsToSend = new JSONArray();
        for (JSONObject event : pendingEvents) {
            try {
                // Only add the name if the event doesn't have one yet.
                if (!event.has(StringDecryptor.decrypt(""))) {
                    event.put(StringDecryptor.decrypt(""), experimentName);
                }

                if (!event.has(StringDecryptor.decrypt(""))) {
                    if (DorteviaManager.getInstance().isDebuggable()) {
                        event.put(StringDecryptor.decrypt(""), 0);
                    } else {
                        event.put(StringDecryptor.decrypt(""), 1);
                    }
                }

                // Events are changed in place, so the fields added here also appear on the
                // references copied into oldEvents.
                eventsToSend.put(event);
            } catch (JSONException e) {
                Logger.error(StringDecryptor.decrypt(""), e);
            }
        }

        // Clone the pending events list so when we clear the events, we still have them.
        final ArrayList<JSONObject> oldEvents = new ArrayList<JSONObject>(pendingEvents);

        try {
            JSONObject params = new JSONObject();
            if (manager.getAppKey() != null) {
                params.put(StringDecryptor.decrypt(""), manager.getAppKey());
            }
            if (experimentName != null) {
                params.put(StringDecryptor.decrypt(""), experimentName);
            }
            params.put(StringDecryptor.decrypt(""), eventsToSend);
            // onError appends the saved copy back to whatever the list holds at that moment,
            // re-caches it and schedules a retry.
            manager.getNetworkManager().sendEvents(params, new RequestCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    Logger.debug(StringDecryptor.decrypt(""));
                }

                @Override
                public void onError(Exception exception) {
                    // Just log the error
                    Logger.error(StringDecryptor.decrypt(""), exception);

                    // Repopulate the queue with failed events and save them for next app load.
                    synchronized (AnalyticsEventQueue.this) {
                        pendingEvents.addAll(oldEvents);
                        CacheStore.getInstance().cacheJsonObjects(pendingEvents);
                        scheduleFlush();
                    }
                }
            });

            // Empty the queue and cache the empty list.
            pendingEvents.clear();
            // The cache is emptied as well, so a restart does not resend this batch.
            CacheStore.getInstance().cacheJsonObjects(pendingEvents);
        } catch (Exception e) {
            Logger.error(StringDecryptor.decrypt(""), e);

            // Repopulate the queue with failed events; it may not have been emptied yet.
            pendingEvents.clear();
            // Clearing first avoids duplicates if the exception came before the list was emptied;
            // if it came after, this restores the batch.
            pendingEvents.addAll(oldEvents);

            // Save this version for next app load and schedule a flush.
            CacheStore.getInstance().cacheJsonObjects(pendingEvents);
            scheduleFlush();
        }
    }
}
