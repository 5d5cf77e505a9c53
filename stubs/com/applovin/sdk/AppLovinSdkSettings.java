// Stand-in for the AppLovin SDK's AppLovinSdkSettings (com.applovin, not served here): it keeps
// what it is set to.
package com.applovin.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK settings: extra parameters, verbose logging, mute and the user identifier.
 */
public final class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private boolean verboseLogging;
    private boolean muted;
    private String userIdentifier;

    AppLovinSdkSettings() {
    }

    /** Sets an extra parameter; a null value removes it. */
    public synchronized void setExtraParameter(String key, String value) {
        if (value == null) {
            extraParameters.remove(key);
        } else {
            extraParameters.put(key, value);
        }
    }

    /** Turns verbose logging on or off. */
    public synchronized void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    /** Mutes or unmutes ads. */
    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** Sets the id of the app's user ("" clears it). */
    public synchronized void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /** @return the extra parameters */
    public synchronized Map<String, String> getExtraParameters() {
        return Collections.unmodifiableMap(new HashMap<>(extraParameters));
    }

    /** @return whether ads are muted */
    public synchronized boolean isMuted() {
        return muted;
    }

    /** @return the user identifier, or null */
    public synchronized String getUserIdentifier() {
        return userIdentifier;
    }
}
