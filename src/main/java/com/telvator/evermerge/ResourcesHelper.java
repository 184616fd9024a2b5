package com.telvator.evermerge;

import android.content.Context;

/**
 * Holds the context the game's resources are read from, set by UnityPlayerActivity at its start.
 */
public class ResourcesHelper {
    private static Context sContext;

    public static void SetContext(Context context) {
        sContext = context;
    }
}
