/*
 * Builds and posts one local notification through NotificationCompat on a single SDK channel,
 * which Android 8 and later get created before the post.
 */
package com.telvator.bfglib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class bfgNotification
{
    private static final String CHANNEL_ID = "bfg_local_notifications";

    /**
     * Posts the notification under the given id on the SDK's channel, which is created when
     * missing, since Android 8 and later show nothing on a missing channel. The three reserved
     * parameters are unused.
     */
    public static void submitNotification(Context context, int id, String title, String content,
                                          int smallIconId, int largeIconResourceId,
                                          String reserved1, String reserved2, String reserved3,
                                          PendingIntent pendingIntent, boolean autocancel)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, so its name and importance come from the
            // first creation. Later changes to the string resource do not reach a channel that
            // already exists.
            if (null == manager.getNotificationChannel(CHANNEL_ID))
            {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.bfg_local_notification_channel),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autocancel);
        // Zero means no large icon; any other id is decoded to a bitmap from the app's resources.
        if (0 != largeIconResourceId)
        {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResourceId));
        }
        // Posting again under the same id replaces the shown notification instead of adding a
        // second one.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
