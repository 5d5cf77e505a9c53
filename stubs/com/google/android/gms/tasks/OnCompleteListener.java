// Stand-in for Play services' com.google.android.gms.tasks.OnCompleteListener (not served here).
package com.google.android.gms.tasks;

/**
 * Hears that a {@link Task} has completed.
 *
 * @param <TResult> the result type
 */
public interface OnCompleteListener<TResult> {
    /**
     * Called on the main thread once the task is complete.
     *
     * @param task the completed task
     */
    void onComplete(Task<TResult> task);
}
