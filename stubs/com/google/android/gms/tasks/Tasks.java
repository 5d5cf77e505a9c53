// Stand-in for Play services' com.google.android.gms.tasks.Tasks (not served here): makes the
// completed tasks that the other stand-ins (Firebase, Play review, Play services) hand out.
package com.google.android.gms.tasks;

/**
 * Makes completed tasks.
 */
public final class Tasks {
    private Tasks() {
    }

    /** @return a task that succeeded with the result */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** @return a task that failed with the exception */
    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception == null ? new Exception("task failed") : exception);
    }
}
