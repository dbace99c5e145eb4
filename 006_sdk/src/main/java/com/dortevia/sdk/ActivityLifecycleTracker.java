/*
 * Feeds activity lifecycle events to the SDK's analytics once register has added a tracker to the
 * Application. On each start the tracker records a timestamp, sends an event, attaches the
 * activity to DorteviaManager and refreshes StatusManager; on each stop it sends another event and
 * reports the time spent. A pause schedules a delayed session reset, flush and queue send in the
 * shared pendingPromise, so going from one activity to the next keeps one session while leaving
 * the app ends it. Destroying the attached activity resets the session at once.
 */
package com.dortevia.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dortevia.sdk.managers.StatusManager;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.promises.Promise;
import com.dortevia.sdk.utils.promises.PromiseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Holds the delayed pause sequence; it is created at construction so resume and destroy can
     * cancel it before any pause has happened.
     */
    private Promise<Object> pendingPromise = new Promise<>();
    /**
     * Start times are keyed by the activity's simple class name, so two live instances of one
     * class share an entry and a later start overwrites the earlier time.
     */
    private Map<String, Long> activityStartTimes = new HashMap<>();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void register(Context context) {
        // Registers only when the application context is an Application; otherwise nothing is
        // registered and the manager flag stays unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && context.getApplicationContext() instanceof Application) {
            ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            DorteviaManager.getInstance().setLifecycleRegistered(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.logDebug(StringDecoder.decode("")
                + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.logDebug(StringDecoder.decode(""));
        final String activityName = activity.getClass().getSimpleName();
        DorteviaManager.getInstance().getAnalyticsClient().trackEvent(StringDecoder.decode(""), activityName, null);
        // logElapsed reads and removes this entry when the activity stops.
        activityStartTimes.put(activityName, System.currentTimeMillis());
        //Attach the activity to the DorteviaManager.
        DorteviaManager.getInstance().attachActivity(activity);

        //Refreshes the StatusManager
        StatusManager.getInstance().refresh((ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getRootView());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.logDebug(DorteviaStringDecoder.decode("")
                + activity.getClass().getSimpleName());
        // Cancels whichever promise the last pause created; when that pause came from another
        // activity, this keeps the current session going.
        pendingPromise.cancel();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.logDebug(StringDecoder.decode(""));
        //Build a sequence for Pausing.
        pendingPromise = new Promise<>();

        // Order inside the callback: the session is reset, the client is flushed, then its queue
        // is sent.
        pendingPromise.then(new PromiseCallback<Object>() {
            @Override
            public void execute() {
                DorteviaManager.getInstance().getAnalyticsClient()
                        .resetSession(StringCipher.decryptString(""));
                DorteviaManager.getInstance().getAnalyticsClient()
                        .flush();
                DorteviaManager.getInstance().getAnalyticsClient()
                        .getQueue().send();

                Logger.logDebug(StringCipher.decryptString(""));
                super.execute();
            }
        });

        // Dialogs are dismissed right away, not after the delay.
        DorteviaManager.getInstance().dismissDialogs();

        //Start the sequence after a delay; resuming an activity cancels it.
        pendingPromise.start(800);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.logDebug(StringDecoder.decode(""));
        final String activityName = activity.getClass().getSimpleName();
        DorteviaManager.getInstance().getAnalyticsClient().trackEvent(StringDecoder.decode(""), activityName, null);

        logElapsed(activityName);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.logDebug(DorteviaStringDecoder.decode("")
                + activity.getClass().getSimpleName());

        // Compares with the activity last attached in onActivityStarted; destroying any other
        // activity leaves the pending sequence alone.
        if (DorteviaManager.getInstance().getActivity().equals(activity)) {
            //The current activity is going away: cancel the pending pause sequence and reset the session now.
            pendingPromise.cancel();
            DorteviaManager.getInstance().getAnalyticsClient().resetSession(DorteviaStringDecoder.decode(""));
        }
    }

    private void logElapsed(String activityName) {
        if (activityStartTimes.containsKey(activityName)) {
            Long endTime = System.currentTimeMillis();
            // Example: a 125000 ms stay gives 2 minutes and 125 - 120 = 5 seconds for the log line
            // below.
            Long totalTime = endTime - activityStartTimes.get(activityName);
            activityStartTimes.remove(activityName);
            Logger.logDebug(StringCipher.decryptString("")
                    + String.format(StringCipher.decryptString(""),
                    TimeUnit.MILLISECONDS.toMinutes(totalTime),
                    TimeUnit.MILLISECONDS.toSeconds(totalTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTime))));
            //Track the total time spent in the activity.
            DorteviaManager.getInstance().getAnalyticsClient().trackEvent(StringCipher.decryptString("")
                    , totalTime, null);
        } else {
            // Reached when a stop has no recorded start, such as a second stop under the same
            // class name.
            Logger.logDebug(StringCipher.decryptString(""));
        }
    }
}
