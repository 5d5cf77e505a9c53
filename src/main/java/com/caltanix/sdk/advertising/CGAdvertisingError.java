package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

/**
 * Advertising errors that have no constant in {@link CGError}. Each method builds a fresh CGError
 * through createUnKnowError, so callers never share one error instance.
 */
public class CGAdvertisingError {

    /** Topon's ad id error code, in the free block after Max's 3380-3382. */
    public static final int AD_TOPON_ID_NULL_ERROR = 3390;

    /**
     * @return the error for a Topon ad with no ad unit id
     */
    public static CGError AdToponIdNullError() {
        // The code 3390 goes with a fixed message; the missing unit is not named in it.
        return CGError.createUnKnowError(AD_TOPON_ID_NULL_ERROR, "Topon: AD ID is null");
    }
}
