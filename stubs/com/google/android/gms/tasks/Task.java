/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task: Play services are not
 * served by any registry here. Every task of the stand-ins is already completed when it is handed
 * out; its listeners are called on the main thread (a Handler on the main Looper), after the
 * caller's current message, as Play services call them.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The completed result of an operation: a result, or the exception it failed with.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * A task that succeeded with the given result.
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /**
     * A task that failed with the given exception.
     */
    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * The result; throws an IllegalStateException holding the failure when the task failed.
     */
    public TResult getResult() {
        if (exception != null) {
            // Play services throw RuntimeExecutionException here instead.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /**
     * Calls the listener on the main thread with this task.
     */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * Calls the listener on the main thread with the result when the task succeeded, unless the
     * activity has been destroyed by then.
     */
    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Play services drop the listener at the activity's onStop, not only once it
                    // is destroyed.
                    if (!activity.isDestroyed()) {
                        listener.onSuccess(result);
                    }
                }
            });
        }
        return this;
    }
}
