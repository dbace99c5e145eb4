/*
 * Collects app events as JSON objects, holds them in an in-memory queue that is saved through
 * DataCache, and sends them in batches through the manager's network client. Each public track
 * method returns early when the manager is disabled, builds an object with buildEvent and hands it
 * to queueEvent, which saves the queue and calls scheduleFlush. scheduleFlush arms a one-shot
 * Timer whose task calls flushEvents. flushEvents sends a copy of the queue, clears it, and
 * re-queues that copy if the send fails. restoreEvents reloads a saved queue and schedules a flush
 * for it.
 */
package com.dortevia.sdk.analytics;

import android.content.Context;

import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.datatypes.AppConfig;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.network.RequestCallback;
import com.dortevia.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Delay in seconds between arming the timer and sending the batch; scheduleFlush multiplies it
     * by 1000 for the Timer.
     */
    private static final Integer defaultFlushSeconds = 60;

    /**
     * Replaces the default delay when the manager reports a debuggable build, so batches go out
     * after 5 seconds instead of 60.
     */
    private static final Integer fastFlushSeconds = 5;

    /**
     * Events not yet sent; queueEvent and flushEvents save the whole list to DataCache after each
     * change so restoreEvents can reload it.
     */
    private ArrayList<JSONObject> pendingEvents;

    private EventLoader eventLoader = null;

    /**
     * Non-null while a flush timer is pending, which stops scheduleFlush from arming a second
     * timer; flushEvents sets it back to null first.
     */
    private Date flushScheduledAt;

    private SimpleDateFormat dateFormat;

    public AnalyticsTracker(Context context) {

        dateFormat = new SimpleDateFormat(StringDecryptor.decrypt(""));
        pendingEvents = new ArrayList<JSONObject>();
        flushScheduledAt = null;
        // restoreEvents calls fetchPending on this loader after starting the cache load.
        eventLoader = new EventLoader();

    }

    public EventLoader getEventLoader() {

        return eventLoader;

    }

    /**
     * Passes a constant type to buildEvent and stores the caller's name under a separate key, so
     * the type stays fixed while names vary. A null name drops the event without logging it, and
     * JSON errors are logged instead of thrown.
     */
    public void trackValueEvent(String eventName, Object value, JSONObject data) {

        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (eventName != null) {
            Logger.logDebug(StringDecryptor.decrypt("")
                    + eventName + StringDecryptor.decrypt("")
                    + value);
            try {
                JSONObject eventObject = buildEvent(
                        StringDecryptor.decrypt(""), value, data);
                eventObject.put(StringDecryptor.decrypt(""),
                        eventName);
                queueEvent(eventObject);
            } catch (JSONException e) {
                Logger.logErrorWithException(
                        StringDecryptor.decrypt(""), e);
            }
        }

    }

    /**
     * Same flow as trackValueEvent, but the value must be a Number; buildEvent stores it only when
     * it is non-null.
     */
    public void trackNumericEvent(String eventName, Number value, JSONObject data) {

        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (eventName != null) {
            Logger.logDebug(StringDecryptor.decrypt("")
                    + eventName + StringDecryptor.decrypt("")
                    + value);
            try {
                JSONObject eventObject = buildEvent(
                        StringDecryptor.decrypt(""), value, data);
                eventObject.put(StringDecryptor.decrypt(""),
                        eventName);
                queueEvent(eventObject);
            } catch (JSONException e) {
                Logger.logErrorWithException(
                        StringDecryptor.decrypt(""), e);
            }
        }

    }

    /**
     * The resulting event holds only the fields that buildEvent always adds.
     */
    public void trackEvent(String eventName) {

        trackEventWithData(eventName, null, null);

    }

    /**
     * Unlike trackValueEvent, uses eventName itself as the type given to buildEvent.
     */
    public void trackEventWithData(String eventName, Object value, JSONObject data) {

        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (eventName != null) {
            Logger.logDebug(StringDecryptor.decrypt("")
                    + eventName + StringDecryptor.decrypt("")
                    + value);
            try {
                JSONObject eventObject = buildEvent(eventName, value, data);
                // Two fixed names get extra fields: a second current-time timestamp and the value
                // again under another key. Any other name skips this block.
                if (eventName
                        .equals(StringDecryptor.decrypt(""))
                        || eventName
                        .equals(StringDecryptor
                                .decrypt(""))) {
                    eventObject.put(StringDecryptor
                            .decrypt(""), dateFormat
                            .format(new Date()));
                    eventObject
                            .put(StringDecryptor.decrypt(""),
                                    value);
                }
                queueEvent(eventObject);
            } catch (JSONException e) {
                Logger.logErrorWithException(
                        StringDecryptor.decrypt(""), e);
            }
        }
    }

    /**
     * Builds an event with a constant type and no value or data. It then adds the name, and the
     * string only when it is non-null.
     */
    public void trackStringEvent(String eventName, String string) {

        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        if (eventName != null) {
            Logger.logDebug(StringDecryptor.decrypt("")
                    + eventName + StringDecryptor.decrypt("")
                    + string);
            try {
                JSONObject eventObject =
                        buildEvent(
                                StringDecryptor
                                        .decrypt(""),
                                null, null);
                eventObject.put(StringDecryptor.decrypt(""),
                        eventName);
                if (string != null) {
                    eventObject.put(StringDecryptor.decrypt(""),
                            string);
                }
                queueEvent(eventObject);
            } catch (JSONException e) {
                Logger.logErrorWithException(
                        StringDecryptor.decrypt(""), e);
            }
        }

    }

    /**
     * Returns null only for a null type, and queueEvent ignores a null event. Type and the
     * formatted current time are always set. Value, config version and data are added only when
     * present, and a build flag is set last.
     */
    private JSONObject buildEvent(String type, Object value, JSONObject data)
            throws JSONException {

        if (type == null) {
            return null;
        }

        DorteviaManager manager = DorteviaManager.getInstance();
        AppConfig config = manager.getConfig();
        JSONObject returnObject = new JSONObject();
        returnObject.put(StringDecryptor.decrypt(""), type);
        returnObject.put(StringDecryptor.decrypt(""),
                dateFormat.format(new Date()));
        if (value != null) {
            returnObject.put(StringDecryptor.decrypt(""), value);
        }
        // Before the config is loaded the version is omitted here; flushEvents puts the version
        // into any event missing the key it checks before sending.
        if ((config != null) && (config.getVersion() != null)) {
            returnObject.put(StringDecryptor.decrypt(""),
                    config.getVersion());
        }
        if (data != null) {
            returnObject.put(StringDecryptor.decrypt(""), data);
        }
        // 0 marks a debuggable build, 1 any other build.
        returnObject.put(StringDecryptor.decrypt(""),
                manager.isDebuggable() ? 0 : 1);

        return returnObject;

    }

    /**
     * Adds a new event to the internal queue
     *
     * @param event a JSONObject representing an event
     */
    private synchronized void queueEvent(JSONObject event) {

        if (event == null) {
            return;
        }

        // Add to list
        pendingEvents.add(event);

        // Persist the queue in case the process dies before the next flush
        final ArrayList<JSONObject> eventsToStore = pendingEvents;

        // The whole list is written each time, so the stored copy matches the queue after every
        // added event.
        DataCache.getInstance().saveJsonObjectList(eventsToStore);

        // Arms the delay timer only if none is pending, so a burst of events shares one batch.
        scheduleFlush();
    }

    /* Loads persisted events back into the queue and schedules a flush. */
    public synchronized void restoreEvents() {
        // Gives the anonymous callback a reference through which it reads and fills this tracker's
        // queue.
        final AnalyticsTracker tracker = this;
        DataCache.getInstance().loadJsonArray(new DataCache.JsonArrayCallback() {
            @Override
            public void onResult(JSONArray array, Exception e) {
                if (e != null) {
                    Logger.logErrorWithException(StringDecryptor.decrypt(""), e);
                } else {
                    // A null or empty array leaves the queue unchanged and schedules nothing.
                    if (array != null && array.length() > 0) {
                        // Initialize if we have to
                        if (tracker.pendingEvents == null)
                            tracker.pendingEvents = new ArrayList<JSONObject>();

                        Logger.logDebug(StringDecryptor.decrypt("") + array.length());

                        for (int i = 0; i < array.length(); i++) {
                            try {
                                Object obj = array.opt(i);
                                if (obj != null) {
                                    // Entries may be stored as JSON objects or as JSON text. A
                                    // string is parsed, while another type or bad text throws and
                                    // is caught below, so only that entry is skipped.
                                    JSONObject event = (obj instanceof JSONObject) ? (JSONObject) obj : new JSONObject((String) obj);
                                    tracker.pendingEvents.add(event);
                                }
                            } catch (Exception err) {
                                Logger.logErrorWithException(StringDecryptor.decrypt(""), err);
                            }
                        }
                        // now schedule a flush
                        tracker.scheduleFlush();
                    }
                }
            }
        });
        // Runs once loadJsonArray returns, not from its callback, so it does not wait for the
        // loaded events.
        eventLoader.fetchPending();
    }

    /**
     * Initializes a timer to send batch events in the future for the purpose
     * of aggregating analytics
     */
    private synchronized void scheduleFlush() {

        // If we are already scheduled to flush, return
        if ((flushScheduledAt != null) || (pendingEvents.size() <= 0)) {
            // Returns when a timer is already pending or the queue is empty.
            return;
        }

        // Only whether this is null is checked; the time itself is never read.
        flushScheduledAt = new Date();

        Integer delay = defaultFlushSeconds;

        // Flush faster in debug
        if (DorteviaManager.getInstance().isDebuggable()) {
            delay = fastFlushSeconds;
        }

        // A new Timer per flush runs its task on its own thread; the task cancels the timer so
        // that thread ends after the single run.
        final Timer flusher = new Timer();

        // The delay is in milliseconds, so 60 becomes 60000 and 5 becomes 5000.
        flusher.schedule(new TimerTask() {

            @Override
            public void run() {

                flusher.cancel();
                flushEvents();
            }
        }, delay * 1000);

    }

    /* Flushes all queued events to our servers. */
    public synchronized void flushEvents() {

        // Reset the flush flag
        flushScheduledAt = null;

        // flushScheduledAt is cleared before this check, so when the manager is disabled no timer
        // stays armed and events remain queued.
        if (!DorteviaManager.getInstance().isEnabled()) {
            return;
        }

        DorteviaManager manager = DorteviaManager.getInstance();
        AppConfig config = manager.getConfig();
        String version = (config != null) ? config.getVersion() : null;

        // scheduleFlush returns at once for an empty queue, so this only re-arms when events are
        // waiting for a config or version, retrying every 60 or 5 seconds.
        if ((pendingEvents.size() <= 0) || (config == null) || (version == null)) {
            scheduleFlush();
            return;
        }

        // Send an array of events
        JSONArray eventsJson = new JSONArray();
        // Events are changed in place, so fields added here stay on them if they return to the
        // queue. An event whose update throws is logged and left out of this request.
        for (JSONObject json : pendingEvents) {
            // try to add data
            try {
                if (!json.has(StringDecryptor.decrypt("")))
                    json.put(StringDecryptor.decrypt(""), version);

                if (!json.has(StringDecryptor.decrypt(""))) {
                    if (DorteviaManager.getInstance().isDebuggable())
                        json.put(StringDecryptor.decrypt(""), 0);
                    else
                        json.put(StringDecryptor.decrypt(""), 1);
                }

                eventsJson.put(json);
            } catch (JSONException err) {
                Logger.logErrorWithException(StringDecryptor.decrypt(""), err);
            }
        }

        // Copy the current events
        final ArrayList<JSONObject> eventsCopy = new ArrayList<JSONObject>(pendingEvents);
        try {
            JSONObject requestObj = new JSONObject();
            if (manager.getApiKey() != null) {
                requestObj.put(StringDecryptor.decrypt(""), manager.getApiKey());
            }
            if (version != null)
                requestObj.put(StringDecryptor.decrypt(""), version);
            requestObj.put(StringDecryptor.decrypt(""), eventsJson);
            // The callback may run after this method returns, so onFailure takes the tracker lock
            // before touching the queue.
            manager.getNetworkClient().sendEvents(requestObj, new RequestCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    Logger.logDebug(StringDecryptor.decrypt(""));
                }

                @Override
                public void onFailure(Exception error) {

                    Logger.logErrorWithException(StringDecryptor.decrypt(""), error);

                    // Add back on the events since we didn't successfully send them, and persist them
                    synchronized (AnalyticsTracker.this) {
                        // Restored events go after any events queued since the clear.
                        pendingEvents.addAll(eventsCopy);
                        DataCache.getInstance().saveJsonObjectList(pendingEvents);
                        scheduleFlush();
                    }
                }
            });
            // Clear the queue; a failed send puts its copy back
            pendingEvents.clear();
            // Saving the now empty queue keeps a restart from reloading the batch just handed to
            // the network client.
            DataCache.getInstance().saveJsonObjectList(pendingEvents);
        } catch (Exception e) {
            Logger.logErrorWithException(
                    StringDecryptor.decrypt(""), e);

            // Put the copied events back on the queue, which may not have been cleared yet, and persist it
            pendingEvents.clear();
            pendingEvents.addAll(eventsCopy);
            DataCache.getInstance().saveJsonObjectList(pendingEvents);
            // Retries after the normal delay.
            scheduleFlush();
        }

    }

}
