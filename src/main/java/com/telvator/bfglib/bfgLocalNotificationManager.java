/*
 * Schedules local notifications for a wall-clock time and posts them when an alarm fires. Each
 * notification is stored as a map of attributes in bfgSettings, and an AlarmManager broadcast is
 * armed whose URI carries its id. When the broadcast arrives, processAlarmIntent matches the URI
 * to the stored map, rebuilds the tap intent from its string form, posts the notification through
 * bfgNotification and removes the entry. One instance is built by initializeWithContext and handed
 * out by sharedInstance after its gateway opens; the shared fields are filled only when the
 * constructor has a working context.
 */
package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

public class bfgLocalNotificationManager
{
    //- - - - - - - - - - - - - - - - - - - - Constants - - - - - - - - - - - - - - - - - - - - -
    protected static final String TAG = bfgLocalNotificationManager.class.getSimpleName();

    /**
     * Keys of each stored notification map. scheduleNotification writes seven of them and the
     * alarm path reads them back, so renaming a key strands entries already saved under the old
     * name.
     */
    private static final String NOTIFICATION_ATTRIBUTE_TITLE                        = "NOTIFICATION_ATTRIBUTE_TITLE";
    private static final String NOTIFICATION_ATTRIBUTE_CONTENT                      = "NOTIFICATION_ATTRIBUTE_CONTENT";
    private static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID             = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
    private static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS   = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
    private static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL                   = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";
    private static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING                = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
    private static final String NOTIFICATION_ATTRIBUTE_ID                           = "NOTIFICATION_ATTRIBUTE_ID";
    private static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION                 = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";

    //- - - - - - - - - - - - - - - - - - - - Member Variables - - - - - - - - - - - - - - - - - - - - -
    protected long mLocalNotificationSequenceId = -1;
    /**
     * Stored notification maps, one per scheduled id, loaded in the constructor from bfgSettings
     * under "local_notification_set". Stays null if no working context was available.
     */
    protected Vector<Hashtable<String, Object>> mLocalNotificationSet = null;
    protected String mApplicationPackageName = null;

    //- - - - - - - - - - - - - - - - - - - - Singleton Members - - - - - - - - - - - - - - - - - - - - -
    private static final Gateway sGateway = new Gateway(TAG);
    private static bfgLocalNotificationManager sSharedInstance;

    private bfgLocalNotificationManager (Context context)
    {
        /*-----   Accept or retrieve a working context   -----*/
        bfgManager.setWorkingContext(context);

        // If bfgManager still has no working context, the fields keep their defaults of -1 and
        // null.
        if(null == bfgManager.getWorkingContext())
        {
            bfgLog.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
        }
        else
        {
            mApplicationPackageName = bfgManager.getWorkingContext().getPackageName();

            bfgSettings.initializeWithContext(context);
            // -1 becomes the first auto-assigned id when no sequence value has been stored yet.
            mLocalNotificationSequenceId = bfgSettings.getLong("local_notification_sequence_id", -1);
            mLocalNotificationSet = bfgSettings.getDictionaryArray("local_notification_set", null);
            // On first run nothing is stored, so an empty set is created and registered under the
            // same settings key for later lookups.
            if (null == mLocalNotificationSet)
            {
                mLocalNotificationSet = new Vector<Hashtable<String, Object>>();
                bfgSettings.set("local_notification_set", mLocalNotificationSet);
            }
        }
    }

    //=====  Property Accessors  =====
    public static bfgLocalNotificationManager sharedInstance()
    {
        // Waits on sGateway, which initializeWithContext opens only after assigning
        // sSharedInstance.
        sGateway.waitUntilOpen();
        return (sSharedInstance);
    }

    public static boolean initializeWithContext(Context context)
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");

        // This unsynchronized check is a fast path; the repeat check under the class lock below
        // keeps two threads that both pass it from building two instances.
        if (null != sSharedInstance)
        {
            bfgLog.w(TAG, "STARTUP: Skipping bfgLocalNotificationManager initialization: Already initialized.");
            return(true);
        }
        else if (!bfgAssert.isNotNull(context,
                "Skipping bfgLocalNotificationManager initialization: Non-null context argument required."))
        {
            bfgLog.w(TAG, "STARTUP: initialize skipped - null context");
            return(false);
        }

