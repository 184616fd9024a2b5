/*
 * Downloads up to two images off the main thread and then posts a notification that is already
 * prepared. The caller passes the manager, a configured builder and an id to the constructor, then
 * executes the task with the large-icon URL first and the big-picture URL second. doInBackground
 * fetches both over HTTP, and onPostExecute, on the main thread, puts whichever bitmaps arrived
 * onto the builder and calls notify. A failed or empty download only leaves that picture out, so
 * the notification still appears.
 */
package com.mibetra.notificationservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Pair;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadImageTask extends AsyncTask<String, Void, Pair<Bitmap, Bitmap>> {

  private static final String TAG = "bfgNotificationLoadImages";
  final NotificationCompat.Builder builder;
  final NotificationManagerCompat manager;
  final int notificationId;

  public LoadImageTask(NotificationManagerCompat manager,
      NotificationCompat.Builder builder, int notificationId) {
    this.manager = manager;
    this.builder = builder;
    this.notificationId = notificationId;
  }

  @Override
  protected Pair<Bitmap, Bitmap> doInBackground(String... params) {
    Log.i(LoadImageTask.TAG, "Load images... (" + params + ")");
    Bitmap iconBitmap = null, imageBitmap = null;
    // Fewer than two URLs yields null, which onPostExecute treats as having no images, and the
    // notification is still shown.
    if (params != null && params.length >= 2) {
      iconBitmap = downloadImage(params[0]);
      imageBitmap = downloadImage(params[1]);
      return new Pair<>(iconBitmap, imageBitmap);
    }
    return null;
  }

  /**
   * Returns null for a null or empty URI and for any exception while connecting or reading. A
   * stream that BitmapFactory cannot decode also gives null.
   */
  private Bitmap downloadImage(String uri) {
    if (!TextUtils.isEmpty(uri)) {
      HttpURLConnection connection = null;
      try {
        URL url = new URL(uri);
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        try (InputStream input = connection.getInputStream()) {
          return BitmapFactory.decodeStream(input);
        }
      } catch (Exception e) {
        e.printStackTrace();
        Log.e(LoadImageTask.TAG, e.toString());
        return null;
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Pair<Bitmap, Bitmap> bitmap) {
    Log.i(LoadImageTask.TAG, "onPostExecute bitmap = " + bitmap);
    if (manager != null && builder != null) {
      if (bitmap != null) {
        if (bitmap.first != null) {
          //setter ikonen
          builder.setLargeIcon(bitmap.first);
        }

        if (bitmap.second != null) {
          // Setter bigPicture
          if (bitmap.first == null) {
            // Om vi inte har en "ikon" ska vi nollställa
            builder.setLargeIcon(bitmap.second);
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap.second).bigLargeIcon(null));
          } else {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap.second));
          }
        }
      }
      // Reached even when both downloads failed or the pair is null, so a text-only notification
      // still shows under the same id.
      manager.notify(notificationId, builder.build());
      Log.i(LoadImageTask.TAG, "Notification shown");
    } else {
      Log.e(LoadImageTask.TAG,
          "Error showing notification: manager = " + manager + ", builder = " + builder);
    }
  }

}
