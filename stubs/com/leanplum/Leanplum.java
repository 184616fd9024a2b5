/*
 * Stand-in for the Leanplum SDK (not served here): tracked events are logged with their
 * parameters under the tag "Leanplum".
 */
package com.leanplum;

import android.util.Log;

import java.util.Map;

public class Leanplum {
    public static void track(String event, Map<String, ?> params) {
        Log.i("Leanplum", "track " + event + " " + params);
    }
}
