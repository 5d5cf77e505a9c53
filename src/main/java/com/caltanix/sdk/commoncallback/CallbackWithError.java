package com.caltanix.sdk.commoncallback;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Callback for operations with no result data: a null error means success.
 */
public interface CallbackWithError extends Proguard {

    /**
     * @param error null on success, otherwise the reason of the failure
     */
    void callbackWithError(CGError error);
}
