/*
 * One lazily made instance turns an NSNotification into a JSON string and sends it through
 * UnitySendMessage. Its public one-argument method has the shape NSNotificationCenter calls by
 * reflection.
 */
package com.telvator.bfgunityandroid.notifications;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Hands SDK notifications to the game: the name and user info as JSON, sent to one game object.
 */
public class NotificationCenterUnityWrapper
{
    private static final String TAG = "NotificationCenterUnityWrapper";
    private static final String UNITY_GAME_OBJECT = "BFGNotificationCenter";
    private static final String UNITY_METHOD = "HandleNativeNotification";

    private static NotificationCenterUnityWrapper sInstance;

    public static synchronized NotificationCenterUnityWrapper GetInstance()
    {
        if (sInstance == null)
        {
            sInstance = new NotificationCenterUnityWrapper();
        }
        return sInstance;
    }

    public void HandleNotification(NSNotification notification)
    {
        try
        {
            JSONObject message = new JSONObject();
            message.put("name", notification.getName());
            Object userInfo = notification.getUserInfo();
            // A Map user info becomes a nested JSON object, and any other value goes in as it is.
            // A null value removes the key, so a pause notification arrives as
            // {"name":"bfg_app_pause"}.
            message.put("userInfo", (userInfo instanceof Map) ? new JSONObject((Map<?, ?>) userInfo) : userInfo);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, message.toString());
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Could not pass notification " + notification.getName() + " to Unity: " + e);
        }
    }
}
