// Stand-in for Google Play services (com.google.android.gms.common): the API client connects at once on the main looper; members as the app calls them.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result already known, handed to its callback on the main looper. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
