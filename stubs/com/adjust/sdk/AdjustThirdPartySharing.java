// Stand-in for the Adjust attribution SDK's AdjustThirdPartySharing (the real SDK is not served here).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A third-party sharing setting: enabled or not, plus granular options per partner.
 */
public class AdjustThirdPartySharing {
    private final Boolean isEnabled;
    private final Map<String, Map<String, String>> granularOptions = new LinkedHashMap<>();

    /**
     * @param isEnabled whether sharing is on; null leaves it unchanged
     */
    public AdjustThirdPartySharing(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /** Adds one option for a partner. */
    public void addGranularOption(String partnerName, String key, String value) {
        Map<String, String> options = granularOptions.get(partnerName);
        if (options == null) {
            options = new LinkedHashMap<>();
            granularOptions.put(partnerName, options);
        }
        options.put(key, value);
    }

    /** @return whether sharing is on, or null */
    public Boolean isEnabled() {
        return isEnabled;
    }

    /** @return the options by partner, then by key */
    public Map<String, Map<String, String>> getGranularOptions() {
        return granularOptions;
    }
}
