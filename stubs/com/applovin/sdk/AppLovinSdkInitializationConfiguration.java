// Stand-in for the AppLovin SDK's AppLovinSdkInitializationConfiguration (com.applovin, not served here).
package com.applovin.sdk;

/**
 * How to start the SDK: the SDK key and the mediation provider.
 */
public final class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;

    private AppLovinSdkInitializationConfiguration(String sdkKey, String mediationProvider) {
        this.sdkKey = sdkKey;
        this.mediationProvider = mediationProvider;
    }

    /**
     * @param sdkKey the app's SDK key (manifest meta-data "applovin.sdk.key")
     * @return a builder
     * @throws IllegalArgumentException when the key is empty
     */
    public static Builder builder(String sdkKey) {
        if (sdkKey == null || sdkKey.isEmpty()) {
            throw new IllegalArgumentException("No AppLovin SDK key");
        }
        return new Builder(sdkKey);
    }

    /** @return the SDK key */
    public String getSdkKey() {
        return sdkKey;
    }

    /** @return the mediation provider */
    public String getMediationProvider() {
        return mediationProvider;
    }

    /** Builds the configuration. */
    public static final class Builder {
        private final String sdkKey;
        private String mediationProvider;

        private Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        /** Sets the mediation provider, such as {@link AppLovinMediationProvider#MAX}. */
        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        /** @return the configuration */
        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider);
        }
    }
}
