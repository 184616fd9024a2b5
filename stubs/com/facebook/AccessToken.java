/*
 * Stand-in for Facebook sign-in's access token (its SDK's dependencies are not served here): no
 * token is current until setCurrentAccessToken is called.
 */
package com.facebook;

import java.util.Date;
import java.util.Set;

/**
 * Holds constructor values and one static current token; unlike the Facebook SDK, setting that
 * token neither caches nor broadcasts it.
 */
public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;
    private final Date lastRefresh;

    public AccessToken(String token, String userId, Set<String> permissions, Date expires, Date lastRefresh) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
        this.expires = expires;
        this.lastRefresh = lastRefresh;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }
}
