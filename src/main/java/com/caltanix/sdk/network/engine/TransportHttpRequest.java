package com.caltanix.sdk.network.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request as a {@link NetworkEngine} sends it: method, full URL, headers, optional body
 * and timeout. Built with {@link #builder()}; immutable once built.
 */
public final class TransportHttpRequest {

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final byte[] body;
    private final String contentType;
    private final long timeoutMs;

    private TransportHttpRequest(Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        // Copies the builder's headers, so later addHeader calls on the same builder do not change
        // a request already built; the LinkedHashMap keeps the order the headers were added in.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.body = builder.body;
        this.contentType = builder.contentType;
        this.timeoutMs = builder.timeoutMs;
    }

    /**
     * @return a new builder (method GET, no headers, no body, no timeout)
     */
    public static Builder builder() {
        return new Builder();
    }

    /** @return the method name, e.g. {@code "POST"} */
    public String getMethod() {
        return method;
    }

    /** @return the full URL, query included */
    public String getUrl() {
        return url;
    }

    /** @return the headers in the order they were added (read-only) */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** @return the body, or null for none */
    public byte[] getBody() {
        return body;
    }

    /** @return the body's media type, or null */
    public String getContentType() {
        return contentType;
    }

    /** @return the timeout of the whole exchange in ms; 0 or less for the engine's default */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Builder of {@link TransportHttpRequest}.
     */
    public static final class Builder {
        /**
         * GET stays the method when method() is never called.
         */
        private String method = "GET";
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] body;
        private String contentType;
        /**
         * Left at 0 unless set, which getTimeoutMs documents as the engine's default.
         */
        private long timeoutMs;

        private Builder() {
        }

        /** Sets the method name, e.g. {@code "PUT"}. */
        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /** Sets the full URL. */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** Sets a header, replacing one of the same name; a null value is ignored. */
        public Builder addHeader(String name, String value) {
            // A null name or value is dropped without touching an earlier header of that name, so
            // this cannot remove a header.
            if (name != null && value != null) {
                headers.put(name, value);
            }
            return this;
        }

        /** Sets the body and its media type (either may be null). */
        public Builder body(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
            return this;
        }

        /** Sets the timeout of the whole exchange in ms. */
        public Builder timeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        /**
         * @return the request
         * @throws IllegalStateException when no URL is set
         */
        public TransportHttpRequest build() {
            // An empty URL is refused like a missing one. The method is not checked, so a null
            // passed to method() stays null.
            if (url == null || url.isEmpty()) {
                throw new IllegalStateException("url required");
            }
            return new TransportHttpRequest(this);
        }
    }
}
