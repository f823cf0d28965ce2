// Stand-in for Google Play services (com.google.android.gms.common): the API client connects at once on the main looper; members as the app calls them.
package com.google.android.gms.common;

/** The outcome of a failed connection to Play services. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
