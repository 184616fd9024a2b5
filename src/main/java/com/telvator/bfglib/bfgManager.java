/*
 * Starts the SDK from the game's activity. initializeWithActivity keeps the activity and its
 * application context in static fields and starts settings and local notifications. Only on the
 * first call it also makes the shared instance and its connectivity receiver, and each call then
 * posts processPolicies to the main looper. Other parts read the working context from here, so
 * they need initializeWithActivity to have run. Policy answers live in bfgSettings under
 * "policy_control_" plus the policy name, and listeners in a copy-on-write list hear
 * willShowPolicies and onPoliciesCompleted.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry: started by the game's activity, it starts the settings, local notifications and
 * server time, asks the player's policy question once and reports connectivity changes.
 */
public class bfgManager
{
    private static final String TAG = bfgManager.class.getSimpleName();
    public static final String BFG_CONNECTIVITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";
    private static final String POLICY_CONTROL_TARGETED_ADVERTISING = "THIRDPARTYTARGETEDADVERTISING";
    private static final String POLICY_SETTING_PREFIX = "policy_control_";

    private static bfgManager sSharedInstance = null;
    private static Activity sParentViewController = null;
    private static Context sWorkingContext = null;
    private static final List<bfgPolicyListener> sPolicyListeners = new CopyOnWriteArrayList<>();

    public static bfgManager sharedInstance()
    {
        return sSharedInstance;
    }

    /**
     * Called from the activity's onCreate; the policies are processed once onCreate has returned,
     * so listeners added after it are called too.
     */
    public static void initializeWithActivity(Activity activity)
    {
        sParentViewController = activity;
        setWorkingContext(activity.getApplicationContext());
        bfgSettings.initializeWithContext(sWorkingContext);
        bfgLocalNotificationManager.initializeWithContext(sWorkingContext);
        // Later calls, such as from a re-created activity, skip this block, so one connectivity
        // receiver is registered and the time manager is initialized once; startService below runs
        // on every call.
        if (null == sSharedInstance)
        {
            sSharedInstance = new bfgManager();
            sSharedInstance.registerConnectivityReceiver();
            bfgTimeManager.initialize();
        }
        bfgTimeManager.sharedInstance().startService();

        // Each call posts one run, so every initialization ends in either the question or another
        // onPoliciesCompleted to the listeners.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                processPolicies();
            }
        });
    }

    public static Activity getParentViewController()
    {
        return sParentViewController;
    }

    /**
     * A null context keeps the current one.
     */
    public static void setWorkingContext(Context context)
    {
        if (null != context)
        {
            sWorkingContext = context;
        }
    }

    public static Context getWorkingContext()
    {
        return sWorkingContext;
    }

    public static void addPolicyListener(bfgPolicyListener listener)
    {
        // Duplicates are kept out by equals, so a listener added twice is still called once per
        // event.
        if (!sPolicyListeners.contains(listener))
        {
            sPolicyListeners.add(listener);
        }
    }

    public static void removePolicyListener(bfgPolicyListener listener)
    {
        sPolicyListeners.remove(listener);
    }

    public static boolean didAcceptPolicyControl(String policyControl)
    {
        // Only a stored Boolean.TRUE counts: an unanswered policy (null) and a declined one
        // (false) both give false. For example, the targeted advertising answer is read from
        // "policy_control_THIRDPARTYTARGETEDADVERTISING".
        return Boolean.TRUE.equals(bfgSettings.get(POLICY_SETTING_PREFIX + policyControl));
    }

    public boolean checkForInternetConnection(boolean logWhenOffline)
    {
        // Reads the working context, so this needs initializeWithActivity first. When there is no
        // active network the result is null, which counts as offline.
        ConnectivityManager manager = (ConnectivityManager) sWorkingContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        boolean connected = (null != network) && network.isConnected();
        if (!connected && logWhenOffline)
        {
            bfgLog.w(TAG, "No internet connection.");
        }
        return connected;
    }

    private void registerConnectivityReceiver()
    {
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Observers get the notification on the main thread with null user info; nothing
                // from the intent is passed on.
                NSNotificationCenter.defaultCenter().postNotification(
                        NSNotification.notificationWithName(BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null), 0);
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flag argument exists from API 33, and older versions take the two-argument form. The
        // receiver is registered on the application context, so it outlives the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            sWorkingContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            sWorkingContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks the targeted advertising question when the player has not answered it yet, then
     * reports completion to the listeners.
     */
    private static void processPolicies()
    {
        final String key = POLICY_SETTING_PREFIX + POLICY_CONTROL_TARGETED_ADVERTISING;
        // Any stored value, even false, means the player has answered, so only a missing key
        // brings up the dialog.
        if (null != bfgSettings.get(key))
        {
            notifyPoliciesCompleted();
            return;
        }

        for (bfgPolicyListener listener : sPolicyListeners)
        {
            listener.willShowPolicies();
        }
        DialogInterface.OnClickListener onAnswer = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Stores true for the positive button and false for the negative one; set also
                // writes the settings file at once.
                bfgSettings.set(key, DialogInterface.BUTTON_POSITIVE == which);
                notifyPoliciesCompleted();
            }
        };
        // The dialog needs the activity, not the application context, for its window. Because it
        // is not cancelable, back presses and outside touches leave it open until the player picks
        // one of the two buttons.
        new AlertDialog.Builder(sParentViewController)
                .setMessage(R.string.bfg_policy_targeted_advertising)
                .setPositiveButton(R.string.bfg_policy_accept, onAnswer)
                .setNegativeButton(R.string.bfg_policy_decline, onAnswer)
                .setCancelable(false)
                .show();
    }

    private static void notifyPoliciesCompleted()
    {
        for (bfgPolicyListener listener : sPolicyListeners)
        {
            listener.onPoliciesCompleted();
        }
    }
}
