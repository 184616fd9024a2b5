/*
 * Exercises bfgLocalNotificationManager under Robolectric, checking what fires, what is shown and
 * what stays stored. Each test clears static state, launches the app and schedules through the
 * shared manager, then drives the shadow AlarmManager and NotificationManager. An alarm is fired
 * by sending its PendingIntent and idling the main looper, and that has to happen before the shown
 * notification is read. restartAfterPause tears the activity down and relaunches it on cleared
 * statics, so a test can see what survives a restart.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.telvator.evermerge.FreshProcess;
import com.telvator.evermerge.StartTest;
import com.telvator.evermerge.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow wraps the application's own AlarmManager, so alarms set by the app and alarms
     * cancelled by the tests are in the same list.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<UnityPlayerActivity> app;
    private bfgLocalNotificationManager manager;

    @Before
    public void startApp() throws Exception {
        FreshProcess.start();
        app = StartTest.launch();
        manager = bfgLocalNotificationManager.sharedInstance();
    }

    private Intent gameIntent() {
        return new Intent(context, UnityPlayerActivity.class).putExtra("reward", "gems");
    }

    /**
     * The activity is taken to destroy before FreshProcess clears the statics, and the manager is
     * fetched again so the test talks to the instance the relaunched app uses.
     */
    private void restartAfterPause() throws Exception {
        app.pause().stop().destroy();
        FreshProcess.start();
        app = StartTest.launch();
        manager = bfgLocalNotificationManager.sharedInstance();
    }

    @Test
    public void scheduledNotificationFiresShowsAndLeavesTheList() throws Exception {
        // Without an explicit id, ids are handed out counting down from -1, so the first call
        // returns -1 and the second -2; 5000 and 9000 are the trigger times the shadow reports.
        assertEquals(-1, manager.scheduleNotification("Gems", "Your gems are ready", 0, gameIntent(), 5_000L, true));
        assertEquals(-2, manager.scheduleNotification("Energy", "Energy is full", 0, null, 9_000L, false));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // peekNextScheduledAlarm gives the earliest trigger, the 5000 ms alarm for -1, not the one
        // set last.
        assertEquals(5_000L, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Sending the PendingIntent delivers the alarm broadcast, and idling the main looper lets
        // the receiver run and post the notification before it is read.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is posted under the id the schedule call returned.
        Notification notification = shadowOf(notificationManager).getNotification(-1);
        assertEquals("Gems", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gems are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent keeps the game intent's extras and adds the openedFromLocal flag.
        assertTrue(tap.getBooleanExtra("openedFromLocal", false));
        assertEquals("gems", tap.getStringExtra("reward"));
        // A fired entry leaves the stored list, while the unfired one for -2 is still there.
        assertNull(manager.findNotification(-1));
        assertNotNull(manager.findNotification(-2));

        // Index 1 of the list taken earlier is the 9000 ms alarm for -2, which was scheduled with
        // a null intent.
        scheduled.get(1).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        tap = shadowOf(shadowOf(notificationManager).getNotification(-2).contentIntent).getSavedIntent();
        // With no game intent given, tapping still opens UnityPlayerActivity.
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());

        // After the restart the fired -1 stays gone, and the next automatic id continues at -3
        // rather than starting again at -1.
        restartAfterPause();
        assertNull(manager.findNotification(-1));
        assertEquals(-3, manager.scheduleNotification("Again", "Later", 0, null, 12_000L, true));
    }

    @Test
    public void schedulingAnExistingIdReplacesItAndCancelRemovesAlarmAndEntry() {
        manager.scheduleNotification("First", "One", 0, null, 5_000L, true);
        // This overload takes an explicit id, 7, before the intent; the same id is scheduled
        // twice.
        manager.scheduleNotification("Boss", "Old", 0, 7, null, 6_000L, true);
        manager.scheduleNotification("Boss", "New", 0, 7, null, 8_000L, true);
        // Entries stay unique per id: -1 and 7 make two, and the second alarm for 7 replaces the
        // first, so two alarms remain.
        assertEquals(2, manager.mLocalNotificationSet.size());
        assertEquals("New", manager.findNotification(7).get("NOTIFICATION_ATTRIBUTE_CONTENT"));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Cancelling removes both the stored entry and its alarm, leaving only the alarm for -1.
        manager.cancelNotification(7);
        assertNull(manager.findNotification(7));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmOfAnotherAppIsIgnored() {
        manager.scheduleNotification("Gems", "Ready", 0, null, 5_000L, true);
        // The data names another host even though its path holds the existing id -1;
        // processAlarmIntent must show nothing and keep the entry.
        manager.processAlarmIntent(new Intent().setData(Uri.parse("https://other.app/-1")));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertNotNull(manager.findNotification(-1));
    }

    @Test
    public void rebootSetsTheStoredAlarmsAgain() throws Exception {
        manager.scheduleNotification("Gems", "Ready", 0, null, 5_000L, true);
        manager.scheduleNotification("Energy", "Full", 0, null, 9_000L, true);
        restartAfterPause();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every alarm by its PendingIntent stands for what a reboot clears, while the
        // stored entries stay.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The boot-completed broadcast to NotificationAlarmBroadcastReceiver must set both alarms
        // again from storage.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, NotificationAlarmBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The later trigger, 9000 ms, comes back unchanged.
        assertEquals(9_000L, alarms.getScheduledAlarms().get(1).triggerAtTime);
    }
}
