// Stand-in for Google Play services tasks (com.google.android.gms.tasks): a task whose result is already known; members as the app calls them.
package com.google.android.gms.tasks;

/** Receives the result of a task that succeeded. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
