/*
 * Reports whether the app may schedule exact alarms, querying AlarmManager on Android 12 and later
 * and assuming permission on older versions.
 */
package com.telvator.evermerge;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.bfgManager;

public class LocalNotificationHelper {
    public static boolean areExactNotificationsAllowed() {
        boolean result = false;

        try {
            Context context = bfgManager.getParentViewController().getBaseContext();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                result = alarmManager.canScheduleExactAlarms();
            }
            else {
                result = true;
            }
        }
        catch(Exception ex) {
            Log.w("LocalNotificationHelper", "Error querying AlarmManager Exact permissions: " + ex.getMessage());
        }

        // Stays false if fetching the context or AlarmManager throws, so errors read as not
        // allowed.
        return result;
    }
}
