// Stand-in for Play services' com.google.android.gms.tasks.Task (not served here). The stand-ins
// that hand out tasks know their answer at once, so a Task is complete when made; its listeners
// are still called later, on the main thread, as with the real one.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of an operation: a result or an exception.
 *
 * @param <TResult> the result type
 */
public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** @return true: a task here is complete when made */
    public boolean isComplete() {
        return true;
    }

    /** @return whether the task ended with a result rather than an exception */
    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * @return the result
     * @throws IllegalStateException wrapping the exception when the task failed
     */
    public TResult getResult() {
        // A failed task throws IllegalStateException here, while the real Task throws
        // RuntimeExecutionException.
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /** @return the exception the task failed with, or null */
    public Exception getException() {
        return exception;
    }

    /**
     * Calls the listener on the main thread.
     *
     * @return this task
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }
        return this;
    }
}
