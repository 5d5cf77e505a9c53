// Stand-in for the Adjust attribution SDK's AdjustEventFailure (the real SDK is not served here).
package com.adjust.sdk;

import org.json.JSONObject;

/**
 * Result for an event that could not be tracked, made by the local {@link Adjust} stand-in.
 */
public class AdjustEventFailure {
    /** What the stand-in recorded for it (tokens, adid, parameters, message). */
    public JSONObject jsonResponse;

    AdjustEventFailure(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
