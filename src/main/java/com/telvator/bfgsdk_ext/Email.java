/*
 * Returns the current user's email from the MidaLor SDK, or null when the SDK is uninitialized,
 * nobody is logged in, or no current user exists.
 */
package com.telvator.bfgsdk_ext;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.core.RaveUserImpl;

public class Email {

    private static final String TAG = "com.telvator.bfgsdk_ext.Email";

    public static String Get() {

        String email=null;
        if(MidaLor.isInitialized() && MidaLor.isLoggedIn()) {

            RaveUserImpl raveUser =  MidaLor.getCurrentUser();
            if(raveUser==null)
                return null;

            email=raveUser.getEmail();
        }
        return email;
    }
}
