/*
 * Walks every declared static field of each class in STATEFUL by reflection before a launch. A
 * non-final field is set to null, or to false if it is a primitive boolean. A final field keeps
 * its object, but a collection or map is emptied in place, and a final field of any other kind is
 * left as it is.
 */
package com.telvator.evermerge;

import co.midalor.sdk.MidaLor;

import com.facebook.AccessToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.leanplum.LeanplumActivityHelper;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgLocalNotificationManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps the static state of the app's classes from test to test; this gives each test
 * what a new process of the app starts with.
 */
public final class FreshProcess {
    /**
     * Classes whose statics are reset; each field is handled on its own, so the order does not
     * matter, and adding a class here extends the reset to it.
     */
    private static final Class<?>[] STATEFUL = {
            bfgManager.class, bfgSettings.class, bfgLocalNotificationManager.class, bfgTimeManager.class,
            bfgVolley.class, NSNotificationCenter.class, SplashDialog.class, FlexionReceiptValidator.class,
            ResourcesHelper.class, UnityPlayer.class, FirebaseAnalytics.class, LeanplumActivityHelper.class,
            AccessToken.class, MidaLor.class};

    public static void start() throws Exception {
        for (Class<?> type : STATEFUL) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers)) {
                    continue;
                }
                // setAccessible lets private fields be read and written; the current value matters
                // only for final fields.
                field.setAccessible(true);
                Object value = field.get(null);
                if (!Modifier.isFinal(modifiers)) {
                    // A primitive boolean cannot take null, so it gets false, while reference
                    // fields become null.
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                }
            }
        }
    }
}
