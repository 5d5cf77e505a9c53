package com.caltanix.sdk.network.client;

/**
 * HTTP method of a gateway request.
 */
public enum HttpMethod {
    /** Payload in the query string. */
    GET("GET"),
    /** Payload in a JSON body. */
    POST("POST"),
    /** Payload in a JSON body. */
    PUT("PUT"),
    /** Payload in a JSON body. */
    DELETE("DELETE");

    private final String rawValue;

    /**
     * Each raw value equals its constant's name; keep them equal, since getRawValue gives the wire
     * form.
     */
    HttpMethod(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * @return the method name as sent on the wire, e.g. {@code "POST"}
     */
    public String getRawValue() {
        return rawValue;
    }
}
