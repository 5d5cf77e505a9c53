package com.caltanix.sdk.network.engine;

import java.util.Collections;
import java.util.Map;

/**
 * What a {@link NetworkEngine} got back for one HTTP exchange, whatever the status.
 */
public final class EngineResponse {

    /** HTTP status code. */
    public final int code;

    /** Response body; empty when there is none. */
    public final byte[] body;

    /** Response headers by name as received; repeated headers are joined with ", ". */
    public final Map<String, String> headers;

    /**
     * @param code    HTTP status code
     * @param body    body, null for none
     * @param headers headers, null for none
     */
    public EngineResponse(int code, byte[] body, Map<String, String> headers) {
        this.code = code;
        // A null body becomes an empty array, so callers can read body without a null check.
        this.body = body != null ? body : new byte[0];
        // Headers are wrapped read-only; a null map becomes an empty one.
        this.headers = headers != null ? Collections.unmodifiableMap(headers) : Collections.<String, String>emptyMap();
    }
}
