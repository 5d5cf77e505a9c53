// Stand-in for the Adjust attribution SDK's AdjustAttribution (the real SDK is not served here).
package com.adjust.sdk;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where an install came from. The local {@link Adjust} stand-in fills it from its config or from
 * what a test gives with {@link Adjust#setAttribution(AdjustAttribution)}.
 */
public class AdjustAttribution {
    /** Token of the tracker the install is attributed to. */
    public String trackerToken;
    /** Name of that tracker. */
    public String trackerName;
    /** Network of the tracker. */
    public String network;
    /** Campaign of the tracker. */
    public String campaign;
    /** Click label of the tracker link. */
    public String clickLabel;
    /** Facebook install referrer, if any. */
    public String fbInstallReferrer;

    /**
     * @return the fields that are set, under snake_case keys
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        put(map, "tracker_token", trackerToken);
        put(map, "tracker_name", trackerName);
        put(map, "network", network);
        put(map, "campaign", campaign);
        put(map, "click_label", clickLabel);
        put(map, "fb_install_referrer", fbInstallReferrer);
        return map;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @Override
    public String toString() {
        return new JSONObject(toMap()).toString();
    }
}
