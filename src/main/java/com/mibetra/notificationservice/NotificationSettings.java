/*
 * Holds the inputs for NotificationHelper.showNotification. The context and message bundle are
 * fixed at construction, and the text, image URLs, tap intent and channel name are set afterwards,
 * each defaulting to null.
 */
package com.mibetra.notificationservice;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

public class NotificationSettings {

  public final Bundle bundle;
  public String title = null;
  public String content = null;
  public String imageUrl = null;
  public String largeIconUrl = null;
  public final Context context;
  public PendingIntent pendingIntent = null;
  public String channelName = null;

  public NotificationSettings(Context context, Bundle bundle) {
    this.context = context;
    this.bundle = bundle;
  }
}
