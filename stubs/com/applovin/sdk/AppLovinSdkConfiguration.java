// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration (com.applovin, not served here).
package com.applovin.sdk;

/**
 * What the SDK learned at start; the code only receives it.
 */
public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
