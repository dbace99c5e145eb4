/*
 * Listens to lifecycle events for every activity in the application. It logs each transition and
 * records start, stop and time-on-screen events through the ExperimentManager's analytics. Start
 * and stop are paired by the activity's simple name through a shared map of start times. Pause and
 * resume share one pending Promise, so a resume that quickly follows a pause cancels the deferred
 * flush. Callbacks only arrive once register has attached an instance to the Application.
 */
package com.dortevia.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.managers.ViewWatcher;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.promises.Promise;
import com.dortevia.sdk.utils.promises.PromiseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityTracker implements android.app.Application.ActivityLifecycleCallbacks {


    /**
     * Deferred work from the latest pause. It is replaced on each pause and cancelled by a resume
     * or by destruction of the manager's current activity.
     */
    private Promise<Object> pauseTimer = new Promise<Object>();

    /**
     * Start time in epoch milliseconds, keyed by activity simple name. Two live instances of the
     * same class share one entry, so the later start overwrites the earlier one.
     */
    private Map<String, Long> activityStartTimes = new HashMap<String, Long>();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void register(Context context) {
        // Lifecycle callbacks need API 14. On older devices nothing is registered and the manager
        // is not marked started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only an Application can register lifecycle callbacks, so any other kind of
            // application context is silently ignored.
            if (context.getApplicationContext() instanceof android.app.Application) {
                android.app.Application application = (android.app.Application) context.getApplicationContext();
                application.registerActivityLifecycleCallbacks(new ActivityTracker());
                ExperimentManager.getInstance().setStarted(true);
            }
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.debug(StringCipher.decrypt("") + activity.getClass().getSimpleName());
    }

    public void onActivityDestroyed(Activity activity) {
        Logger.debug(StringCipher.decrypt("") + activity.getClass().getSimpleName());

        // Only the activity the manager currently holds, attached in onActivityStarted, triggers
        // the cancel and the tracked event. Other destroyed activities are only logged.
        if (ExperimentManager.getInstance().getActivity().equals(activity)) {
            pauseTimer.cancel();

            ExperimentManager.getInstance().getAnalytics().trackName(StringCipher.decrypt(""));
        }
    }

    public void onActivityPaused(Activity activity) {
        Logger.debug(StringCipher.decrypt(""));
        // A fresh promise is made for each pause, so a later resume cancels this pause's work
        // rather than an older, already finished one.
        pauseTimer = new Promise<Object>();

        //runs after 800 ms unless a resumed activity cancels it first
        pauseTimer.then(new PromiseCallback<Object>() {
            @Override
            public void onComplete() {
                ExperimentManager.getInstance().getAnalytics().trackName(StringCipher.decrypt(""));
                ExperimentManager.getInstance().getAnalytics().flush();
                ExperimentManager.getInstance().getAnalytics().getStore().sendData();
                Logger.debug(StringCipher.decrypt(""));
                super.onComplete();
            }
        });
        // Dialogs are dismissed at once, before the delay starts, whether or not a resume follows.
        ExperimentManager.getInstance().dismissDialogs();
        pauseTimer.timeout(800);
    }

    public void onActivityResumed(Activity activity) {
        Logger.debug(StringCipher.decrypt("") + activity.getClass().getSimpleName());
        // A resume that arrives within the 800 ms window stops the pause's flush, for example when
        // the app moves between its own activities.
        pauseTimer.cancel();
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    public void onActivityStarted(Activity activity) {
        Logger.debug(StringCipher.decrypt(""));
        String activityName = activity.getClass().getSimpleName();

        ExperimentManager.getInstance().getAnalytics().trackTimestampedEvent(StringCipher.decrypt(""), activityName, null);
        // Keyed by simple name so onActivityStopped can find it. The attached activity becomes the
        // manager's current one, which onActivityDestroyed compares against.
        activityStartTimes.put(activityName, System.currentTimeMillis());
        ExperimentManager.getInstance().attachActivity(activity);

        // Passes the window's top-level view to the ViewWatcher. It is reached by walking up from
        // the content frame to its root.
        ViewWatcher.getInstance().attachRootView((ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    public void onActivityStopped(Activity activity) {
        Logger.debug(StringCipher.decrypt(""));
        String activityName = activity.getClass().getSimpleName();
        ExperimentManager.getInstance().getAnalytics().trackTimestampedEvent(StringCipher.decrypt(""), activityName, null);
        logActivityDuration(activityName);
    }

    private void logActivityDuration(String activityClassName) {
        if (activityStartTimes.containsKey(activityClassName)) {
            // Example: started at 1,000 and stopped at 126,500 gives 125,500 ms. That is logged as
            // 2 minutes and 5 seconds, since 125 total seconds minus 120 leaves 5.
            Long milSecActiveFor = System.currentTimeMillis() - activityStartTimes.get(activityClassName);
            // Because the entry is removed, a second stop without a new start falls into the else
            // branch.
            activityStartTimes.remove(activityClassName);
            Logger.debug(StringCipher.decrypt("") + String.format(StringCipher.decrypt(""),
                            TimeUnit.MILLISECONDS.toMinutes(milSecActiveFor),
                            TimeUnit.MILLISECONDS.toSeconds(milSecActiveFor) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milSecActiveFor))));
            // The raw millisecond count is what gets tracked, not the formatted minutes and
            // seconds.
            ExperimentManager.getInstance().getAnalytics().trackTimestampedEvent(StringCipher.decrypt(""), milSecActiveFor, null);
        } else {
            Logger.debug(StringCipher.decrypt(""));
        }
    }
}
