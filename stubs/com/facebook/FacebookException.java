// Stand-in for the Facebook Android SDK (com.facebook): sign-in never succeeds here; members as the app calls them.
package com.facebook;

/** An error reported by the Facebook SDK. */
public class FacebookException extends RuntimeException {
    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
