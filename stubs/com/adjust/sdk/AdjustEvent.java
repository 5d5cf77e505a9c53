// Stand-in for the Adjust attribution SDK's AdjustEvent (the real SDK is not served here).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event to track: its token and callback parameters.
 */
public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();

    /**
     * @param eventToken the event token from the Adjust dashboard
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Adds a callback parameter; a repeated key replaces the earlier value.
     */
    public void addCallbackParameter(String key, String value) {
        // Null or empty keys are kept; the real SDK drops them.
        callbackParameters.put(key, value);
    }

    /**
     * @return the event token
     */
    public String getEventToken() {
        return eventToken;
    }

    /**
     * @return the callback parameters in the order they were added
     */
    public Map<String, String> getCallbackParameters() {
        return callbackParameters;
    }
}
