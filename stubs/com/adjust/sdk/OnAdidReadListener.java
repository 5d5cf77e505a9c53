// Stand-in for the Adjust attribution SDK's listener of the same name (the real SDK is not served here).
package com.adjust.sdk;

/**
 * Called by the local {@link Adjust} stand-in on the main thread.
 */
public interface OnAdidReadListener {
    /**
     * Receives the result.
     *
     * @param adid the value the stand-in delivers
     */
    void onAdidRead(String adid);
}
