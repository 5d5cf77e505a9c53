// Stand-in for the Adjust attribution SDK's AdjustEventSuccess (the real SDK is not served here).
package com.adjust.sdk;

import org.json.JSONObject;

/**
 * Result for a tracked event, made by the local {@link Adjust} stand-in.
 */
public class AdjustEventSuccess {
    /** What the stand-in recorded for it (tokens, adid, parameters, message). */
    public JSONObject jsonResponse;

    AdjustEventSuccess(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
