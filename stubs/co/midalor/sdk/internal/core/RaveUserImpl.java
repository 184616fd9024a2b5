/*
 * Stand-in for the sign-in SDK's user record (its service is not part of this project).
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveUser;

public class RaveUserImpl implements RaveUser {
    private final String email;
    private final String facebookId;

    public RaveUserImpl(String email, String facebookId) {
        this.email = email;
        this.facebookId = facebookId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getFacebookId() {
        return facebookId;
    }
}
