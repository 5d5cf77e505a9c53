// Stand-in for Play In-App Review's ReviewInfo (com.google.android.play:review, not served here).
package com.google.android.play.core.review;

/**
 * A ticket for one review flow, from {@link ReviewManager#requestReviewFlow()}.
 */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
