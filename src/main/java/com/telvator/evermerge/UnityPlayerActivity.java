package com.telvator.evermerge;

import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class UnityPlayerActivity extends BFGUnityPlayerActivity {

    // Create a policy listener
    private bfgPolicyListener mPolicyListener = new bfgPolicyListener() {

        @Override
        public void willShowPolicies() {
            // BFGSDK is showing some form of policy to the user.
            // This callback is informative only - do not enable controls that require policy agreement
            Log.i("POLICYINFO", "BFG SDK willShowPolicies");
        }

        @Override
        public void onPoliciesCompleted() {
            // BFGSDK has finished processing policies.
            // Enable analytics if third party targeted advertising was accepted.
            if(bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"))
            {
                try {
                    // Collection is only switched on here, after consent; nothing in this class
                    // switches it off again.
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    Log.i("POLICYINFO", "BFG SDK setAnalyticsCollectionEnabled TRUE");
                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                }
               catch(Exception e)
               {
                   String msg = e.toString();
                   Log.e("POLICYEXCEPTION", msg);
               }
            }
        }

    };

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Runs before super.onCreate so the context is already set when base-class setup runs.
        ResourcesHelper.SetContext(this);

        super.onCreate(savedInstanceState);
        bfgManager.addPolicyListener(mPolicyListener);
        // Needs mUnityPlayer attached to a parent view, so it must come after super.onCreate.
        SplashDialog.CreateAndShow(mUnityPlayer);
    }

    @Override
    protected void onDestroy() {
        // The SDK keeps its listeners statically, so a destroyed activity's listener is removed.
        bfgManager.removePolicyListener(mPolicyListener);
        super.onDestroy();
    }

    /**
     * Finishes the activity if the superclass pause takes longer than 4 seconds.
     */
    @Override
    protected void onPause() {
        long preSuperClassPauseTimestamp = System.currentTimeMillis();
        super.onPause();
        long postSuperClassPauseTimestamp = System.currentTimeMillis();
        long totalPauseTimeMs = postSuperClassPauseTimestamp - preSuperClassPauseTimestamp;
        // currentTimeMillis is wall-clock time, so a clock change during the pause skews this
        // measurement.
        if (totalPauseTimeMs > 4000) {
            finish();
        }
    }
}
