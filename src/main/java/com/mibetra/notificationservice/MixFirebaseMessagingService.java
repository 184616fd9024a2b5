/*
 * Receives Firebase Cloud Messaging pushes and copies each message's data map into a Bundle. It
 * adds a notification id and fills a missing title, text, channel or image from the message's
 * notification part, then passes the bundle to one handler. Messages carrying a "message_id" key
 * are only logged. Other messages go to the Leanplum handler when isLeanplumMessage accepts the
 * bundle, and to BfgNotificationManager otherwise. The helpers write into the bundle in a fixed
 * order: data first, the id next, notification fields last.
 */
package com.mibetra.notificationservice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mibetra.notificationservice.Constants.NotificationKeys;
import com.mibetra.notificationservice.Constants.TackleboxKeys;
import com.mibetra.notificationservice.providers.BfgNotificationManager;
import com.mibetra.notificationservice.providers.LeanplumNotificationManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class MixFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "bfgNotification";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Bundle extras = getBundle(remoteMessage);
    if (extras == null) {
      Log.e(MixFirebaseMessagingService.TAG, "Remote message has no data.");
      return;
    }

    if (extras.containsKey("message_id")) {
      /**
       * Är det kompatibelt att använda Upsight och Leanplum samtidigt? Just nu ignoreras Upsight-meddelanden.
       * */
      Log.i(MixFirebaseMessagingService.TAG, "Notification is from Upsight.");
    } else {
      Context context = getApplicationContext();
      if (LeanplumNotificationManager.isLeanplumMessage(extras)) {
        LeanplumNotificationManager.handleLeanplumNotification(extras, context);
      } else {
        BfgNotificationManager.handleBfgNotification(extras, context);
      }
    }
  }

  /**
   * Returns null only when getData() returns null; an empty map still yields a bundle that holds
   * the id entry.
   */
  private Bundle getBundle(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    if (data == null) {
      return null;
    }

    Bundle bundle = new Bundle();
    if (data.entrySet() != null && data.entrySet().iterator() != null) {
      for (Map.Entry<String, String> entry : data.entrySet()) {
        bundle.putString(entry.getKey(), entry.getValue());
        Log.i(MixFirebaseMessagingService.TAG, "Data: " + entry.getKey() + "= " + entry.getValue());
      }
    }

    // Runs after the data copy, so it overwrites any "notification_id" value that the sender put
    // in the data.
    setNotificationId(bundle, remoteMessage);

    RemoteMessage.Notification notification = remoteMessage.getNotification();
    // Runs last so that data values take precedence, because it only fills keys that are still
    // empty.
    setNotificationToBundle(bundle, notification);

    return bundle;
  }

  private void setNotificationId(Bundle bundle, RemoteMessage remoteMessage) {
    String collapseKey = remoteMessage.getCollapseKey();
    Log.i(MixFirebaseMessagingService.TAG, "Notification: collapseKey= " + collapseKey);
    // The collapse key string stored here is replaced by the int id at the end of this method,
    // since both use the same key.
    bundle.putString(NotificationKeys.NOTIFICATION_ID, collapseKey);

    int notificationId;
    Random random = new Random();
    // The same collapse key gives the same id, so a newer message replaces the older one. A blank
    // key, "do_not_collapse" or a negative hash gets a time-based id instead: each 10 s step has
    // its own 100 ids, e.g. 1,700,000,000,000 ms / 10000 * 100 = 17,000,000,000, plus 0 to 99,
    // taken modulo Integer.MAX_VALUE to fit an int.
    if (TextUtils.isEmpty(collapseKey) || collapseKey.equals("do_not_collapse")
        || collapseKey.hashCode() < 0) {

      notificationId = (int) ((System.currentTimeMillis() / 10000 * 100 + random.nextInt(100)) % Integer.MAX_VALUE);
    } else {
      // A non-negative hash is used directly, so two messages with the collapse key "promo" get
      // one id.
      notificationId = collapseKey.hashCode();
    }
    Log.i(MixFirebaseMessagingService.TAG, "Notification: notificationId= " + notificationId);
    bundle.putInt(NotificationKeys.NOTIFICATION_ID, notificationId);
  }

  /**
   * Each field is copied only when the data map left it absent or empty. The image also needs a
   * non-null Uri, which is stored as its string form.
   */
  private static void setNotificationToBundle(Bundle bundle,
      RemoteMessage.Notification notification) {
    if (notification == null) {
      return;
    }
    if (TextUtils.isEmpty(bundle.getString(TackleboxKeys.MESSAGE_TITLE))) {
      bundle.putString(TackleboxKeys.MESSAGE_TITLE, notification.getTitle());
    }
    if (TextUtils.isEmpty(bundle.getString(TackleboxKeys.MESSAGE_TEXT))) {
      bundle.putString(TackleboxKeys.MESSAGE_TEXT, notification.getBody());
    }
    if (TextUtils.isEmpty(bundle.getString(TackleboxKeys.MESSAGE_CHANNEL))) {
      bundle.putString(TackleboxKeys.MESSAGE_CHANNEL, notification.getChannelId());
    }
    if (TextUtils.isEmpty(bundle.getString(TackleboxKeys.MESSAGE_IMAGE_URL))
        && notification.getImageUrl() != null) {
      bundle.putString(TackleboxKeys.MESSAGE_IMAGE_URL,
          notification.getImageUrl().toString());
    }
  }
}
