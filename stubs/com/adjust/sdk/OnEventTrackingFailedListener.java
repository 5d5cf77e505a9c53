// Stand-in for the Adjust attribution SDK's listener of the same name (the real SDK is not served here).
package com.adjust.sdk;

/**
 * Called by the local {@link Adjust} stand-in on the main thread.
 */
public interface OnEventTrackingFailedListener {
    /**
     * Receives the result.
     *
     * @param eventFailure the value the stand-in delivers
     */
    void onEventTrackingFailed(AdjustEventFailure eventFailure);
}
