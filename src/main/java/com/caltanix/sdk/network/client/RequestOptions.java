/*
 * Collects per-request overrides through chainable setters that each return this same instance, so
 * calls can be strung together. Headers and cookies keep the order they were added in, and a pair
 * with a null name or value is dropped. All fields are public and mutable, so they can also be set
 * directly.
 */
package com.caltanix.sdk.network.client;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestOptions {
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final Map<String, String> cookies = new LinkedHashMap<>();

    /**
     * Null means no timeout override; setTimeoutSeconds is the only setter, and it fills this only
     * for a positive value.
     */
    public Long timeoutOverrideMs;
    public NetworkUrl baseUrlOverride;
    public String cacheControl;

    public boolean skipRequestInterceptors;
    public boolean skipResponseInterceptors;
    public boolean skipRetry;
    public boolean skipDedup = true;

    public BaseDecodeAdapter adapter;

    public RequestOptions addHeader(String name, String value) {
        if (name != null && value != null) headers.put(name, value);
        return this;
    }

    public RequestOptions addCookie(String name, String value) {
        if (name != null && value != null) cookies.put(name, value);
        return this;
    }

    public RequestOptions setTimeoutSeconds(double value) {
        // Seconds become milliseconds and the cast truncates: 1.5 gives 1500 and 0.0005 gives 0.
        // Zero or negative input leaves the earlier value unchanged.
        if (value > 0) this.timeoutOverrideMs = (long) (value * 1000.0);
        return this;
    }

    public RequestOptions setBaseUrl(NetworkUrl baseUrl) {
        this.baseUrlOverride = baseUrl;
        return this;
    }

    public RequestOptions setCacheControl(String value) {
        this.cacheControl = value;
        return this;
    }

    /**
     * Sets both interceptor flags together and does not touch skipRetry or skipDedup.
     */
    public RequestOptions skipAllInterceptors() {
        this.skipRequestInterceptors = true;
        this.skipResponseInterceptors = true;
        return this;
    }

    public RequestOptions skipRetry() {
        this.skipRetry = true;
        return this;
    }

    public RequestOptions skipDedup() {
        this.skipDedup = true;
        return this;
    }

    public RequestOptions setAdapter(BaseDecodeAdapter adapter) {
        this.adapter = adapter;
        return this;
    }
}
