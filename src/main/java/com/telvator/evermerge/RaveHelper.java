/*
 * Bridges MidaLor user data and Facebook login state to Unity. The user getters return the current
 * user's Facebook id or email, or null before SDK initialization or without a current user; the
 * Facebook token getters return strings, empty when no token exists. ConnectToFacebook starts the
 * connection on the UI thread and reports its outcome asynchronously as a notification through the
 * Unity notification center.
 */
package com.telvator.evermerge;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfgunityandroid.notifications.NotificationCenterUnityWrapper;
import com.facebook.AccessToken;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RaveHelper {

    /**
     * Returns the current Rave user's Facebook id, or null if there is none.
     */
    public static String CurrentFacebookId(){
        String userId = null;
        if(MidaLor.isInitialized()) {
	        RaveUser user = MidaLor.usersManager.getCurrent();
	        if(user!=null){
	            userId = user.getFacebookId();
	        }
        }
        return userId;
    }

    /**
     * Returns the current user's email, or null when the SDK is uninitialized or there is no
     * user.
     */
    public static String CurrentRaveEmail(){
        String email = null;
        if(MidaLor.isInitialized()) {
            RaveUser user = MidaLor.usersManager.getCurrent();
            if(user!=null){
                email = user.getEmail();
            }
        }
        return email;
    }

    /**
     * Formats a Rave error as code and message, e.g. code 3 with message timeout gives
     * Error:3:timeout.
     */
    private static String ErrorToString(RaveException e)
    {
        if (e != null) {
            int errCode = e.getErrorCode();
            String errDescr = e.getLocalizedMessage();
            return String.format("Error:%d:%s", errCode, errDescr);
        }

        // A null exception means success, reported as an empty error string.
        return "";
    }

    public static void ConnectToFacebook()
    {
        // connectTo is started from the activity's UI thread; this method returns at once and the
        // result arrives later in onComplete.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                MidaLor.connectTo("Facebook", new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException e) {
                        // The userInfo always carries an error key, empty on success, so the Unity
                        // side tells outcomes apart by that value.
                        Map<String, String> userInfo = new HashMap<>();
                        userInfo.put("error", ErrorToString(e));
                        NSNotification nsError = NSNotification.notificationWithName("BFG_RAVE_FACEBOOK_CONNECT", userInfo);
                        NotificationCenterUnityWrapper.GetInstance().HandleNotification(nsError);
                    }
                });
            }
        });
    }

    public static String GetFBAccessTokenTokenString() {
        AccessToken token =  AccessToken.getCurrentAccessToken();
        // Each token getter returns an empty string, not null, when no Facebook token is current.
        if(token == null) {
            return "";
        }
        return token.getToken();
    }

    public static String GetFBAccessTokenUserId() {
        AccessToken token =  AccessToken.getCurrentAccessToken();
        if(token == null) {
            return "";
        }
        return token.getUserId();
    }

    public static String GetFBAccessTokenExpireDate() {
        AccessToken token =  AccessToken.getCurrentAccessToken();
        if(token == null) {
            return "";
        }
        Date expDate = token.getExpires();
        // Milliseconds are truncated to whole seconds, e.g. 5999 ms gives 5.
        return Long.toString(expDate.getTime() / 1000L); // Return unix timestamp
    }

    public static String GetFBAccessTokenPermissions() {
        AccessToken token =  AccessToken.getCurrentAccessToken();
        if(token == null) {
            return "";
        }
        Set<String> p = token.getPermissions();
        // A null or empty permission set yields an empty string; otherwise permissions are
        // comma-joined, e.g. email,public_profile, in the set's iteration order.
        if(p == null || p.size() == 0) {
            return "";
        }
        return StringUtils.join(p, ",");
    }

    public static String GetFBAccessTokenLastRefreshDate() {
        AccessToken token =  AccessToken.getCurrentAccessToken();
        if(token == null) {
            return "";
        }
        Date lrDate = token.getLastRefresh();
        return Long.toString(lrDate.getTime() / 1000L); // Return unix timestamp
    }
}
