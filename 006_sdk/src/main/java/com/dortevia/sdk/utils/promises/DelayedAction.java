package com.dortevia.sdk.utils.promises;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks that run once, on resolve, or on the main looper after a scheduled delay unless the
 * action is cancelled first. reject drops them unrun.
 */
public class DelayedAction<T> {
    private final List<PromiseCallback<T>> callbacks = new ArrayList<PromiseCallback<T>>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable resolver = new Runnable() {
        @Override
        public void run() {
            resolve();
        }
    };

    public void addCallback(PromiseCallback<T> callback) {
        callbacks.add(callback);
    }

    public void schedule(long ms) {
        handler.postDelayed(resolver, ms);
    }

    public void cancel() {
        handler.removeCallbacks(resolver);
    }

    public void resolve() {
        List<PromiseCallback<T>> toRun = new ArrayList<PromiseCallback<T>>(callbacks);
        callbacks.clear();
        for (PromiseCallback<T> callback : toRun) {
            callback.onComplete();
        }
    }

    public void reject() {
        callbacks.clear();
    }
}
