package com.caltanix.sdk.bi;

/**
 * What the BI queue signs and posts with: the app tag (sent as app id), the app key and the
 * endpoint. Made with {@link Builder}; immutable once built.
 */
public class CGBiConfig {

    private final String appId;
    private final String appKey;
    private final String endPoint;

    /**
     * Copies the builder's values, so changing the builder afterwards does not alter this config.
     */
    private CGBiConfig(Builder builder) {
        this.appId = builder.appId;
        this.appKey = builder.appKey;
        this.endPoint = builder.endPoint;
    }

    /**
     * @return the BI app tag
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @return the key the requests are signed with
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * @return the URL the events are posted to
     */
    public String getEndPoint() {
        return endPoint;
    }

    /**
     * Builds a {@link CGBiConfig}.
     */
    public static class Builder {
        private String appId;
        private String appKey;
        private String endPoint;

        /**
         * @param appId the BI app tag
         * @return this builder
         */
        public Builder addAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * @param appKey the signing key
         * @return this builder
         */
        public Builder addAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * @param endPoint the BI endpoint URL
         * @return this builder
         */
        public Builder addEndPoint(String endPoint) {
            this.endPoint = endPoint;
            return this;
        }

        /**
         * @return the config
         */
        public CGBiConfig build() {
            // No checks here: a field never set is null in the config. The builder may be reused,
            // and each build takes its current values.
            return new CGBiConfig(this);
        }
    }
}
