package com.calsavex.android.guoxue.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The application context and the resumed activity. Every activity is tracked through
 * ActivityLifecycleCallbacks, including those that do not extend the library's AbsActivity.
 */
public class AppUtils {
    private static Application sApp;
    private static WeakReference<Activity> sTopActivity;

    /**
     * Called once from MyApplication.onCreate.
     */
    public static void init(Application app) {
        sApp = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override public void onActivityStarted(Activity activity) {}

            @Override public void onActivityResumed(Activity activity) {
                sTopActivity = new WeakReference<>(activity);
            }

            @Override public void onActivityPaused(Activity activity) {
                clearTop(activity);
            }

            @Override public void onActivityStopped(Activity activity) {}

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override public void onActivityDestroyed(Activity activity) {
                clearTop(activity);
            }
        });
    }

    private static void clearTop(Activity activity) {
        if (sTopActivity != null && sTopActivity.get() == activity) {
            sTopActivity = null;
        }
    }

    public static Application getApp() {
        return sApp;
    }

    /**
     * The activity that is resumed now, or null between a pause and the next resume.
     */
    public static Activity getTopActivity() {
        return sTopActivity == null ? null : sTopActivity.get();
    }
}
