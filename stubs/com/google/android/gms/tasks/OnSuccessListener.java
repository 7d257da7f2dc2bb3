/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener: Play services
 * are not served by any registry here.
 */
package com.google.android.gms.tasks;

/**
 * Called on the main thread with the result of a task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
