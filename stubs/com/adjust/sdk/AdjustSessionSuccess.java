// Stand-in for the Adjust attribution SDK's AdjustSessionSuccess (the real SDK is not served here).
package com.adjust.sdk;

import org.json.JSONObject;

/**
 * Result for a tracked session, made by the local {@link Adjust} stand-in.
 */
public class AdjustSessionSuccess {
    /** What the stand-in recorded for it (tokens, adid, parameters, message). */
    public JSONObject jsonResponse;

    AdjustSessionSuccess(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
