/*
 * Stand-in for the Leanplum SDK's activity tracking (not served here): no activity is in front
 * until a test's own call to setCurrentActivity says so.
 */
package com.leanplum;

import android.app.Activity;

public class LeanplumActivityHelper {
    private static Activity currentActivity;
    private static boolean activityPaused;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isActivityPaused() {
        return activityPaused;
    }

    public static void setCurrentActivity(Activity activity, boolean paused) {
        currentActivity = activity;
        activityPaused = paused;
    }
}
