// Stand-in for Play In-App Review's ReviewManager (com.google.android.play:review, not served here).
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/**
 * Asks for and runs the in-app review flow.
 */
public interface ReviewManager {
    /** @return a task with a ticket for one review flow */
    Task<ReviewInfo> requestReviewFlow();

    /**
     * Runs the review flow.
     *
     * @return a task that completes when the flow has ended
     */
    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
