package com.telvator.bfgunityandroid;

import android.app.Activity;
import android.os.Bundle;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity view and starts the SDK with this activity; reports pause and resume to the
 * SDK's observers.
 */
public class BFGUnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        bfgManager.initializeWithActivity(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Settings changed in place since their last set, such as the local notification list.
        bfgSettings.write();
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_pause", null), 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0);
    }
}
