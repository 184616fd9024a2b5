package com.telvator.evermerge;

import com.telvator.bfglib.bfgManager;

public class DeepLinkHelper {
    /**
     * Afterwards this activity's launch intent reports an empty action rather than its original
     * one.
     */
    public static void clearIntentListener(){
        // Clear the action of the intent the activity was started with
        bfgManager.getParentViewController().getIntent().setAction("");
    }
}
