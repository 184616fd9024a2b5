/*
 * Covers small helpers after a fresh launch: reading manifest metadata, clearing the launch
 * intent's action, exact-alarm permission, the forced crash, receipt signature checks and the
 * cross-sell config's JSON handling. Each test sets the shadowed platform state that the helper
 * reads, then checks the helper's result or the exception it throws.
 */
package com.telvator.evermerge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.config.CrossSellButtonConfig;
import com.telvator.crashlytics_wrapper.CrashlyticsWrapper;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityHelpersTest {
    /**
     * A small purchase JSON; the tests expect every signature given for it to be rejected.
     */
    private static final String RECEIPT = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\"}";

    @Before
    public void startApp() throws Exception {
        FreshProcess.start();
        StartTest.launch();
    }

    /**
     * Base64 of the given number of zero bytes with no line breaks, a well-formed but wrong
     * signature.
     */
    private static String forgedSignature(int bytes) {
        return android.util.Base64.encodeToString(new byte[bytes], android.util.Base64.NO_WRAP);
    }

    @Test
    public void manifestMetaDataIsReadAsTextAndNullWhenMissing() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("store_build", 7);
        // The metadata is placed on the package info the shadow package manager returns; the int 7
        // is read back as the text "7", and a missing key gives null.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("7", AndroidManifestHelper.getMetaDataValue("store_build"));
        assertNull(AndroidManifestHelper.getMetaDataValue("missing"));
    }

    @Test
    public void clearIntentListenerEmptiesTheLaunchAction() {
        DeepLinkHelper.clearIntentListener();
        // After clearing, the launch activity's intent action is the empty string, not null.
        assertEquals("", bfgManager.getParentViewController().getIntent().getAction());
    }

    @Test
    public void exactNotificationsFollowTheAlarmManager() {
        // The static shadow switch sets what canScheduleExactAlarms returns, and the helper
        // reports that value as it is.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(LocalNotificationHelper.areExactNotificationsAllowed());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(LocalNotificationHelper.areExactNotificationsAllowed());
    }

    @Test
    public void forceCrashHandsTheTestExceptionToTheMainThreadThenThrows() {
        Thread main = Looper.getMainLooper().getThread();
        // The forced crash hands its test exception to the main thread's uncaught handler, so a
        // recorder is put in, and the old handler is restored in finally for later tests.
        Thread.UncaughtExceptionHandler previous = main.getUncaughtExceptionHandler();
        List<Throwable> handled = new ArrayList<>();
        main.setUncaughtExceptionHandler((thread, e) -> handled.add(e));
        try {
            new CrashlyticsWrapper().ForceCrash();
            fail("ForceCrash returned");
        } catch (Exception e) {
            // ForceCrash then throws a second exception of its own, "Test Crash", separate from
            // the one the handler got.
            assertEquals("Test Crash", e.getMessage());
        } finally {
            main.setUncaughtExceptionHandler(previous);
        }
        assertEquals("This is a test crash, ignore", handled.get(0).getMessage());
    }

    @Test
    public void receiptCheckRejectsForgedSignaturesAndThrowsOnMalformedInput() throws Exception {
        // A well-formed wrong signature gives false, while bad Base64 throws
        // IllegalArgumentException and non-JSON data throws JSONException instead of returning
        // false.
        assertFalse(FlexionReceiptValidator.verifyPurchaseData(RECEIPT, forgedSignature(256)));
        assertThrows(IllegalArgumentException.class,
                () -> FlexionReceiptValidator.verifyPurchaseData(RECEIPT, "not*base64"));
        assertThrows(JSONException.class,
                () -> FlexionReceiptValidator.verifyPurchaseData("not json", forgedSignature(256)));
    }

    @Test
    public void swappedKeysCheckGooglePlayReceiptsWithTheFlexionKey() throws Exception {
        // After the toggle, the check uses the other key and logs which key as its second log
        // line.
        FlexionReceiptValidator.toggleSwapRSAKeys();
        assertFalse(FlexionReceiptValidator.verifyPurchaseData(RECEIPT, forgedSignature(128)));
        assertEquals("Validating with Flexion key.",
                ShadowLog.getLogsForTag("FlexionReceiptValidator").get(1).msg);
    }

    @Test
    public void crossSellConfigIsReadAndWrittenByMoshiAndOverriddenBySetValues() throws Exception {
        JsonAdapter<CrossSellButtonConfig> adapter = new Moshi.Builder().build().adapter(CrossSellButtonConfig.class);
        // Moshi picks the generated adapter, which its toString shows.
        assertTrue(adapter.toString().startsWith("GeneratedJsonAdapter(CrossSellButtonConfig)"));
        // The unknown key is skipped, and the absent use_sample_button reads as false.
        CrossSellButtonConfig config = adapter.fromJson("{\"is_enabled\":true,\"unknown\":[1]}");
        assertTrue(config.isEnabled());
        assertFalse(config.getUseSampleButton());
        // Writing back gives only is_enabled.
        assertEquals("{\"is_enabled\":true}", adapter.toJson(config));

        // In an override, a null value leaves the field as it was, and a set value replaces it.
        config.applyOverrideValues(adapter.fromJson("{\"is_enabled\":null,\"use_sample_button\":true}"));
        assertTrue(config.isEnabled());
        assertTrue(config.getUseSampleButton());
    }
}
