package com.dortevia.sdk.analytics;

import android.content.Context;

import com.dortevia.sdk.CacheStore;
import com.dortevia.sdk.datatypes.SectionConfig;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.network.NetworkClient;
import com.dortevia.sdk.utils.DorteviaLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects, queues and sends analytics events.
 */
public class EventTracker {

    private AnalyticsQueue store = null;

    private static final Integer DEFAULT_FLUSH_DELAY = 60;
    private static final Integer SHORT_FLUSH_DELAY = 5;

    private SimpleDateFormat dateFormat =
            new SimpleDateFormat(StringCipher.decrypt(""));

    private ArrayList<JSONObject> pendingEvents = new ArrayList<JSONObject>();
    private Date flushScheduledAt = null;

    public EventTracker(Context context) {
        store = new AnalyticsQueue();
    }

    public AnalyticsQueue getStore() {
        return store;
    }

    /**
     * Log an event with an extra named object.
     *
     * @param eventName The name of the event
     * @param value     The extra value object attached to the event
     * @param meta      Optional map-like object with additional fields
     */
    public void logEvent(String eventName, Object value, JSONObject meta) {
        if (!ExperimentManager.getInstance().isEnabled())
            return;

        if (eventName != null) {
            DorteviaLogger.debug(StringCipher.decrypt("") +
                    eventName + StringCipher.decrypt("") + value);
            try {
                JSONObject formattedEvent = buildEvent(
                        StringCipher.decrypt(""), value, meta);
                formattedEvent.put(StringCipher.decrypt(""), eventName);
                enqueue(formattedEvent);
            } catch (JSONException e) {
                DorteviaLogger
                        .error(StringCipher.decrypt(""), e);
            }
        }
    }

    /**
     * Log an event with a numeric value.
     *
     * @param eventName The name of the event
     * @param value     The numeric value of the event
     * @param meta      Optional map-like object with additional fields
     */
    public void logEvent(String eventName, Number value, JSONObject meta) {
        if (!ExperimentManager.getInstance().isEnabled())
            return;

        if (eventName != null) {
            DorteviaLogger.debug(StringCipher.decrypt("") +
                    eventName + StringCipher.decrypt("") + value);
            try {
                JSONObject formattedEvent = buildEvent(
                        StringCipher.decrypt(""), value, meta);
                formattedEvent.put(StringCipher.decrypt(""), eventName);
                enqueue(formattedEvent);
            } catch (JSONException e) {
                DorteviaLogger
                        .error(StringCipher.decrypt(""), e);
            }
        }
    }

    /**
     * Log an event with no extra value.
     *
     * @param eventName The name of the event
     */
    public void logEvent(String eventName) {
        logTimestampedEvent(eventName, null, null);
    }

    /**
     * Log an event.
     *
     * @param eventName The name of the event
     */
    public void logTimestampedEvent(String eventName, Object value, JSONObject meta) {
        if (!ExperimentManager.getInstance().isEnabled())
            return;

        if (eventName != null) {
            DorteviaLogger.debug(StringCipher.decrypt("") +
                    eventName + StringCipher.decrypt("") + value);
            try {
                JSONObject formattedEvent = buildEvent(eventName, value, meta);
                if (eventName.equals(StringCipher.decrypt("")) ||
                        eventName.equals(StringCipher.decrypt(""))) {
                    formattedEvent.put(
                            StringCipher.decrypt(""),
                            dateFormat.format(new Date()));
                    formattedEvent.put(StringCipher.decrypt(""), value);
                }
                enqueue(formattedEvent);
            } catch (JSONException e) {
                DorteviaLogger
                        .error(StringCipher.decrypt(""), e);
            }
        }
    }

    /**
     * Log an event with String value.
     *
     * @param eventName The name of the event
     * @param value     The String value of the event
     */
    public void logEvent(String eventName, String value) {
        if (!ExperimentManager.getInstance().isEnabled())
            return;

        if (eventName != null) {
            DorteviaLogger.debug(StringCipher.decrypt("") +
                            eventName + StringCipher.decrypt("") + value);
            try {
                JSONObject formattedEvent = buildEvent(StringCipher.decrypt(""),
                        null, null);
                formattedEvent.put(StringCipher.decrypt(""), eventName);
                if (value != null) {
                    formattedEvent.put(StringCipher.decrypt(""), value);
                }
                enqueue(formattedEvent);
            } catch (JSONException e) {
                DorteviaLogger
                        .error(StringCipher.decrypt(""), e);
            }
        }
    }

    /**
     * Take the type, value, and meta data and format them into an event JSON Object.
     *
     * @param type  The type of the event
     * @param value The value of the event
     * @param meta  Optional map-like object with additional fields
     * @return JSONObject event
     * @throws JSONException
     */
    private JSONObject buildEvent(String type, Object value, JSONObject meta) throws JSONException {
        if (type == null) {
            return null;
        }
        ExperimentManager mgr = ExperimentManager.getInstance();
        SectionConfig pageConfig = mgr.getExperimentConfig();

        JSONObject event = new JSONObject();
        event.put(StringCipher.decrypt(""), type);
        event.put(StringCipher.decrypt(""), dateFormat.format(new Date()));

        if (value != null) {
            event.put(StringCipher.decrypt(""), value);
        }

        if (pageConfig != null && pageConfig.getLabel() != null) {
            event.put(StringCipher.decrypt(""), pageConfig.getLabel());
        }

        if (meta != null) {
            event.put(StringCipher.decrypt(""), meta);
        }

        event.put(StringCipher.decrypt(""),
                mgr.isDebuggable() ? 0 : 1);

        return event;
    }

