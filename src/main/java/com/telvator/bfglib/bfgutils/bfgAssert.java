package com.telvator.bfglib.bfgutils;

public class bfgAssert
{
    private static final String TAG = bfgAssert.class.getSimpleName();

    /**
     * Logs the message when the object is null; returns whether it is not null.
     */
    public static boolean isNotNull(Object object, String message)
    {
        if (null == object)
        {
            bfgLog.e(TAG, message);
            return false;
        }
        return true;
    }
}
