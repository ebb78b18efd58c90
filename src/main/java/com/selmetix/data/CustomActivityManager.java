package com.selmetix.data;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity last resumed (set from DataApplication's lifecycle callbacks). Held
 * weakly so a finished activity is not kept alive.
 */
public class CustomActivityManager {
    private static final CustomActivityManager INSTANCE = new CustomActivityManager();

    private WeakReference<Activity> topActivity;

    private CustomActivityManager() {
    }

    public static CustomActivityManager getInstance() {
        return INSTANCE;
    }

    public void setTopActivity(Activity activity) {
        // A new reference on each call; the previous activity is no longer referenced from here.
        topActivity = new WeakReference<>(activity);
    }

    public Activity getTopActivity() {
        // Null before the first setTopActivity and once the remembered activity is collected;
        // callers handle both.
        return topActivity == null ? null : topActivity.get();
    }
}
