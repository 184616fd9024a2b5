package com.telvator.bfglib.bfgutils;

import android.os.Handler;
import android.os.Looper;

public class bfgUtils
{
    /**
     * Runs the runnable now when called on the UI thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
