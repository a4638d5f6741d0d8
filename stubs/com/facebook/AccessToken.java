// Stand-in for the Facebook SDK's AccessToken: no one is logged in until a test hands it a token.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    /** Lifetime of a long-lived Facebook token. */
    private static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken currentAccessToken;

    private final String token;
    private final Date expires;

    private AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Replaces the current token and tells every AccessTokenTracker. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        if (oldAccessToken != accessToken) {
            AccessTokenTracker.dispatch(oldAccessToken, accessToken);
        }
    }

    /**
     * Test only: logs in with this token string, valid for 60 days from now (null logs out).
     * Trackers hear the change at once.
     */
    public static void setTestToken(String token) {
        setCurrentAccessToken(token == null ? null
                : new AccessToken(token, new Date(System.currentTimeMillis() + LIFETIME_MILLIS)));
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
