package com.telvator.bfglib.bfgutils;

import android.content.Context;

public class bfgViewUtils
{
    public static class bfgViewUtil
    {
        /**
         * The "ic_notification_small" drawable when the app has one, otherwise the app icon.
         */
        public static int getNotificationSmallIconId(Context context)
        {
            int id = context.getResources().getIdentifier("ic_notification_small", "drawable", context.getPackageName());
            return (0 != id) ? id : context.getApplicationInfo().icon;
        }
    }
}
