// Stand-in for the Facebook Android SDK (com.facebook): sign-in never succeeds here; members as the app calls them.
package com.facebook;

/** A Facebook access token; none is ever issued by this stand-in. */
public final class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
