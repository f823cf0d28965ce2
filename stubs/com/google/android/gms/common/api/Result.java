// Stand-in for Google Play services (com.google.android.gms.common): the API client connects at once on the main looper; members as the app calls them.
package com.google.android.gms.common.api;

/** A result that carries a Status. */
public interface Result {
    Status getStatus();
}
