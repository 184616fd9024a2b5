package com.telvator.crashlytics_wrapper;

import android.os.Looper;

public class CrashlyticsWrapper {
    private static final String TAG = "com.telvator.crashlytics_wrapper.CrashlyticsWrapper";

    public void ForceCrash() throws Exception {
        // Try way of crashing gracefully
        Exception e = new Exception("This is a test crash, ignore");
        final Thread thread = Looper.getMainLooper().getThread();
        // Passes the test exception straight to the main thread's handler; the throw below runs if
        // that handler returns.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, e);

        // Failsafe for actually crashing no matter what
        throw new RuntimeException("Test Crash");
    }
}
