/*
 * Collects analytics events as JSON objects in an in-memory list that is handed to DataCache after
 * every change, and posts them in one batch after a delay. Each track method checks that
 * ExperimentManager is enabled, builds the object through buildEvent, and passes it to enqueue,
 * which saves the list and arms a one-shot Timer through scheduleFlush. When the timer fires,
 * flush stamps session data on each event, posts the batch through the manager's NetworkClient and
 * empties the list; a failed post puts the events back and schedules another flush. enqueue,
 * scheduleFlush and flush are synchronized on the instance, so they share the list and the
 * scheduledAt marker.
 */
package com.dortevia.sdk.analytics;

import android.content.Context;

import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.datatypes.SessionInfo;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.network.NetworkClient;
import com.dortevia.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {
    /**
     * Delay before a batch is sent; scheduleFlush multiplies it by 1000, so the timer waits 60000
     * ms.
     */
    private static final Integer DEFAULT_FLUSH_DELAY_SECONDS = 60;
    /**
     * Used instead of the default when ExperimentManager reports a debuggable build, giving a 5000
     * ms wait.
     */
    private static final Integer SHORT_FLUSH_DELAY_SECONDS = 5;

    private AnalyticsBuffer store = null;

    private SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decrypt(""));

    /**
     * Events not yet sent; it is also the list written to DataCache, which restoreEvents reads
     * back.
     */
    private ArrayList<JSONObject> pendingEvents = new ArrayList<>();
    /**
     * Non-null while a flush timer is pending; scheduleFlush checks it so only one timer is armed
     * at a time, and flush resets it before anything else.
     */
    private Date scheduledAt = null;

    public EventQueue(Context context) {
        store = new AnalyticsBuffer();
    }

    public AnalyticsBuffer getStore() {
        return store;
    }

    /**
     * Records a named event with any value: buildEvent gets a fixed event name, and the caller's
     * name goes under a separate key. A disabled manager or a null name drops the call silently; a
     * JSONException is logged and nothing is queued.
     */
    public void trackEvent(String name, Object value, JSONObject properties) {
        if (!ExperimentManager.getInstance().isEnabled()) { return; }

        if (name != null) {
            Logger.info(StringDecoder.decrypt("") + name + StringDecoder.decrypt("") + value);

            JSONObject event;
            try {
                event = buildEvent(StringDecoder.decrypt(""), value, properties);
                event.put(StringDecoder.decrypt(""), name);

                enqueue(event);
            } catch (JSONException e) {
                Logger.error(StringDecoder.decrypt(""), e);
            }
        }
    }

    /**
     * Same path as trackEvent, with the value restricted to a Number.
     */
    public void trackNumericEvent(String name, Number value, JSONObject properties) {
        if (!ExperimentManager.getInstance().isEnabled()) { return; }

        if (name != null) {
            Logger.info(StringDecoder.decrypt("") + name + StringDecoder.decrypt("") + value);

            JSONObject event;
            try {
                event = buildEvent(StringDecoder.decrypt(""), value, properties);
                event.put(StringDecoder.decrypt(""), name);

                enqueue(event);

            } catch (JSONException e) {
                Logger.error(StringDecoder.decrypt(""), e);
            }
        }
    }

    public void trackName(String name) {
        trackTimestampedEvent(name, null, null);
    }

    /**
     * Unlike trackEvent, the caller's name becomes the event name itself. For two specific names a
     * formatted current time and the value are also written under extra keys after buildEvent.
     */
    public void trackTimestampedEvent(String name, Object value, JSONObject properties) {
        if (!ExperimentManager.getInstance().isEnabled()) { return; }

        if (name != null) {
            Logger.info(StringDecoder.decrypt("") + name + StringDecoder.decrypt("") + value);

            JSONObject event;
            try {
                event = buildEvent(name, value, properties);

                if (name.equals(StringDecoder.decrypt("")) || name.equals(StringDecoder.decrypt("")))  {
                    event.put(StringDecoder.decrypt(""), dateFormat.format(new Date()));
                    event.put(StringDecoder.decrypt(""), value);
                }

                enqueue(event);

            } catch (JSONException e) {
                Logger.error(StringDecoder.decrypt(""), e);
            }
        }
    }

    /**
     * The value is not passed to buildEvent; it is put under its own key afterwards and only when
     * not null, so a null value gives an event without that key.
     */
    public void trackStringEvent(String name, String value) {
        if (!ExperimentManager.getInstance().isEnabled()) { return; }

        if (name != null) {
            Logger.info(StringDecoder.decrypt("") + name + StringDecoder.decrypt("") + value);

            JSONObject event;
            try {
                event = buildEvent(StringDecoder.decrypt(""), null, null);
                event.put(StringDecoder.decrypt(""), name);

                if (value != null) {
                    event.put(StringDecoder.decrypt(""), value);
                }

                enqueue(event);
            } catch (JSONException e) {
                Logger.error(StringDecoder.decrypt(""), e);
            }
        }
    }

    /**
     * Returns null for a null name, which enqueue then ignores. The event holds the name, the
     * current time formatted by dateFormat, the value and properties when non-null, the session id
     * when one exists, and a flag that is 0 for debuggable builds and 1 otherwise.
     */
    private JSONObject buildEvent(String name, Object value, JSONObject properties) throws JSONException {
        if (name == null) {
            return null;
        }

        ExperimentManager experimentManager = ExperimentManager.getInstance();

        SessionInfo experiments = experimentManager.getExperiments();

        JSONObject event = new JSONObject();
        event.put(StringDecoder.decrypt(""), name);
        event.put(StringDecoder.decrypt(""), dateFormat.format(new Date()));

        if (value != null) { event.put(StringDecoder.decrypt(""), value); }

        // Without a session here, flush adds the id later, once one exists.
        if (experiments != null && experiments.getId() != null) {
            event.put(StringDecoder.decrypt(""), experiments.getId());
        }

        if (properties != null) { event.put(StringDecoder.decrypt(""), properties); }

        event.put(StringDecoder.decrypt(""), experimentManager.isDebuggable() ? 0 : 1);
        return event;
    }

    /**
     * The whole list, not only the new event, is handed to DataCache on every add, then a flush is
     * armed if none is pending.
     */
    private synchronized void enqueue(JSONObject event) {
        if (event == null) { return; }

        pendingEvents.add(event);
        DataCache.getInstance().saveJsonList(pendingEvents);

        scheduleFlush();
    }

    /**
     * Loads the stored array through a callback and appends its items to the list; fetchData is
     * called once loadJsonArray returns, whether or not onResult has run yet.
     */
    public synchronized void restoreEvents() {
        DataCache.getInstance().loadJsonArray(new DataCache.JsonArrayCallback() {
            @Override
            public void onResult(JSONArray jsonArray, Exception error) {
                if (error != null) {
                    Logger.error(StringDecoder.decrypt(""), error);
                    return;
                }

                // A null or empty array leaves the list as it is and schedules nothing.
                if (jsonArray != null && jsonArray.length() > 0) {
                    if (pendingEvents == null) {
                        pendingEvents = new ArrayList<>();
                    }

                    Logger.info(StringDecoder.decrypt("") + jsonArray.length());

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Object item = jsonArray.opt(i);
                            if (item != null) {
                                // Items may be stored as objects or as JSON strings; any other
                                // type throws here, is logged, and only that item is skipped.
                                JSONObject jsonEvent = (item instanceof JSONObject) ? (JSONObject) item : new JSONObject((String) item);
                                pendingEvents.add(jsonEvent);
                            }
                        } catch (Exception e) {
                            Logger.error(StringDecoder.decrypt(""), e);
                        }
                    }

                    // One flush covers all restored events; scheduleFlush does nothing if a timer
                    // is already pending.
                    scheduleFlush();
                }
            }
        });

        store.fetchData();
    }

    /**
     * Arms a timer only when none is pending and the list is not empty; otherwise it returns
     * without effect, which is why flush can call it on every path.
     */
    private synchronized void scheduleFlush() {
        Integer flushDelaySeconds = null;

        if (scheduledAt == null && pendingEvents.size() > 0) {
            scheduledAt = new Date();
            flushDelaySeconds = DEFAULT_FLUSH_DELAY_SECONDS;

            // if we are in debug mode do a short flush time
            if (ExperimentManager.getInstance().isDebuggable()) {
                flushDelaySeconds = SHORT_FLUSH_DELAY_SECONDS;
            }

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the timer inside its own task lets the Timer's background thread
                    // end once flush returns.
                    timer.cancel();
                    flush();
                }
            }, flushDelaySeconds * 1000);
        }
    }

    /**
     * scheduledAt is cleared first so later scheduleFlush calls can arm a new timer. When the
     * manager is disabled it returns without rescheduling, leaving events queued until the next
     * enqueue.
     */
    public synchronized void flush() {
        scheduledAt = null;

        if (!ExperimentManager.getInstance().isEnabled()) { return; }

        ExperimentManager experimentManager = ExperimentManager.getInstance();

        SessionInfo session = experimentManager.getExperiments();
        String sessionId = (session != null) ? session.getId() : null;

        // With no session id nothing is sent; the else branch re-arms the timer while events
        // remain, so sending is retried every delay period.
        if (pendingEvents.size() > 0 && session != null && sessionId != null) {
            JSONArray events = new JSONArray();

            for(JSONObject event : pendingEvents) {
                try {
                    // Missing session id and flag are added to the stored objects in place, so
                    // re-queued events keep these values on later attempts.
                    if (!event.has(StringDecoder.decrypt(""))) {
                        event.put(StringDecoder.decrypt(""), sessionId);
                    }

                    if (!event.has(StringDecoder.decrypt(""))) {
                        if (ExperimentManager.getInstance().isDebuggable()) {
                            event.put(StringDecoder.decrypt(""), 0);
                        } else {
                            event.put(StringDecoder.decrypt(""), 1);
                        }
                    }

                    events.put(event);
                } catch (JSONException e) {
                    Logger.error(StringDecoder.decrypt(""), e);
                }
            }

            // Snapshot of every pending event, including any whose stamping failed and were left
            // out of the batch.
            final ArrayList<JSONObject> internalUnsentEvents = new ArrayList<>(pendingEvents);

            try {
                JSONObject payload = new JSONObject();

                if (experimentManager.getAppKey() != null) {
                    payload.put(StringDecoder.decrypt(""), experimentManager.getAppKey());
                }

                if (sessionId != null) {
                    payload.put(StringDecoder.decrypt(""), sessionId);
                }
                payload.put(StringDecoder.decrypt(""), events);

                NetworkClient networkClient = experimentManager.getNetworkClient();

                networkClient.post(payload, new NetworkClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.info(StringDecoder.decrypt(""));
                    }

                    @Override
                    public void onError(Exception error) {
                        Logger.error(StringDecoder.decrypt(""), error);
                    	//Re-enqueue pending events to be sent later and persist them
                        synchronized (EventQueue.this) {
                            pendingEvents.addAll(internalUnsentEvents);
                            DataCache.getInstance().saveJsonList(pendingEvents);
                            scheduleFlush();
                        }
                    }
                });

                // The list is emptied as soon as post returns, before any response; failures
                // restore the snapshot through onError.
                pendingEvents.clear();
                DataCache.getInstance().saveJsonList(pendingEvents);
            } catch(Exception e) {
                Logger.error(StringDecoder.decrypt(""), e);

                //Re-enqueue pending events to be sent later; the queue may not have been cleared yet
                pendingEvents.clear();
                pendingEvents.addAll(internalUnsentEvents);
                DataCache.getInstance().saveJsonList(pendingEvents);
                scheduleFlush();
            }
        } else {
            scheduleFlush();
        }
    }
}
