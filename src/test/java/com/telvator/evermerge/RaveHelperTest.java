/*
 * Tests RaveHelper and Email against the MidaLor sign-in front and the Facebook AccessToken, after
 * a fresh launch. MidaLor.signIn with a RaveUserImpl sets the current user these helpers read.
 * connectToFacebook reads the result the helper sends to the game from the last "Unity" log line,
 * parsing the JSON that starts at its first brace.
 */
package com.telvator.evermerge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.core.RaveUserImpl;

import com.facebook.AccessToken;
import com.telvator.bfgsdk_ext.Email;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RaveHelperTest {
    @Before
    public void startApp() throws Exception {
        FreshProcess.start();
        StartTest.launch();
    }

    @Test
    public void signedInUserGivesEmailAndFacebookIdAndNoUserGivesNull() {
        // Before any sign-in both give null, and signIn(null) marks the SDK initialised but still
        // leaves no user, so the results stay null.
        assertNull(Email.Get());
        assertNull(RaveHelper.CurrentRaveEmail());
        MidaLor.signIn(null);
        assertNull(Email.Get());
        assertNull(RaveHelper.CurrentFacebookId());

        // With a user, the email comes from RaveUserImpl's first argument and the Facebook id from
        // its second.
        MidaLor.signIn(new RaveUserImpl("player@example.com", "fb-42"));
        assertEquals("player@example.com", Email.Get());
        assertEquals("player@example.com", RaveHelper.CurrentRaveEmail());
        assertEquals("fb-42", RaveHelper.CurrentFacebookId());
    }

    private static JSONObject connectToFacebook() throws Exception {
        RaveHelper.ConnectToFacebook();
        // Idling lets the posted result reach the game before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        // The last Unity line has text before the JSON, so parsing starts at the first '{'.
        String message = sent.get(sent.size() - 1).msg;
        JSONObject notification = new JSONObject(message.substring(message.indexOf('{')));
        assertEquals("BFG_RAVE_FACEBOOK_CONNECT", notification.getString("name"));
        return notification.getJSONObject("userInfo");
    }

    @Test
    public void facebookConnectResultReachesTheGame() throws Exception {
        // With no user, connectTo reports code 401, which the helper sends as "Error:" then the
        // code, a colon and the message.
        assertEquals("Error:401:Cannot connect Facebook: no user is signed in", connectToFacebook().getString("error"));
        MidaLor.signIn(new RaveUserImpl("player@example.com", null));
        // Once a user is signed in the error is empty, even though this user's Facebook id is
        // null.
        assertEquals("", connectToFacebook().getString("error"));
    }

    @Test
    public void facebookTokenFieldsAreTextAndEmptyWithoutAToken() {
        // Without a current token each getter gives empty text, not null.
        assertEquals("", RaveHelper.GetFBAccessTokenTokenString());
        assertEquals("", RaveHelper.GetFBAccessTokenUserId());
        assertEquals("", RaveHelper.GetFBAccessTokenExpireDate());
        assertEquals("", RaveHelper.GetFBAccessTokenPermissions());
        assertEquals("", RaveHelper.GetFBAccessTokenLastRefreshDate());

        AccessToken.setCurrentAccessToken(new AccessToken("token-1", "fb-42",
                new LinkedHashSet<>(Arrays.asList("email", "public_profile")),
                new Date(1_800_000_000_999L), new Date(1_700_000_000_500L)));
        assertEquals("token-1", RaveHelper.GetFBAccessTokenTokenString());
        assertEquals("fb-42", RaveHelper.GetFBAccessTokenUserId());
        // Dates become whole epoch seconds with the milliseconds dropped: 1800000000999 ms gives
        // "1800000000" and 1700000000500 gives "1700000000".
        assertEquals("1800000000", RaveHelper.GetFBAccessTokenExpireDate());
        assertEquals("1700000000", RaveHelper.GetFBAccessTokenLastRefreshDate());
        // Permissions are joined with commas in the set's iteration order, which LinkedHashSet
        // keeps as inserted.
        assertEquals("email,public_profile", RaveHelper.GetFBAccessTokenPermissions());

        AccessToken.setCurrentAccessToken(new AccessToken("token-2", "fb-42", Collections.emptySet(),
                new Date(), new Date()));
        // An empty permission set gives "".
        assertEquals("", RaveHelper.GetFBAccessTokenPermissions());
    }
}
