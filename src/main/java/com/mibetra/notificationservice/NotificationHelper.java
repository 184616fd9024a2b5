/*
 * Builds and posts a notification from a NotificationSettings object. showNotification checks the
 * settings and, on Android O and later, picks a channel id. It then fills a NotificationCompat
 * builder with title, text, small icon, tap intent and group. When no image or large-icon URL is
 * set, it posts at once with the app icon as the large icon; otherwise it hands the builder to
 * LoadImageTask, which posts after downloading. The notification id is read as an int from the
 * bundle's notification_id entry. configIntent is a separate utility that marks an activity intent
 * as opened from a push.
 */
package com.mibetra.notificationservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mibetra.notificationservice.Constants.NotificationKeys;

import java.util.List;

public class NotificationHelper {

  private static final String TAG = "bfgNotificationHelper";

  /**
   * Shows a notification defined with the help of the NotificationSettings object.
   * Images, if any, are loaded in the background before the notification is shown.
   */
  public static void showNotification(NotificationSettings settings) {
    Log.i(NotificationHelper.TAG,
        "Preparing PushNotification = " + (settings != null ? settings.content : null));

    // Only the context and the bundle are required; title, content, URLs, intent and channel name
    // may be null.
    if (settings == null || settings.context == null
        || settings.bundle == null) {
      Log.e(NotificationHelper.TAG, "Missing correct settings. Aborting");
      return;
    }

    NotificationManagerCompat manager = NotificationManagerCompat.from(settings.context);

    NotificationCompat.Builder builder;

    if (manager == null) {
      Log.e(NotificationHelper.TAG, "Missing notificationManager");
      return;
    } else {
      Log.i(NotificationHelper.TAG, "--- Creating builder...");
      // Before Android O the builder takes no channel; from O on, the channel id is resolved
      // first.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        builder = new NotificationCompat.Builder(settings.context);
      } else {
        String notificationCategoryId = findNotificationChannel(settings);
        Log.i(NotificationHelper.TAG, "Construct: channelName= " + settings.channelName);
        Log.i(NotificationHelper.TAG, "Construct: notificationCategoryId= " + notificationCategoryId);
        builder = new NotificationCompat.Builder(settings.context, notificationCategoryId);
      }
    }

    Log.i(NotificationHelper.TAG, "--- Setting up builder...");
    builder.setContentTitle(settings.title)
        .setContentText(settings.content)
        .setSmallIcon(NotificationHelper.getSmallIconId(settings.context))
        .setContentIntent(settings.pendingIntent)
        .setGroup("BFpush")
        .setStyle(new NotificationCompat.BigTextStyle().bigText(settings.content))
        .setAutoCancel(true);

    // The notification is posted here only when both URLs are empty. One URL alone sends it
    // through LoadImageTask, which accepts the other being empty.
    if (TextUtils.isEmpty(settings.imageUrl) && TextUtils.isEmpty(settings.largeIconUrl)) {
      Log.i(NotificationHelper.TAG, "Preparing notification");
      //ingen bild ska sändas omgående
      builder.setLargeIcon(NotificationHelper.getLargeIcon(settings));
      try {
        // getInt returns 0 when the bundle holds no int under notification_id, so such
        // notifications share id 0.
        manager.notify(settings.bundle.getInt(NotificationKeys.NOTIFICATION_ID),builder.build());
        Log.i(NotificationHelper.TAG, "Notification sent");
      } catch (Exception ex) {
        Log.e(NotificationHelper.TAG,
            "Exception while trying to send notification. Ignored.", ex);
      }
    } else {
      Log.i(NotificationHelper.TAG, "Creating task for loading BigPicture");
      // The argument order matters: LoadImageTask reads the first URL as the large icon and the
      // second as the big picture.
      new LoadImageTask(manager, builder, settings.bundle.getInt(NotificationKeys.NOTIFICATION_ID)).execute(
          settings.largeIconUrl, settings.imageUrl);
    }
  }

  /**
   * Changes the caller's intent in place. With SINGLE_TOP and CLEAR_TOP, an existing instance of
   * the target activity receives the intent instead of a new one being stacked.
   */
  public static void configIntent(Intent intent) {
    intent.putExtra("opened_from_push", true);
    intent.putExtra("openedFromLocal", false);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /**
   * Prefers a drawable named ic_notification_small on Lollipop and later. getIdentifier returns 0
   * when it is absent, so the app icon is used instead. Any throwable leaves the id as found so
   * far, which may be 0.
   */
  private static int getSmallIconId(Context context) {
    //Tries to take the small icon
    int id = 0;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        id = context.getResources()
            .getIdentifier("ic_notification_small", "drawable", context.getPackageName());
      }
      if (id == 0) {
        //If it has not been found, return the icon of the application
        id = context.getApplicationInfo().icon;
      }
    } catch (Throwable ignore) {
    }
    return id;
  }

  /**
   * Returns the application icon as a bitmap, used as the notification's large icon
   */
  public static Bitmap getLargeIcon(NotificationSettings settings) {
    // Requires non-null settings and context; showNotification calls it only after its own checks.
    int largeIconResourceId = settings.context.getApplicationContext()
        .getApplicationInfo().icon;
    Bitmap icon = BitmapFactory.decodeResource(settings.context.getResources(),
        largeIconResourceId);
    Log.w(NotificationHelper.TAG, "LargeIcon = " + icon);
    return icon;
  }

  /**
   * Returns the id of the first existing channel whose id matches channelName ignoring case,
   * keeping the channel's own casing; channelName "news" with a channel "News" gives "News". No
   * match, an empty name or a pre-O device gives "id_important", and an exception while listing
   * channels gives "miscellaneous".
   */
  private static String findNotificationChannel(NotificationSettings settings) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !TextUtils.isEmpty(settings.channelName)) {
      try {
        NotificationManager notificationManager =
            (NotificationManager) settings.context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> notificationChannels =
            notificationManager.getNotificationChannels();
        for (NotificationChannel ch : notificationChannels) {
          Log.i(NotificationHelper.TAG, "Channel : " + ch.getId());
          if (ch.getId().equalsIgnoreCase(settings.channelName)) {
            return ch.getId();
          }
        }
      } catch (Exception ex) {
        Log.e(NotificationHelper.TAG, ex.toString());
        return "miscellaneous";
      }
    }
    return "id_important";
  }

  /**
   * Returns 0 when the drawable is missing or the lookup throws.
   */
  private static int fetchCustomNotificationBackgroundId(Context context) {
    int customNotificationBackgroundId = 0;
    try {
      customNotificationBackgroundId = context.getResources().getIdentifier(
          "custom_notification_background", "drawable", context.getPackageName());
    } catch (Exception ex) {
      Log.e(NotificationHelper.TAG,
          "Exception occurred while attempting to fetch custom notification "
              + "background: " + ex.getLocalizedMessage());
    }
    return customNotificationBackgroundId;
  }
}
