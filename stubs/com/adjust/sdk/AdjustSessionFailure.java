// Stand-in for the Adjust attribution SDK's AdjustSessionFailure (the real SDK is not served here).
package com.adjust.sdk;

import org.json.JSONObject;

/**
 * Result for a session that could not be tracked, made by the local {@link Adjust} stand-in.
 */
public class AdjustSessionFailure {
    /** What the stand-in recorded for it (tokens, adid, parameters, message). */
    public JSONObject jsonResponse;

    AdjustSessionFailure(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