    /**
     * Put the event JSONObject into a queue
     *
     * @param event The event JSONObject
     */
    private synchronized void enqueue(JSONObject event) {
        if (event == null) {
            return;
        }
        this.pendingEvents.add(event);
        CacheStore.getInstance().saveJsonArray(this.pendingEvents);
        scheduleFlush();
    }

    /**
     * Load saved events from {@link CacheStore} back into the queue.
     */
    public synchronized void loadStoredEvents() {
        CacheStore.getInstance().loadJsonArray(new CacheStore.JsonArrayCallback() {
            @Override
            public void onResult(JSONArray result, Exception error) {
                if (error != null) {
                    DorteviaLogger.error(StringCipher.decrypt(""), error);
                    return;
                }
                if (result != null && result.length() > 0) {
                    if (pendingEvents == null) {
                        pendingEvents = new ArrayList<JSONObject>();
                    }
                    DorteviaLogger.debug(StringCipher.decrypt("") +
                            result.length());
                    for (int i = 0; i < result.length(); i++) {
                        try {
                            Object rawObject = result.opt(i);
                            if (rawObject != null) {
                                JSONObject resultJSONObject;
                                if (rawObject instanceof JSONObject) {
                                    resultJSONObject = (JSONObject) rawObject;
                                } else {
                                    resultJSONObject = new JSONObject((String) rawObject);
                                }
                                pendingEvents.add(resultJSONObject);
                            }
                        } catch (Exception e) {
                            DorteviaLogger.error(StringCipher.decrypt(""), e);
                        }
                    }
                    scheduleFlush();
                }
            }
        });
        store.restorePending();
    }

    /**
     * Schedule a flush event
     */
    private synchronized void scheduleFlush() {
        if (flushScheduledAt != null || pendingEvents.size() <= 0)
            return;

        flushScheduledAt = new Date();
        Integer delay = DEFAULT_FLUSH_DELAY;

        if (ExperimentManager.getInstance().isDebuggable()) {
            delay = SHORT_FLUSH_DELAY;
        }
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                flush();
            }
        }, delay * 1000); // delay is in seconds
    }

    /**
     * Flush all of the events in the queue to the server.
     * Failed events are put back into the queue and a new flush is scheduled.
     */
    public synchronized void flush() {
        flushScheduledAt = null;
        if (!ExperimentManager.getInstance().isEnabled())
            return;

        ExperimentManager mgr = ExperimentManager.getInstance();
        SectionConfig pageConfig = mgr.getExperimentConfig();
        String pageId =
                pageConfig != null ? pageConfig.getLabel() : null;

        if (pendingEvents.size() <= 0 || pageConfig == null || pageId == null) {
            scheduleFlush();
            return;
        }

        JSONArray events = new JSONArray();
        for (JSONObject event : pendingEvents) {
            try {
                if (!event.has(StringCipher.decrypt(""))) {
                    event.put(StringCipher.decrypt(""), pageId);
                }
                if (!event.has(StringCipher.decrypt(""))) {
                    if (ExperimentManager.getInstance().isDebuggable())
                        event.put(StringCipher.decrypt(""), 0);
                    else
                        event.put(StringCipher.decrypt(""), 1);
                }
                events.put(event);
            } catch (JSONException e) {
                DorteviaLogger
                        .error(StringCipher.decrypt(""), e);
            }
        }

        // Copy the pending events list
        final ArrayList<JSONObject> pendingCopy = new ArrayList<JSONObject>(pendingEvents);
        try {
            JSONObject payload = new JSONObject();

            if (mgr.getAppKey() != null) {
                payload.put(StringCipher.decrypt(""), mgr.getAppKey());
            }
            if (pageId != null) {
                payload.put(StringCipher.decrypt(""), pageId);
            }

            payload.put(StringCipher.decrypt(""), events);

            mgr.getNetworkClient().postEvents(payload, new NetworkClient.RequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    DorteviaLogger.debug(StringCipher.decrypt(""));
                }

                @Override
                public void onFailure(Exception reason) {
                    DorteviaLogger.error(StringCipher.decrypt(""), reason);
                    synchronized (EventTracker.this) {
                        pendingEvents.addAll(pendingCopy);
                        CacheStore.getInstance().saveJsonArray(pendingEvents);
                        scheduleFlush();
                    }
                }
            });
            // Failures put the copied events back into the queue and schedule another flush
            pendingEvents.clear();
            CacheStore.getInstance().saveJsonArray(pendingEvents);
        } catch (Exception e) {
            // If there's an exception, try again
            DorteviaLogger.error(
                    StringCipher.decrypt(""), e);
            // The queue may not have been cleared yet: put back exactly the copy
            pendingEvents.clear();
            pendingEvents.addAll(pendingCopy);
            CacheStore.getInstance().saveJsonArray(pendingEvents);
            scheduleFlush();
        }
    }
}
