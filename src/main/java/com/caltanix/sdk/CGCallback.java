package com.caltanix.sdk;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

/**
 * Generic callback for SDK operations that answer with a JSON result or a CGError.
 */
public interface CGCallback extends Proguard {

    /**
     * Called when the operation succeeds.
     *
     * @param result the operation's result, may be empty
     */
    void onSuccess(JSONObject result);

    /**
     * Called when the operation fails.
     *
     * @param error the reason of the failure
     */
    void onError(CGError error);
}
