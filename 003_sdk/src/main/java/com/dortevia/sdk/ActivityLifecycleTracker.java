/*
 * Reports each activity's lifecycle to the ExperimentManager analytics and keeps the manager's
 * current activity and the banner overlay in step with whichever activity has started. A start
 * sends a view and records the start time, and the matching stop sends another view and the
 * elapsed time. A pause schedules a delayed task that sends an event and flushes analytics, and a
 * resume before it fires cancels it. Destroying the manager's current activity cancels that task
 * and sends an event at once.
 */
package com.dortevia.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dortevia.sdk.managers.BannerOverlay;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.utils.DorteviaLogger;
import com.dortevia.sdk.utils.promises.Promise;
import com.dortevia.sdk.utils.promises.PromiseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Replaced with a fresh promise on every pause, so a cancel from resume or destroy reaches
     * only the most recently scheduled task.
     */
    private Promise<Object> delayedTask = new Promise<Object>();

    // Ensures that we also log how long a user spent on a screen
    private Map<String, Long> activityStartTimes = new HashMap<String, Long>();

    /**
     * Registers a new tracker only from API 14 up and only when the application context is an
     * Application; otherwise it does nothing, and setSkipInit is not called either.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void register(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && context.getApplicationContext() instanceof Application) {
            final Application application = (Application) context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            ExperimentManager.getInstance().setSkipInit(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        DorteviaLogger.debug(StringCipher.decryptString("") + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DorteviaLogger.debug(StringCipher.decryptString("") + activity.getClass().getSimpleName());

        // Only the activity that ExperimentManager currently holds, set in onActivityStarted,
        // cancels the pending pause task and sends its event straight away.
        if (ExperimentManager.getInstance().getActivity().equals(activity)) {
            delayedTask.cancel();
            ExperimentManager.getInstance().getAnalytics().sendEvent(StringCipher.decryptString(""));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DorteviaLogger.debug(StringCipher.decryptString(""));

        delayedTask = new Promise<Object>();
        // The callback runs only if no resume cancels this promise before the scheduled delay
        // ends; it sends an event and then flushes both the analytics and its queue.
        delayedTask.then(new PromiseCallback<Object>() {
            @Override
            public void run() {
                ExperimentManager.getInstance().getAnalytics().sendEvent(StringCipher.decryptString(""));
                ExperimentManager.getInstance().getAnalytics().flush();
                ExperimentManager.getInstance().getAnalytics().getQueue().flush();
                DorteviaLogger.debug(StringCipher.decryptString(""));
                super.run();
            }
        });

        ExperimentManager.getInstance().dismissDialogs();
        // Delay so that a following Activity being resumed can cancel the task
        delayedTask.schedule(800);
    }

    @Override
    public void onActivityResumed(Activity activity) {

        DorteviaLogger.debug(StringCipher.decryptString("") + activity.getClass().getSimpleName());
        // A pause followed quickly by a resume, as when one activity replaces another, ends here
        // without the pause task running.
        delayedTask.cancel();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        DorteviaLogger.debug(StringCipher.decryptString(""));

        // They are in the foreground now, log start view and keep track of the time
        String activityName = activity.getClass().getSimpleName();
        ExperimentManager.getInstance().getAnalytics().sendView(StringCipher.decryptString(""), activityName, null);
        // Keyed by simple class name, so two instances of one class share an entry and a later
        // start overwrites the earlier time.
        activityStartTimes.put(activityName, System.currentTimeMillis());

        ExperimentManager.getInstance().updateActivity(activity);

        // Attaches the banner to the root of the window's view tree rather than to the content
        // view itself.
        BannerOverlay.getInstance().attachTo((ViewGroup)activity.findViewById(android.R.id.content).getRootView());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        DorteviaLogger.debug(StringCipher.decryptString(""));
        String activityName = activity.getClass().getSimpleName();
        ExperimentManager.getInstance().getAnalytics().sendView(StringCipher.decryptString(""), activityName, null);
        logDuration(activityName);
    }

    private void logDuration(String activityName) {
        // Removing the entry sends a second stop without a new start to the else branch instead of
        // logging a duration again. For 125000 ms the log gets 2 minutes and 125 - 120 = 5
        // seconds, while sendTiming receives the full 125000.
        if (activityStartTimes.containsKey(activityName)) {
            Long timeSpentOnView = System.currentTimeMillis() - activityStartTimes.get(activityName);
            activityStartTimes.remove(activityName);

            DorteviaLogger.debug(StringCipher.decryptString("") +
                    String.format(StringCipher.decryptString(""),
                            TimeUnit.MILLISECONDS.toMinutes(timeSpentOnView),
                            TimeUnit.MILLISECONDS.toSeconds(timeSpentOnView) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeSpentOnView))));

            ExperimentManager.getInstance().getAnalytics().sendTiming(StringCipher.decryptString(""),
                    timeSpentOnView,
                    null);
        } else {
            DorteviaLogger.debug(StringCipher.decryptString(""));
        }
    }

}
