/*
 * Listens to the lifecycle callbacks of every activity in the application to record screen-time
 * analytics and to tell a real app pause apart from a switch between activities. register installs
 * one tracker on the Application and marks the manager started. From then on, onActivityStarted
 * records a start time, makes the activity current and attaches the banner overlay, while
 * onActivityStopped reports the elapsed time through logElapsedTime. onActivityPaused schedules an
 * 800 ms delayed action that tracks an event and flushes analytics, and onActivityResumed cancels
 * it, so only a pause with no resume inside that window counts as leaving the app.
 */
package com.dortevia.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.managers.BannerOverlay;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.promises.DelayedAction;
import com.dortevia.sdk.utils.promises.PromiseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Start timestamps in epoch milliseconds, keyed by activity simple name; two instances of the
     * same activity class share one entry, so a second start overwrites the first.
     */
    private Map<String, Long> activityStartTimes = new HashMap<>();

    /**
     * Replaced on every pause, so cancel only affects the most recently scheduled pause.
     */
    private DelayedAction<Object> pendingPause = new DelayedAction<>();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void register(Context applicationContext) {
        // Lifecycle callbacks exist from API 14, and only an Application context can register
        // them; otherwise nothing is registered and the manager is not marked started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && applicationContext.getApplicationContext() instanceof Application) {
            ((Application) applicationContext.getApplicationContext())
                .registerActivityLifecycleCallbacks(new ActivityTracker());
            DorteviaManager.getInstance().setStarted(true);
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.debug(StringDecoder.decode("")
                + activity.getClass().getSimpleName());
    }

    public void onActivityDestroyed(Activity activity) {
        Logger.debug(StringDecoder.decode("")
                + activity.getClass().getSimpleName());

        // Only when the destroyed activity is the current one is the pending pause dropped and a
        // separate event tracked, so its delayed pause event never fires.
        if (DorteviaManager.getInstance().getCurrentActivity().equals(activity)) {
            pendingPause.cancel();
            DorteviaManager.getInstance().getAnalyticsManager().track(StringDecoder.decode(""));
        }
    }

    public void onActivityPaused(Activity activity) {
        Logger.debug(StringDecoder.decode(""));

        // If pendingPause is not cancelled, this is actually a real app pause and not just switching
        // activities.
        pendingPause = new DelayedAction<>();
        pendingPause.addCallback(new PromiseCallback<Object>() {
            @Override
            public void onComplete() {
                // Runs only if nothing cancelled the action: tracks the pause event, then flushes
                // the queued events and the pending analytics store.
                DorteviaManager.getInstance().getAnalyticsManager().track(StringDecoder.decode(""));
                DorteviaManager.getInstance().getAnalyticsManager().flushEvents();
                DorteviaManager.getInstance().getAnalyticsManager().getPendingAnalytics().flush();

                Logger.debug(StringDecoder.decode(""));
                super.onComplete();
            }
        });
        // Dialogs are dismissed at once on every pause, even when it turns out to be only an
        // activity switch.
        DorteviaManager.getInstance().dismissDialogs();

        // 800 ms is the window in which the next onActivityResumed must arrive to cancel this and
        // count as an activity switch.
        pendingPause.schedule(800);
    }

    public void onActivityResumed(Activity activity) {
        Logger.debug(StringDecoder.decode("")
                + activity.getClass().getSimpleName());
        // Only switching activities, so cancel the pending pause.
        pendingPause.cancel();
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
        Logger.debug(StringDecoder.decode(""));
        final String name = activity.getClass().getSimpleName();
        DorteviaManager.getInstance().getAnalyticsManager()
                .trackTimedEvent(StringDecoder.decode(""), name, null);
        // Keyed by simple name so that onActivityStopped for the same class can find this start
        // time.
        activityStartTimes.put(name, System.currentTimeMillis());
        DorteviaManager.getInstance().setCurrentActivity(activity);

        // The overlay is attached to the root view above the content frame, so it moves to each
        // newly started activity.
        BannerOverlay.getInstance().attachTo((ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    public void onActivityStopped(Activity activity) {
        Logger.debug(StringDecoder.decode(""));
        final String name = activity.getClass().getSimpleName();
        DorteviaManager.getInstance().getAnalyticsManager()
                .trackTimedEvent(StringDecoder.decode(""), name, null);
        logElapsedTime(name);
    }

    private void logElapsedTime(String name) {
        if (activityStartTimes.containsKey(name)) {
            // Example: a start at 1,000,000 ms and a stop at 1,125,000 ms gives a duration of
            // 125,000, logged as 2 minutes and 125 − 120 = 5 seconds; removing the entry sends a
            // later stop without a start to the else branch.
            Long duration = System.currentTimeMillis() - activityStartTimes.get(name);
            activityStartTimes.remove(name);

            Logger.debug(StringDecoder.decode("")
                    + String
                    .format(StringDecoder.decode(""),
                            TimeUnit.MILLISECONDS.toMinutes(duration),
                            TimeUnit.MILLISECONDS.toSeconds(duration) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                            .toMinutes(duration)))
            );

            // The raw duration in milliseconds is sent as a Long.
            DorteviaManager.getInstance().getAnalyticsManager()
                    .trackTimedEvent(StringDecoder.decode(""), duration, null);
        } else {
            Logger.debug(StringDecoder.decode(""));
        }
    }
}
