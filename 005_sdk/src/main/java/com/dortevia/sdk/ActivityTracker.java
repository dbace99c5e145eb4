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

@TargetApi(14)
public class ActivityTracker implements android.app.Application.ActivityLifecycleCallbacks {


    private Promise<Object> pauseTimer = new Promise<Object>();

    private Map<String, Long> activityStartTimes = new HashMap<String, Long>();

    @TargetApi(14)
    public static void register(Context context) {
        if (Build.VERSION.SDK_INT >= 14) {
            if (context.getApplicationContext() instanceof android.app.Application) {
                android.app.Application ctx = (android.app.Application) context.getApplicationContext();
                ctx.registerActivityLifecycleCallbacks(new ActivityTracker());
                ExperimentManager.getInstance().setStarted(true);
            }
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.debug(c$b.蛾("") + activity.getClass().getSimpleName());
    }

    public void onActivityDestroyed(Activity activity) {
        Logger.debug(b$c$0.嫱("") + activity.getClass().getSimpleName());

        if (ExperimentManager.getInstance().getActivity().equals(activity)) {
            pauseTimer.cancel();

            ExperimentManager.getInstance().getAnalytics().trackName(b$c$0.嫱(""));
        }
    }

    public void onActivityPaused(Activity activity) {
        Logger.debug(c$b$1.罂(""));
        pauseTimer = new Promise<Object>();

        //runs after 800 ms unless a resumed activity cancels it first
        pauseTimer.then(new PromiseCallback<Object>() {
            @Override
            public void onComplete() {
                ExperimentManager.getInstance().getAnalytics().trackName(b$c$0.嫱(""));
                ExperimentManager.getInstance().getAnalytics().flush();
                ExperimentManager.getInstance().getAnalytics().getStore().sendData();
                Logger.debug(b$c$0.嫱(""));
                super.onComplete();
            }
        });
        ExperimentManager.getInstance().dismissDialogs();
        pauseTimer.timeout(800);
    }

    public void onActivityResumed(Activity activity) {
        Logger.debug(b$c$0.嫱("") + activity.getClass().getSimpleName());
        pauseTimer.cancel();
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    public void onActivityStarted(Activity activity) {
        Logger.debug(c$b$1.罂(""));
        String aClass = activity.getClass().getSimpleName();

        ExperimentManager.getInstance().getAnalytics().trackTimestampedEvent(c$b$1.罂(""), aClass, null);
        activityStartTimes.put(aClass, System.currentTimeMillis());
        ExperimentManager.getInstance().attachActivity(activity);

        ViewWatcher.getInstance().attachRootView((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getRootView());
    }

    public void onActivityStopped(Activity activity) {
        Logger.debug(c$b.蛾(""));
        String aClass = activity.getClass().getSimpleName();
        ExperimentManager.getInstance().getAnalytics().trackTimestampedEvent(c$b.蛾(""), aClass, null);
        logActivityDuration(aClass);
    }

    private void logActivityDuration(String activityClassName) {
        if (activityStartTimes.containsKey(activityClassName)) {
            Long milSecActiveFor = System.currentTimeMillis() - activityStartTimes.get(activityClassName);
            activityStartTimes.remove(activityClassName);
            Logger.debug(c$b.蛾("") + String.format(c$b.蛾(""),
                            TimeUnit.MILLISECONDS.toMinutes(milSecActiveFor),
                            TimeUnit.MILLISECONDS.toSeconds(milSecActiveFor) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milSecActiveFor))));
            ExperimentManager.getInstance().getAnalytics().trackTimestampedEvent(c$b.蛾(""), milSecActiveFor, null);
        } else {
            Logger.debug(c$b.蛾(""));
        }
    }
}
