// Stand-in for Play In-App Review's ReviewManagerFactory (com.google.android.play:review, not
// served here). No store is reached and no screen opens: a review flow asked for with a ticket
// and an activity simply completes, as the real one does whether or not the user reviewed.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Makes the {@link ReviewManager}.
 */
public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    /**
     * @param context any context of the app
     * @return a review manager
     */
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                if (activity == null || reviewInfo == null) {
                    return Tasks.forException(new IllegalArgumentException("an activity and a ReviewInfo are needed"));
                }
                return Tasks.forResult(null);
            }
        };
    }
}
