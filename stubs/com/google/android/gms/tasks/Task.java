// Stand-in for Google Play services tasks (com.google.android.gms.tasks): a task whose result is already known; members as the app calls them.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** The result of an operation; its listeners are called on the main looper. */
public class Task<TResult> {
    private final TResult result;

    /** A task that has already succeeded with result (which may be null). */
    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
