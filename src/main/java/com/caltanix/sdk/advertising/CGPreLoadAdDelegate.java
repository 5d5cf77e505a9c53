/*
 * Callbacks for the outcome of an ad preload request, each keyed by its preload id: success,
 * failure with an error, or exhaustion.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGPreLoadAdDelegate extends Proguard {
    void onAdPreloaded(String preloadId);

    void onAdFailedToPreload(String preloadId, CGError error);

    void onAdPreloadedExhaustedForPreloadID(String preloadId);
}
