/*
 * Handles Leanplum push payloads. handleLeanplumNotification resolves the message id from one of
 * several bundle keys and reports a "Push Delivered" event to Leanplum. It stops if the push is
 * muted while the app is in the foreground; otherwise it builds a NotificationSettings and shows
 * it through NotificationHelper. isLeanplumMessage lets callers test a bundle first. The id lookup
 * writes the resolved id back into the caller's bundle, so that id also travels as an extra in the
 * tap intent.
 */
package com.mibetra.notificationservice.providers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mibetra.notificationservice.Constants.Defaults;
import com.mibetra.notificationservice.Constants.LeanplumKeys;
import com.mibetra.notificationservice.Constants.NotificationKeys;
import com.mibetra.notificationservice.NotificationHelper;
import com.mibetra.notificationservice.NotificationSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;

import java.util.HashMap;
import java.util.Map;

public class LeanplumNotificationManager {
    private static final String TAG = "bfgNotificationLeanplum";

    public static void handleLeanplumNotification(Bundle bundle, Context context) {
        String messageId = getMessageId(bundle);
        Log.i(TAG, "--- Leanplum Notification found: id = " + messageId);
        // A bundle with none of the id keys is not handled as a Leanplum push, so nothing is
        // tracked or shown.
        if (messageId == null) {
            return;
        }
        // Delivery is tracked before the mute check, so muted pushes still count as delivered.
        sendPushDelivered(messageId);

        if (isMuted(bundle)) {
            Log.i(TAG, "--- Notification Muted: id = " + messageId);
            return;
        }

        NotificationSettings settings = new NotificationSettings(context, bundle);
        settings.title = getTitle(bundle, context);
        settings.channelName = getNotificationChannelName(bundle);
        settings.content = getContent(bundle);
        settings.largeIconUrl = getLargeIcon(bundle);
        settings.imageUrl = getImage(bundle);
        settings.pendingIntent = getPendingIntent(bundle, context);

        NotificationHelper.showNotification(settings);
    }

    private static void sendPushDelivered(String messageId) {
        Map<String, String> params = new HashMap<>();
        params.put("messageID", messageId);
        Leanplum.track("Push Delivered", params);
    }

    /**
     * This goes through getMessageId, so even this check writes the id key into the bundle, as
     * null when no key matched.
     */
    public static boolean isLeanplumMessage(Bundle bundle) {
        return getMessageId(bundle) != null;
    }

    private static boolean isMuted(Bundle bundle) {
        Log.i(TAG, "Muted: currentAct=" + LeanplumActivityHelper.getCurrentActivity()
                + ", isPaused=" + LeanplumActivityHelper.isActivityPaused());
        Log.i(TAG, "Muted: hasMute1=" + bundle.containsKey(LeanplumKeys.MESSAGE_ID_MUTE_WITH_ACTION)
                + ", isPaused=" + bundle.containsKey(LeanplumKeys.MESSAGE_ID_MUTE));
        // Muted only when both hold: an activity is current and not paused, and the payload has
        // one of the two mute keys. A mute key while no activity is in front still lets the
        // notification show.
        return LeanplumActivityHelper.getCurrentActivity() != null &&
                !LeanplumActivityHelper.isActivityPaused() &&
                (bundle.containsKey(LeanplumKeys.MESSAGE_ID_MUTE_WITH_ACTION) || bundle.containsKey(LeanplumKeys.MESSAGE_ID_MUTE));
    }

    // Tries each known message id key in turn and caches the result under "lp_messageId".
    private static String getMessageId(Bundle bundle) {
        String messageId = bundle.getString(LeanplumKeys.MESSAGE_ID);
        if (messageId == null) {
            messageId = bundle.getString(LeanplumKeys.MESSAGE_ID_NO_MUTE_WITH_ACTION);
            if (messageId == null) {
                messageId = bundle.getString(LeanplumKeys.MESSAGE_ID_MUTE_WITH_ACTION);
                if (messageId == null) {
                    messageId = bundle.getString(LeanplumKeys.MESSAGE_ID_NO_MUTE);
                    if (messageId == null) {
                        messageId = bundle.getString(LeanplumKeys.MESSAGE_ID_MUTE);
                    }
                }
            }
        }
        // The key is written even when messageId is null. When it holds an id, the next call finds
        // it under the first key tried.
        bundle.putString(LeanplumKeys.MESSAGE_ID, messageId);
        return messageId;
    }

    private static String getTitle(Bundle bundle, Context context) {
        String title = bundle.getString(LeanplumKeys.MESSAGE_TITLE);

        // A missing or empty title shows the app's label instead.
        if (title == null || TextUtils.isEmpty(title)) {
            return context.getString(context.getApplicationInfo().labelRes);
        }
        return title;
    }

    private static String getContent(Bundle bundle) {
        return bundle.getString(LeanplumKeys.MESSAGE_TEXT);
    }

    private static String getLargeIcon(Bundle bundle) {
        return bundle.getString(LeanplumKeys.MESSAGE_LARGE_ICON);
    }

    private static String getImage(Bundle bundle) {
        return bundle.getString(LeanplumKeys.MESSAGE_IMAGE_URL);
    }

    private static String getNotificationChannelName(Bundle bundle) {
        String channel = "";
        if (bundle.containsKey(LeanplumKeys.MESSAGE_CHANNEL)) {
            String channelString = bundle.getString(LeanplumKeys.MESSAGE_CHANNEL);
            JsonParser jp = new JsonParser();
            // The channel value is a JSON object string; an object whose
            // LeanplumKeys.MESSAGE_CHANNEL_ID field is "offers" yields "offers". A value that is
            // not a JSON object or lacks that field makes Gson throw. Nothing here catches it, so
            // handleLeanplumNotification ends before anything is shown.
            JsonObject channelObject = jp.parse(channelString).getAsJsonObject();
            channel = channelObject.get(LeanplumKeys.MESSAGE_CHANNEL_ID).getAsString();
        }
        // A missing channel key or an empty id yields Defaults.MESSAGE_CHANNEL_ID.
        return TextUtils.isEmpty(channel) ? Defaults.MESSAGE_CHANNEL_ID : channel;
    }

    private static PendingIntent getPendingIntent(Bundle bundle, Context context) {
        try {
            String packageName = context.getPackageName();
            // If the package has no launch activity this is null; the following calls then throw,
            // and the catch below returns null.
            Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            NotificationHelper.configIntent(packageIntent);

            packageIntent.addCategory("lpAction");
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
