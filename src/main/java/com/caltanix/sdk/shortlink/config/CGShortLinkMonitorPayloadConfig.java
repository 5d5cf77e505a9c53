package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

/**
 * What a payload watcher listens for: its type and, optionally, the link prefix (e.g. the web
 * shop's deep link) an incoming link must start with. Without a prefix it takes the payload links
 * that no prefixed watcher claims.
 */
public class CGShortLinkMonitorPayloadConfig {

    private final CGBuildShortLinkType type;
    private final String requestUrl;

    /**
     * build() checks nothing, so the type is null if Builder.type was never called.
     */
    private CGShortLinkMonitorPayloadConfig(Builder builder) {
        this.type = builder.type;
        this.requestUrl = builder.requestUrl;
    }

    /**
     * @return the watcher's type
     */
    public CGBuildShortLinkType getType() {
        return type;
    }

    /**
     * @return the link prefix, or null
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Builds a {@link CGShortLinkMonitorPayloadConfig}.
     */
    public static class Builder {
        private CGBuildShortLinkType type;
        /**
         * Null means no prefix, which makes this the fallback watcher for payload links no
         * prefixed watcher claims.
         */
        private String requestUrl;

        /**
         * @param type the watcher's type
         * @return this builder
         */
        public Builder type(CGBuildShortLinkType type) {
            this.type = type;
            return this;
        }

        /**
         * @param requestUrl the prefix incoming links must start with
         * @return this builder
         */
        public Builder requestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
            return this;
        }

        /**
         * @return the config
         */
        public CGShortLinkMonitorPayloadConfig build() {
            return new CGShortLinkMonitorPayloadConfig(this);
        }
    }
}
