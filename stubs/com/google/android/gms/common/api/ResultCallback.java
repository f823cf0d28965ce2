// Stand-in for Google Play services (com.google.android.gms.common): the API client connects at once on the main looper; members as the app calls them.
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
