/*
 * Collects analytics events as JSON objects and keeps them in an in-memory list, which is passed
 * whole to JsonCache.cacheJsonObjectList after every change. Batches are sent to the manager's
 * network client on a timer. Each logging method checks that the manager is enabled, builds an
 * event with buildEvent and hands it to enqueue, which starts one pending flush timer when none is
 * waiting. flush fills in fields that events still lack, sends the batch and clears the list; if
 * the send fails, it puts the batch back and schedules another try. restoreEvents adds previously
 * cached events to the list so they go out with the next batch.
 */
package com.dortevia.sdk.analytics;

import android.content.Context;

import com.dortevia.sdk.JsonCache;
import com.dortevia.sdk.datatypes.ConfigPayload;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.network.client.NetworkCallback;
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
     * Delay before a scheduled flush in normal builds. DEBUG_FLUSH_SECONDS replaces it when the
     * manager reports a debuggable build, so events go out after 5 seconds instead of 60.
     */
    private static final Integer DEFAULT_FLUSH_SECONDS = 60;
    private static final Integer DEBUG_FLUSH_SECONDS = 5;

    private AnalyticsBuffer eventStore = null;

    /**
     * Shared timestamp formatter whose pattern comes from StringCipher.decrypt, resolved once when
     * the tracker is built.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(StringCipher.decrypt(""));
    /**
     * Events not yet sent. Changes go through synchronized methods and are followed by re-caching
     * the whole list.
     */
    private ArrayList<JSONObject> events = new ArrayList<JSONObject>();

    /**
     * Only whether it is null matters: non-null means a flush timer is pending, which stops
     * scheduleFlush from starting a second one until flush resets it.
     */
    private java.util.Date scheduledFlush = null;

    /**
     * The context argument is unused; only the event buffer is created here.
     */
    public AnalyticsTracker(Context context) {
        eventStore = new AnalyticsBuffer();
    }

    public AnalyticsBuffer getEventStore() {
        return eventStore;
    }

    /**
     * The event type is a fixed string from StringCipher.decrypt, and the caller's name goes under
     * a separate key. Nothing is recorded when the manager is disabled or name is null. A JSON
     * failure is logged and the event is dropped.
     */
    public void logEvent(String name, Object value, JSONObject tags) {
        if(!DorteviaManager.getInstance().getEnabled()) return;

        if(name == null) return;
        Logger.debug(StringCipher.decrypt("") + name + StringCipher.decrypt("") + value);
        try {
            JSONObject event = buildEvent(StringCipher.decrypt(""), value, tags);
            event.put(StringCipher.decrypt(""), name);
            enqueue(event);
        } catch(JSONException e) {
            Logger.error(StringCipher.decrypt(""), e);
        }
    }

    /**
     * A Number argument binds to this overload rather than the Object form, but the resulting
     * event has the same shape.
     */
    public void logEvent(String name, Number value, JSONObject tags) {
        if(!DorteviaManager.getInstance().getEnabled()) return;

        if(name == null) return;
        Logger.debug(StringCipher.decrypt("") + name + StringCipher.decrypt("") + value);
        try {
            JSONObject event = buildEvent(StringCipher.decrypt(""), value, tags);
            event.put(StringCipher.decrypt(""), name);
            enqueue(event);
        } catch(JSONException e){
            Logger.error(StringCipher.decrypt(""), e);
        }
    }

    public void logEvent(String name){
        logTimedEvent(name, null, null);
    }

    /**
     * Unlike the other overloads, the name itself becomes the event type. For the two names
     * matched below, a second timestamp and the token are also stored under their own keys, so the
     * token appears both as the value and in that extra field.
     */
    public void logTimedEvent(String name, Object token, JSONObject tags) {
        if(!DorteviaManager.getInstance().getEnabled()) return;

        if(name == null) return;
        Logger.debug(StringCipher.decrypt("") + name + StringCipher.decrypt("") + token);
        try {
            JSONObject event = buildEvent(name, token, tags);

            if (name.equals(StringCipher.decrypt("")) || name.equals(StringCipher.decrypt(""))) {
                event.put(StringCipher.decrypt(""), dateFormat.format(new Date()));
                event.put(StringCipher.decrypt(""), token);
            }

            enqueue(event);
        } catch(JSONException e) {
            Logger.error(StringCipher.decrypt(""), e);
        }
    }

    /**
     * Records an event with no value and no tags. The item string is added only when it is
     * non-null.
     */
    public void logEvent(String name, String item) {
        if(!DorteviaManager.getInstance().getEnabled()) return;

        if(name == null) return;
        Logger.debug(StringCipher.decrypt("") + name + StringCipher.decrypt("") + item);
        try {
            JSONObject event = buildEvent(StringCipher.decrypt(""), null, null);
            event.put(StringCipher.decrypt(""), name);
            if(item != null) {
                event.put(StringCipher.decrypt(""), item);
            }
            enqueue(event);
        } catch(JSONException e) {
            Logger.error(StringCipher.decrypt(""), e);
        }
    }

    /**
     * Returns null only for a null type, which enqueue then ignores. The experiment name is added
     * only when the manager has a config with a non-null name.
     */
    private JSONObject buildEvent(String eventType, Object value, JSONObject tags) throws JSONException {
        if(eventType == null) return null;

        DorteviaManager dorteviaManager = DorteviaManager.getInstance();

        ConfigPayload experimentConfig = dorteviaManager.getExperimentConfig();

        JSONObject event = new JSONObject();
        event.put(StringCipher.decrypt(""), eventType);
        event.put(StringCipher.decrypt(""), dateFormat.format(new Date()));
        if(value != null) {
            event.put(StringCipher.decrypt(""), value);
        }

        if(experimentConfig != null && experimentConfig.getName() != null) {
            event.put(StringCipher.decrypt(""), experimentConfig.getName());
        }

        if(tags != null) {
            event.put(StringCipher.decrypt(""), tags);
        }

        // The flag is 0 for debuggable builds and 1 otherwise. flush writes the same values into
        // events that lack it.
        event.put(StringCipher.decrypt(""), dorteviaManager.getDebuggable() ? 0 : 1);

        return event;
    }

    /**
     * Synchronized so the list cannot change while flush copies or clears it.
     */
    private synchronized void enqueue(JSONObject event) {
        if(event == null) return;

        events.add(event);
        JsonCache.getInstance().cacheJsonObjectList(events);
        scheduleFlush();
    }

    // Load cached events from local storage
    public synchronized void restoreEvents() {
        // Results arrive through a callback and are appended to events rather than replacing them,
        // so events logged before the callback runs are kept.
        JsonCache.getInstance().loadJsonArray(new JsonCache.JsonArrayCallback() {
            @Override
            public void onJsonArrayResult(JSONArray eventsData, Exception e) {
                if(e != null) {
                    // There was an error loading the data, only log it
                    Logger.error(StringCipher.decrypt(""), e);
                } else if(eventsData != null && eventsData.length() > 0) {
                    if(events == null) {
                        events = new ArrayList<JSONObject>();
                    }
                    Logger.debug(StringCipher.decrypt("") + eventsData.length());
                    for(int i = 0; i < eventsData.length(); i++) {
                        try {
                            Object eventData = eventsData.opt(i);
                            if(eventData != null) {
                                // Entries may come back as a JSONObject or as JSON text. Anything
                                // else fails the cast and, like text that cannot be parsed, is
                                // logged and skipped without stopping the loop.
                                JSONObject event = (eventData instanceof JSONObject) ? ((JSONObject) eventData) : (new JSONObject((String) eventData));
                                events.add(event);
                            }
                        } catch(Exception ex) {
                            Logger.error(StringCipher.decrypt(""), ex);
                        }
                    }
                    scheduleFlush();
                }
            }
        });

        // Runs right after the load is requested, not from inside the callback.
        eventStore.loadData();
    }

    private synchronized void scheduleFlush() {
        // Example: with a timer already pending, a second enqueue only adds to the list, and the
        // pending flush then sends both events.
        if(scheduledFlush == null && events.size() > 0) {
            scheduledFlush = new java.util.Date();
            int flushSeconds = DEFAULT_FLUSH_SECONDS;

            if(DorteviaManager.getInstance().getDebuggable()) {
                flushSeconds = DEBUG_FLUSH_SECONDS;
            }

            // schedule task to flush events to server
            final java.util.Timer timer = new java.util.Timer();
            // Each flush gets its own Timer, and the task cancels it before flushing so the
            // timer's thread ends after this one run. The delay is 60 s, or 5 s in debug, times
            // 1000 to get milliseconds.
            timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    flush();
                }
            }, flushSeconds * 1000);
        }
    }

    public synchronized void flush() {
        // Cleared first so that any scheduleFlush call during this flush can arm a new timer. When
        // the manager is disabled the method returns here and the events stay in the list.
        scheduledFlush = null;
        if(!DorteviaManager.getInstance().getEnabled()) return;

        DorteviaManager dorteviaManager = DorteviaManager.getInstance();

        ConfigPayload experimentConfig = dorteviaManager.getExperimentConfig();
        String experimentName = null;
        if(experimentConfig != null) {
            experimentName = experimentConfig.getName();
        }

        // Without an experiment name nothing is sent; the else branch re-arms the timer, so the
        // batch is retried every 60 s until a config with a name is present.
        if(events.size() > 0 && experimentConfig != null && experimentName != null) {
            // Fill in the experiment name and the debug flag where an event lacks them
            JSONArray eventsCopy = new JSONArray();
            // Fields are added to the stored objects themselves, so sentEvents and later cached
            // copies carry them. An event whose put fails is logged and left out of the payload.
            for(JSONObject event : events) {
                try {
                    if(!event.has(StringCipher.decrypt(""))) {
                        event.put(StringCipher.decrypt(""), experimentName);
                    }
                    if(!event.has(StringCipher.decrypt(""))) {
                        if(DorteviaManager.getInstance().getDebuggable()){
                            event.put(StringCipher.decrypt(""), 0);
                        } else {
                            event.put(StringCipher.decrypt(""), 1);
                        }

                    }
                    eventsCopy.put(event);
                } catch (JSONException e) {
                    Logger.error(StringCipher.decrypt(""), e);
                }
            }

            // Snapshot taken before the send, so the error callback can put exactly this batch
            // back after events has been cleared.
            final ArrayList<JSONObject> sentEvents = new ArrayList<JSONObject>(events);
            try {
                JSONObject eventsObject = new JSONObject();
                if(dorteviaManager.getAppKey() != null){
                    eventsObject.put(StringCipher.decrypt(""), dorteviaManager.getAppKey());
                }
                if(experimentName != null){
                    eventsObject.put(StringCipher.decrypt(""), experimentName);
                }
                eventsObject.put(StringCipher.decrypt(""), eventsCopy);
                // The callback may run after the lines below have cleared the list. The error path
                // re-adds sentEvents under the tracker's lock and arms a new flush.
                dorteviaManager.getNetworkClient().send(eventsObject, new NetworkCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.debug(StringCipher.decrypt(""));
                    }

                    @Override
                    public void onError(Exception error) {
                        Logger.error(StringCipher.decrypt(""), error);
                        synchronized (AnalyticsTracker.this) {
                            events.addAll(sentEvents);
                            JsonCache.getInstance().cacheJsonObjectList(events);
                            scheduleFlush();
                        }
                    }
                });
                // The list is cleared as soon as the send is handed off, not when it succeeds; the
                // error callback is what restores the batch if delivery fails.
                events.clear();
                JsonCache.getInstance().cacheJsonObjectList(events);
            } catch (Exception e) {
                Logger.error(StringCipher.decrypt(""), e);
                // The events may not have been cleared yet: put back exactly the copy
                events.clear();
                events.addAll(sentEvents);
                // Re-caching and re-arming here match the error callback, so both failure paths
                // leave the list and the timer in the same state.
                JsonCache.getInstance().cacheJsonObjectList(events);
                scheduleFlush();
            }
        } else {
            scheduleFlush();
        }
    }
}
