/*
 * Robolectric tests that feed RemoteMessages straight into MixFirebaseMessagingService and read
 * what it posted from the shadow NotificationManager. Each test first calls FreshProcess.start()
 * and gets a fresh service, and the helpers build data maps and list or wait for posted
 * notifications. The cases cover the choice of title and text, the tap intent, dropped messages,
 * Leanplum pushes and their muting, and image downloads that hold back the post.
 */
package com.mibetra.notificationservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.LeanplumActivityHelper;
import com.telvator.evermerge.FreshProcess;
import com.telvator.evermerge.StartTest;
import com.telvator.evermerge.UnityPlayerActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private MixFirebaseMessagingService service;
    private MockWebServer server;

    @Before
    public void createService() throws Exception {
        FreshProcess.start();
        service = Robolectric.setupService(MixFirebaseMessagingService.class);
    }

    @After
    public void stopServer() throws Exception {
        // Only the image test makes a server, so in the other tests it stays null.
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Takes keys and values in turn, so data("title", "T", "message", "M") gives {title=T,
     * message=M}. An odd count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its
     * last value.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private List<Notification> shown() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    @Test
    public void plainPushShowsTitleTextAndOpensTheGameWithItsData() {
        service.onMessageReceived(new RemoteMessage(
                data("title", "Daily bonus", "message", "Collect your gems", "channel_name", "Rewards"), "bonus", null));
        // The notification is looked up under the hash code of the string passed as the message's
        // second argument, so the test pins that id rule.
        Notification notification = shadowOf(notificationManager).getNotification("bonus".hashCode());
        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Collect your gems", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("opened_from_push", false));
        assertEquals("Collect your gems", tap.getStringExtra("message"));

        // A second push with the same id replaces the first, and its tap intent must carry the new
        // message rather than the one saved with the first.
        service.onMessageReceived(new RemoteMessage(data("title", "Daily bonus", "message", "Spin the wheel"), "bonus", null));
        notification = shadowOf(notificationManager).getNotification("bonus".hashCode());
        assertEquals("Spin the wheel", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("message"));
    }

    @Test
    public void notificationPartFillsOnlyWhatTheDataLeftEmptyAndTheLabelIsTheLastTitle() {
        // The data message wins over the notification body, while the title the data lacks is
        // taken from the notification part.
        service.onMessageReceived(new RemoteMessage(data("message", "From data"), "a",
                new RemoteMessage.Notification("From notification", "Body", null, null)));
        Notification notification = shadowOf(notificationManager).getNotification("a".hashCode());
        assertEquals("From notification", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From data", notification.extras.getString(Notification.EXTRA_TEXT));

        // With no title anywhere, the notification shows "Merge Game".
        service.onMessageReceived(new RemoteMessage(data("message", "No title"), "b", null));
        assertEquals("Merge Game", shadowOf(notificationManager).getNotification("b".hashCode())
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void messageIdPushesAndMessagesWithoutDataAreDropped() {
        service.onMessageReceived(new RemoteMessage(data("message_id", "1", "title", "T", "message", "M"), "c", null));
        service.onMessageReceived(new RemoteMessage(null, "d", new RemoteMessage.Notification("T", "M", null, null)));
        // Neither the message_id push nor the one with null data posts anything.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void leanplumPushIsTrackedAndShownOnItsChannel() {
        // The channel exists before the push, and lp_channel naming "News" must land on it even
        // though its id is "news".
        notificationManager.createNotificationChannel(
                new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        service.onMessageReceived(new RemoteMessage(
                data("_lpn", "42", "lp_message", "A new event", "lp_channel", "{\"id\":\"News\"}"), "e", null));
        // The first Leanplum log line reports the delivery, with the _lpn value as messageID.
        assertEquals("track Push Delivered {messageID=42}", ShadowLog.getLogsForTag("Leanplum").get(0).msg);
        Notification notification = shown().get(0);
        assertEquals("A new event", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", notification.getChannelId());
    }

    @Test
    public void leanplumPushIsMutedOnlyWhileTheGameIsInFront() {
        UnityPlayerActivity activity = StartTest.launch().get();
        LeanplumActivityHelper.setCurrentActivity(activity, true);
        // After setCurrentActivity with true, the push is shown.
        service.onMessageReceived(new RemoteMessage(data("_lpv", "7", "lp_message", "Shown"), "f", null));
        assertEquals(1, shown().size());

        LeanplumActivityHelper.setCurrentActivity(activity, false);
        // After false, the next push is not shown, yet both pushes leave a Leanplum log line.
        service.onMessageReceived(new RemoteMessage(data("_lpu", "8", "lp_message", "Muted"), "g", null));
        assertEquals(1, shown().size());
        assertEquals(2, ShadowLog.getLogsForTag("Leanplum").size());
    }

    private Notification awaitNotification(int id) throws InterruptedException {
        // Up to 200 rounds 25 ms apart, about five seconds of sleep. Each round first idles the
        // main looper so posts queued there run, since the image test expects the post only after
        // its downloads end.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(notificationManager).getNotification(id);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("notification " + id + " was not posted");
    }

    @Test
    public void pushImagesAreDownloadedBeforeTheNotificationIsPostedAndAFailedOneStillPosts() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // folder.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/bfg_logo.png").toPath());
        server = new MockWebServer();
        // MockWebServer answers in queue order whatever the path: the first two requests get the
        // PNG, and the next ones get 404.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        String url = server.url("/").toString();

        service.onMessageReceived(new RemoteMessage(
                data("title", "Look", "message", "New board", "image", url + "board.png", "largeIcon", url + "icon.png"), "h", null));
        // Nothing is posted yet right after onMessageReceived returns; the post waits for the
        // downloads.
        assertNull(shadowOf(notificationManager).getNotification("h".hashCode()));
        Notification notification = awaitNotification("h".hashCode());
        assertTrue(notification.extras.getParcelable(Notification.EXTRA_PICTURE) instanceof Bitmap);
        // The large icon is fetched before the big picture.
        assertEquals("/icon.png", server.takeRequest().getPath());
        assertEquals("/board.png", server.takeRequest().getPath());

        // This request takes the third queued answer, a 404, and the notification still posts with
        // its text but without a picture.
        service.onMessageReceived(new RemoteMessage(
                data("title", "Look", "message", "Gone", "image", url + "gone.png"), "i", null));
        notification = awaitNotification("i".hashCode());
        assertEquals("Gone", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}
