/*
 * Checks bfgTimeManager's clock offset against a MockWebServer reached through the build's HTTP
 * proxy. The setup swaps http.proxyPort to the server's port, so the manager's HEAD request for
 * its time host lands there, and the dispatcher answers with the Date headers queued in
 * dateHeaders. Updates is registered with NSNotificationCenter and records each
 * NOTIFICATION_DID_UPDATE post, so tests can wait for a given count. The fetch runs off the main
 * thread, so await polls and idles the main looper until its condition holds.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvator.evermerge.FreshProcess;
import com.telvator.evermerge.StartTest;
import com.telvator.evermerge.UnityPlayerActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TimeManagerTest {
    /**
     * The offset by which the default server clock runs behind the device.
     */
    private static final long HOUR_MS = 3_600_000L;

    /** The time server's Date headers, one a request; the last one repeats. */
    private final Deque<String> dateHeaders = new ConcurrentLinkedDeque<>();
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Updates updates = new Updates();
    /** The build's proxy setting, which keeps the time URL on this machine. */
    private final String proxyPort = System.getProperty("http.proxyPort");

    /**
     * Observer whose timeUpdated method is named in the addObserver call; posts are kept in
     * arrival order, so received.get(1) is the second post.
     */
    public static class Updates {
        public final List<NSNotification> received = new ArrayList<>();

        public void timeUpdated(NSNotification notification) {
            received.add(notification);
        }
    }

    private static long deviceNowMs() {
        return new Date().getTime();
    }

    /**
     * Formats as an RFC 1123 date in UTC, as HTTP Date headers are written; for example 0 gives
     * "Thu, 1 Jan 1970 00:00:00 GMT".
     */
    private static String httpDate(long epochMs) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(epochMs).atOffset(ZoneOffset.UTC));
    }

    @Before
    public void pointTheTimeServerHere() throws Exception {
        FreshProcess.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // While more than one header is queued, each request takes the next one; the last
                // is peeked, not removed, so it answers every later request.
                String date = dateHeaders.size() > 1 ? dateHeaders.poll() : dateHeaders.peek();
                MockResponse response = new MockResponse();
                // An empty queue puts the server's clock one hour behind the device, and an empty
                // string sends no Date header at all, which covers the missing-header path.
                if (date == null) {
                    response.addHeader("Date", httpDate(deviceNowMs() - HOUR_MS));
                } else if (!date.isEmpty()) {
                    response.addHeader("Date", date);
                }
                return response;
            }
        });
        server.start();
        // The build must route HTTP through a proxy on localhost; only the port is swapped, so the
        // request for the time host arrives at this server.
        assertEquals("localhost", System.getProperty("http.proxyHost"));
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Registered after FreshProcess.start, because that call empties the notification center's
        // statics.
        NSNotificationCenter.defaultCenter().addObserver(updates, "timeUpdated", bfgTimeManager.NOTIFICATION_DID_UPDATE, null);
    }

    @After
    public void stopServer() throws Exception {
        // Restored so later tests in the same JVM see the build's port again.
        System.setProperty("http.proxyPort", proxyPort);
        server.shutdown();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after at most 400 rounds of 25 ms, about ten seconds, and the final assert then
        // fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Idling delivers the main-thread posts made by the background fetch.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void serverClockAnHourBehindGivesTheDeltaAndAResumeFetchesAgain() throws Exception {
        ActivityController<UnityPlayerActivity> app = StartTest.launch();
        // The test waits for two update posts after launch and reads the delta from the second.
        await(() -> updates.received.size() == 2);
        RecordedRequest request = server.takeRequest();
        // The request line carries the absolute URL, as a request sent through a proxy does.
        assertEquals("HEAD http://time-cdn.example/ HTTP/1.1", request.getRequestLine());

        bfgTimeManager timeManager = bfgTimeManager.sharedInstance();
        long delta = timeManager.getForgivingDeltaInMilliseconds();
        // A server one hour behind gives a delta of about +3600000 ms (device minus server),
        // within 5 s to allow for timing.
        assertEquals(HOUR_MS, delta, 5_000.0);
        // The delta is also saved under time_manager_delta.
        assertEquals(delta, bfgSettings.getLong("time_manager_delta", 0));
        Hashtable<?, ?> userInfo = (Hashtable<?, ?>) updates.received.get(1).getUserInfo();
        assertEquals(delta, userInfo.get(bfgTimeManager.NOTIFICATION_TIME_MANAGER_DELTA_KEY));
        assertEquals(delta, userInfo.get(bfgTimeManager.NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY));
        // Adjusted time is device time minus the delta, so about one hour earlier here.
        assertEquals(deviceNowMs() - HOUR_MS, bfgTimeManager.adjustedNowMs(), 5_000.0);
        assertEquals(deviceNowMs() - HOUR_MS, timeManager.adjustedDate().getTime(), 5_000.0);
        // For example, 1800000000000 ms minus a delta of 3600000 is 1799996400000, formatted in
        // the default time zone as the expected string is.
        long epochMs = 1_800_000_000_000L;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(epochMs - delta)),
                timeManager.adjustedDateTimeWithFormat(epochMs, "yyyy-MM-dd HH:mm:ss.SSS"));

        // A pause and resume triggers another fetch and a third post, and the server has then seen
        // three requests in all.
        app.pause().resume();
        await(() -> updates.received.size() == 3);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void missingOrUnparseableDateKeepsTheDelta() throws Exception {
        // The first request gets no Date header, and the second and every later one gets an
        // unparseable header; both cases are logged, the delta stays 0 and the session is not
        // marked updated.
        dateHeaders.add("");
        dateHeaders.add("yesterday at noon");
        StartTest.launch();
        await(() -> ShadowLog.getLogsForTag("bfgTimeManager").stream()
                .anyMatch(log -> log.msg.contains("unable to parse")));
        assertTrue(ShadowLog.getLogsForTag("bfgTimeManager").stream()
                .anyMatch(log -> log.msg.contains("do not contain a 'Date' field")));
        assertEquals(0, bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds());
        assertFalse(bfgTimeManager.sharedInstance().getDidUpdateThisSession());
    }

    @Test
    public void offlineStartFetchesWhenConnectivityReturns() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, so launching must not send any request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartTest.launch();
        // The sleep and idle give a fetch time to start, so a zero count means none was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.getRequestCount());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what starts the fetch once a connected network is
        // reported.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> updates.received.size() == 1);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void firstLaunchIsStampedOnceAndDaysCountWholeDays() throws Exception {
        StartTest.launch();
        long firstLaunch = bfgTimeManager.sharedInstance().getFirstLaunchDateTime();
        // The first launch is stamped with the adjusted time.
        assertEquals(bfgTimeManager.adjustedNowMs(), firstLaunch, 5_000.0);

        // A second fresh process keeps the first stamp, which is read back from the saved
        // settings.
        FreshProcess.start();
        StartTest.launch();
        bfgTimeManager timeManager = bfgTimeManager.sharedInstance();
        assertEquals(firstLaunch, timeManager.getFirstLaunchDateTime());
        // Days count whole 24-hour periods, so 36 hours gives 1 and 23 hours gives 0.
        assertEquals(1, timeManager.getDaysSinceFirstLaunch(firstLaunch + 36 * HOUR_MS));
        assertEquals(0, timeManager.getDaysSinceFirstLaunch(firstLaunch + 23 * HOUR_MS));
    }
}
