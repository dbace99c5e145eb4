/*
 * Process-wide singleton that keeps the last FragmentActivity given to setActivity, replacing any
 * earlier one; passing null clears it.
 */
package com.dortevia.sdk.managers;

import android.support.v4.app.FragmentActivity;

/** Holds the current activity where it is a support FragmentActivity. */
public class FragmentActivityTracker {
    private static final FragmentActivityTracker INSTANCE = new FragmentActivityTracker();

    public static FragmentActivityTracker getInstance() {
        return INSTANCE;
    }

    private FragmentActivity activity;

    private FragmentActivityTracker() {}

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }
}
