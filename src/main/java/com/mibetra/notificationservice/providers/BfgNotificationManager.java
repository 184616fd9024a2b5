/*
 * Turns a push payload bundle into a shown notification. handleBfgNotification fills a
 * NotificationSettings with the title, channel, text, icon and image read from the bundle, adds a
 * tap intent, and passes the settings to NotificationHelper.showNotification. An empty title falls
 * back to the app label and an empty channel falls back to a default channel id. The other fields
 * pass through as read and may be null.
 */
package com.mibetra.notificationservice.providers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mibetra.notificationservice.Constants.Defaults;
import com.mibetra.notificationservice.Constants.NotificationKeys;
import com.mibetra.notificationservice.Constants.TackleboxKeys;
import com.mibetra.notificationservice.NotificationHelper;
import com.mibetra.notificationservice.NotificationSettings;

public class BfgNotificationManager {
    private static final String TAG = "bfgNotificationBFG";

    public static void handleBfgNotification(Bundle bundle, Context context) {
        Log.i(TAG, "--- Handle BFG Notification");

        NotificationSettings settings = new NotificationSettings(context, bundle);
        settings.title = getTitle(bundle, context);
        settings.channelName = getChannelName(bundle);
        settings.content = getContent(bundle);
        settings.largeIconUrl = getLargeIcon(bundle);
        settings.imageUrl = getImage(bundle);
        // getPendingIntent returns null on any failure, and the settings then carry no tap intent.
        settings.pendingIntent = getPendingIntent(bundle, context);

        NotificationHelper.showNotification(settings);
    }

    private static String getMessageId(Bundle bundle) {
        return bundle.getString(NotificationKeys.NOTIFICATION_ID);
    }

    private static String getTitle(Bundle bundle, Context context) {
        String title = bundle.getString(TackleboxKeys.MESSAGE_TITLE);
        // TextUtils.isEmpty treats both null and "" as empty, so a bundle without a title key
        // shows the app's label.
        return TextUtils.isEmpty(title) ? context.getString(context.getApplicationInfo().labelRes) : title;
    }

    private static String getContent(Bundle bundle) {
        return bundle.getString(TackleboxKeys.MESSAGE_TEXT);
    }

    private static String getLargeIcon(Bundle bundle) {
        return bundle.getString(TackleboxKeys.MESSAGE_LARGE_ICON);
    }

    private static String getImage(Bundle bundle) {
        return bundle.getString(TackleboxKeys.MESSAGE_IMAGE_URL);
    }

    private static String getChannelName(Bundle bundle) {
        String channelName = bundle.getString(TackleboxKeys.MESSAGE_CHANNEL);
        // A missing or empty channel key yields Defaults.MESSAGE_CHANNEL_ID.
        return TextUtils.isEmpty(channelName) ? Defaults.MESSAGE_CHANNEL_ID : channelName;
    }

    private static PendingIntent getPendingIntent(Bundle bundle, Context context) {
        try {
            String packageName = context.getPackageName();
            // getLaunchIntentForPackage returns null when the package has no launch activity; the
            // next calls then throw, and the catch below turns that into a null result.
            Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            NotificationHelper.configIntent(packageIntent);

            packageIntent.addCategory("lpAction");
            // Intent.filterEquals compares categories but not extras, so the added category, not
            // the copied payload, sets this intent apart from a plain launch intent when
            // PendingIntents are matched.
            packageIntent.putExtras(bundle);

            // A missing "notification_id" int reads as 0, so such pushes share request code 0.
            // FLAG_ONE_SHOT lets the intent fire only once. A push with the same id replaces the
            // earlier one, and FLAG_UPDATE_CURRENT gives its tap intent the newer extras.
            return PendingIntent.getActivity(context, bundle.getInt(NotificationKeys.NOTIFICATION_ID), packageIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
            return null;
        }
    }
}
