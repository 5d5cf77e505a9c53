package com.caltanix.sdk.marketing.adjust.deeplink;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * A share link the game asks for, as the Unity side sends it in JSON ({@code {"payload":"..."}}).
 * The field name is the JSON key, so it is kept from shrinking.
 */
public class ShortDynamicLinkBean implements Proguard {

    /** What the receiver of the link gets back, e.g. an invite code; may be empty. */
    public String payload;

    /**
     * @return the payload, never null
     */
    public String getPayload() {
        // A missing JSON key leaves the field null; callers get an empty string instead, so none
        // need a null check.
        return payload == null ? "" : payload;
    }
}