        synchronized(bfgLocalNotificationManager.class)
        {
            if (null == sSharedInstance)
            {
                sSharedInstance = new bfgLocalNotificationManager(context);
                bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
                bfgLog.debug(TAG, "STARTUP: initialize completed");

                // The gateway is opened last, so waiting sharedInstance callers are released only
                // once the instance is assigned.
                sGateway.open();
            }
            else {
                bfgLog.w(TAG, "STARTUP: initialize completed - did not open gateway - already initialized");
            }
        }
        return(true);
    }

    //- - - - - - - - - - - - - - - - - - - - Support Methods - - - - - - - - - - - - - - - - - - - - -
    protected void submitNotificationInternal(String inTitle, String inContent,
                                              int inIconMediaId, int inNotificationId, Intent intentOpenedFromNotification, boolean inAutocancel)
    {
        Context context = bfgManager.getWorkingContext();
        PendingIntent wrappedPendingIntent = null;

        // A null intent leaves wrappedPendingIntent null, so the notification is posted with no
        // tap action.
        if(null != intentOpenedFromNotification)
        {
            // The extra lets the launched activity tell that it was opened from a local
            // notification.
            intentOpenedFromNotification.putExtra("openedFromLocal", true);
            // Request code 0 with FLAG_UPDATE_CURRENT means a later notification whose intent
            // matches under Intent.filterEquals reuses this PendingIntent and overwrites its
            // extras.
            wrappedPendingIntent = PendingIntent.getActivity(context,
                    0,
                    intentOpenedFromNotification,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        }

        bfgNotification.submitNotification(context,
                inNotificationId,
                inTitle,
                inContent,
                bfgViewUtil.getNotificationSmallIconId(context),
                inIconMediaId,
                null,
                null, null,
                wrappedPendingIntent, inAutocancel);
    }

    protected PendingIntent getPendingIntentFromId(long inId, int inPendingIntentFlags)
    {
        String scheme = "https";
        String idAsString = Long.toString(inId);
        Uri.Builder builder = new Uri.Builder();
        builder = builder.scheme(scheme).authority(mApplicationPackageName).appendPath(idAsString);
        Intent intent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
        intent.setData(builder.build());
        int requestCode = 0;
        // FLAG_UPDATE_CURRENT is always added to whatever mutability flag the caller passes.
        int flags = inPendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), requestCode, intent, flags);
    }

    protected void setNotificationAlarm(Hashtable<String, Object> inNotification)
    {
        if(null == inNotification)
        {
            bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
        }
        else
        {
            // Values are read through Number, so any boxed numeric type stored under these keys
            // works.
            Number notificationId = (Number)inNotification.get(NOTIFICATION_ATTRIBUTE_ID);
            long notificationIdPrimitive = notificationId.longValue();

            Number epochTimeInMilliseconds = (Number)inNotification.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS);
            long epochTimeInMillisecondsPrimitive = epochTimeInMilliseconds.longValue();

            PendingIntent pendingIntent = getPendingIntentFromId(notificationIdPrimitive, PendingIntent.FLAG_MUTABLE);
            AlarmManager alarmManager = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
            // RTC fires at the given wall-clock epoch time without waking the device. Setting
            // again with an equal PendingIntent replaces the earlier alarm for that id.
            alarmManager.set(AlarmManager.RTC, epochTimeInMillisecondsPrimitive, pendingIntent);
        }
    }

    /**
     * Re-arms the alarm of every stored notification from its saved id and time, skipping null
     * entries. It does not check whether a time has already passed.
     */
    protected void setAllNotificationAlarms()
    {
        if(null != mLocalNotificationSet)
        {
            for(Hashtable<String, Object> notification : mLocalNotificationSet)
            {
                if(null != notification)
                {
                    setNotificationAlarm(notification);
                }
            }
        }
    }

    /**
     * Linear scan that returns the first map whose id equals inId, or null when nothing matches or
     * the set is null. scheduleNotification cancels an existing id before adding it, so it does
     * not create duplicates.
     */
    protected Hashtable<String, Object> findNotification(long inId)
    {
        Hashtable<String, Object> returnValue = null;
        if(null == mLocalNotificationSet)
        {
            bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");
        }
        else
        {
            for(Hashtable<String, Object> notification : mLocalNotificationSet)
            {
                if(null != notification)
                {
                    Number notificationId = (Number)notification.get(NOTIFICATION_ATTRIBUTE_ID);
                    long notificationIdPrimitive = notificationId.longValue();

                    if(inId == notificationIdPrimitive)
                    {
                        returnValue = notification;
                        break;
                    }
                }
            }
        }

        return returnValue;
    }

    protected void processAlarmIntent(Intent inIntent)
    {
        Uri intentData = inIntent.getData();
        String dataAuthority = intentData.getAuthority();

        // Only URIs whose authority equals this app's package name, ignoring case, are handled;
        // this is the authority getPendingIntentFromId sets.
        if((null != mApplicationPackageName) && mApplicationPackageName.equalsIgnoreCase(dataAuthority))
        {
            String dataPath = intentData.getPath();
            // The first character of data path is '/' - ignore it.
            String idAsString = dataPath.substring(1);
            // For the path "/-3" this yields the string "-3" and the id -3.
            long id = Long.parseLong(idAsString);
            Hashtable<String, Object> notification = findNotification(id);
            if(null == notification)
            {
                bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");
            }
            else
            {
                String title = (String)notification.get(NOTIFICATION_ATTRIBUTE_TITLE);
                String content = (String)notification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
                int iconResourceId = (Integer)notification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID);
                String intentRepresentation = (String)notification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
                boolean autocancel = (Boolean)notification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL);

                // With no stored intent, a tap opens the app's launcher activity. An empty string
                // means none was given.
                Intent intentOpenedFromNotification = bfgManager.getWorkingContext().getPackageManager()
                        .getLaunchIntentForPackage(mApplicationPackageName);

                if(!intentRepresentation.equalsIgnoreCase(""))
                {
                    try
                    {
                        intentOpenedFromNotification = Intent.parseUri(intentRepresentation, 0);
                    }
                    catch(URISyntaxException e)
                    {
                        bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
                        // When parsing fails, the notification is still posted, but with no tap
                        // intent.
                        intentOpenedFromNotification = null;
                    }
                }

                // The id string is parsed again as an int for the system notification id;
                // cancelNotification reaches the same id through its (int) cast.
                submitNotificationInternal(title, content, iconResourceId, Integer.parseInt(idAsString),
                        intentOpenedFromNotification, autocancel);
                // Removing the entry after posting means a repeat broadcast for the same id finds
                // nothing and is only logged.
                mLocalNotificationSet.remove(notification);
            }
        }
        else
        {
            bfgLog.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
        }
    }

    //- - - - - - - - - - - - - - - - - - - - Event Handlers - - - - - - - - - - - - - - - - - - - - -
    public void cancelNotification(long inId)
    {
        // Built the same way as in setNotificationAlarm, so it matches the PendingIntent of any
        // armed alarm for this id.
        PendingIntent pendingIntent = getPendingIntentFromId(inId, PendingIntent.FLAG_MUTABLE);

        // Cancel any pending alarms.
        AlarmManager alarmManager = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Cancel any notifications that have already been displayed.
        Hashtable<String, Object> notification = findNotification(inId);
        // Dropping the stored map keeps setAllNotificationAlarms from re-arming it later.
        if (null != notification) {
            mLocalNotificationSet.remove(notification);
        }

        NotificationManager manager = (NotificationManager)bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs even when nothing was stored or shown for this id.
        manager.cancel((int)inId);
    }

    public long scheduleNotification(String title, String content, int iconResourceId,
                                     long id, Intent intentOpenedFromNotification, long epochTimeInMilliseconds, boolean autocancel)
    {
        // Cancelling first makes re-scheduling an id replace it: the old alarm, stored map and
        // shown notification go before the new entry is added.
        cancelNotification(id);
        String intentRepresentation = "";

        if(null != intentOpenedFromNotification)
        {
            // The map holds the intent as a string from toUri(0); processAlarmIntent turns it back
            // into an Intent with Intent.parseUri.
            intentRepresentation = intentOpenedFromNotification.toUri(0);
        }

        Hashtable<String, Object> notificationAttributes = new Hashtable<>();
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_ID, id);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_TITLE, title);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_CONTENT, content);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, iconResourceId);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, intentRepresentation);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, epochTimeInMilliseconds);
        notificationAttributes.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autocancel);

        // The map is added before the alarm is armed, so the entry exists by the time the
        // broadcast can arrive.
        mLocalNotificationSet.add(notificationAttributes);
        setNotificationAlarm(notificationAttributes);

        return id;
    }

    public long scheduleNotification(String title, String content, int iconResourceId,
                                     Intent intentOpenedFromNotification, long epochTimeInMilliseconds, boolean autocancel)
    {
        // Post-decrement hands out the current value and saves the next one. Starting at -1, the
        // first call uses id -1 and saves -2; the next uses -2 and saves -3.
        long newId = mLocalNotificationSequenceId--;
        bfgSettings.set("local_notification_sequence_id", mLocalNotificationSequenceId);
        return(scheduleNotification(title, content, iconResourceId, newId,
                intentOpenedFromNotification, epochTimeInMilliseconds, autocancel));
    }
}
