/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener: Play
 * services are not served by any registry here.
 */
package com.google.android.gms.tasks;

/**
 * Called on the main thread once a task has completed, successfully or not.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
