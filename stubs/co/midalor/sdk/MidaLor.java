/*
 * Stand-in for the sign-in SDK's front (its service is not part of this project): uninitialised
 * and signed out until signIn is called; connecting a plugin succeeds only while a user is signed
 * in.
 */
package co.midalor.sdk;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.core.RaveUserImpl;

public class MidaLor {
    private static final int ERROR_NOT_SIGNED_IN = 401;

    private static boolean initialized;
    private static RaveUserImpl currentUser;

    public static final UsersManager usersManager = new UsersManager();

    public static class UsersManager {
        public RaveUser getCurrent() {
            return currentUser;
        }
    }

    public static void signIn(RaveUserImpl user) {
        initialized = true;
        currentUser = user;
    }

    public static void signOut() {
        initialized = false;
        currentUser = null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isLoggedIn() {
        return currentUser != null;
    }

    public static RaveUserImpl getCurrentUser() {
        return currentUser;
    }

    public static void connectTo(String pluginKeyName, RaveCompletionListener listener) {
        listener.onComplete(isLoggedIn() ? null
                : new RaveException(ERROR_NOT_SIGNED_IN, "Cannot connect " + pluginKeyName + ": no user is signed in"));
    }
}
