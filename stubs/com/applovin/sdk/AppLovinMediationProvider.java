// Stand-in for the AppLovin SDK's AppLovinMediationProvider (com.applovin, not served here).
package com.applovin.sdk;

/**
 * Names of mediation providers.
 */
public final class AppLovinMediationProvider {
    /** AppLovin's own mediation. */
    public static final String MAX = "max";

    private AppLovinMediationProvider() {
    }
}
