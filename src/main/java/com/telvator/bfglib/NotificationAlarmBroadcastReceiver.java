package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local notification alarms, and the boot, after which the stored alarms are set
 * again since alarms do not survive a reboot.
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        bfgLocalNotificationManager.initializeWithContext(context);
        bfgLocalNotificationManager manager = bfgLocalNotificationManager.sharedInstance();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            manager.setAllNotificationAlarms();
        }
        else
        {
            manager.processAlarmIntent(intent);
            // The shown notification left the stored list in place.
            bfgSettings.write();
        }
    }
}
