/*
 * Checks what launching UnityPlayerActivity sets up and how the policy question is handled.
 * launch, which the other test classes also use, builds the activity from the package's launcher
 * intent and runs it through setup. The tests read the content view, where the Unity view is child
 * 0 and the splash layer child 1, the latest dialog, and FirebaseAnalytics log lines that count
 * each time analytics is enabled.
 */
package com.telvator.evermerge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    /** Starts UnityPlayerActivity as Android's launcher does. */
    public static ActivityController<UnityPlayerActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup();
    }

    /**
     * The latest dialog after launch is the policy question; the cast fails if a different kind of
     * dialog is shown.
     */
    private static AlertDialog policyDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Counts the FirebaseAnalytics lines ending in "enabled: true", one for each time collection
     * is switched on.
     */
    private static int analyticsEnabledLogs() {
        return (int) ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.endsWith("enabled: true")).count();
    }

    @Test
    public void startShowsUnityViewWithSplashAndPolicyQuestion() {
        UnityPlayerActivity activity = launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, bfgManager.getParentViewController());
        // The splash is a FrameLayout whose first child shows the logo.
        ImageView logo = (ImageView) ((FrameLayout) content.getChildAt(1)).getChildAt(0);
        assertEquals(R.drawable.bfg_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertTrue(policyDialog().isShowing());
        System.out.println("Started " + activity.getComponentName().getClassName() + ": the Unity view, the "
                + "splash logo over it, and the policy question \"" + shadowOf(policyDialog()).getMessage() + "\"");
    }

    @Test
    public void acceptedPolicyEnablesAnalyticsOnceAndIsKeptAcrossRestarts() throws Exception {
        launch();
        // First launch logs one POLICYINFO line and leaves analytics off until the question is
        // answered.
        assertEquals(1, ShadowLog.getLogsForTag("POLICYINFO").size());
        assertEquals(0, analyticsEnabledLogs());
        // The positive button plus an idle stores acceptance and enables analytics once.
        policyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        assertEquals(1, analyticsEnabledLogs());

        // With statics cleared and dialogs reset, the saved answer means no dialog, and analytics
        // is enabled again at start, so the count reaches 2.
        FreshProcess.start();
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, analyticsEnabledLogs());
    }

    @Test
    public void declinedPolicyLeavesAnalyticsOff() {
        launch();
        policyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining still stores an answer under the policy_control_ key, so it is recorded but
        // not accepted.
        assertNotNull(bfgSettings.get("policy_control_THIRDPARTYTARGETEDADVERTISING"));
        assertFalse(bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        assertEquals(0, analyticsEnabledLogs());
    }

    @Test
    public void pauseOverFourSecondsFinishesTheActivity() {
        ActivityController<UnityPlayerActivity> quick = launch();
        // A pause of normal length leaves the activity running.
        quick.pause();
        assertFalse(quick.get().isFinishing());

        ActivityController<UnityPlayerActivity> slow = launch();
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new PauseTakes(4001));
        slow.pause();
        assertTrue(slow.get().isFinishing());
    }

    @Test
    public void killRemovesTheSplashOnTheUiThread() throws Exception {
        UnityPlayerActivity activity = launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Kill called off the UI thread only posts the removal; after join the splash is still
        // there until the main looper is idled.
        Thread game = new Thread(SplashDialog::Kill);
        game.start();
        game.join();
        assertEquals(2, content.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
    }

    /** Makes the framework's part of each activity pause take the given time. */
    private static class PauseTakes implements Application.ActivityLifecycleCallbacks {
        private final long ms;

        PauseTakes(long ms) {
            this.ms = ms;
        }

        /**
         * Called from the activity's onPause, so the sleep counts toward the pause time; an
         * interrupt becomes an AssertionError that fails the test.
         */
        @Override public void onActivityPaused(Activity activity) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
