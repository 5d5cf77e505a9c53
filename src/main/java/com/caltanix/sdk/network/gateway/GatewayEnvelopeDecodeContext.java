package com.caltanix.sdk.network.gateway;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decode context passed to {@link GatewayDecoder#decodeEnvelope}: the request's plain AES key
 * and the HTTP response headers.
 */
public final class GatewayEnvelopeDecodeContext {

    /** Raw AES key used for this request; only required when decrypting. */
    public final byte[] requestPlainAesKey;

    /** HTTP response headers; an unmodifiable copy is stored. */
    public final Map<String, String> responseHttpHeaders;

    /**
     * The key array is stored as given, so later changes to it are visible here. Headers are
     * copied in their original order. A null or empty map becomes an empty map.
     */
    public GatewayEnvelopeDecodeContext(byte[] requestPlainAesKey, Map<String, String> responseHttpHeaders) {
        this.requestPlainAesKey = requestPlainAesKey;
        if (responseHttpHeaders == null || responseHttpHeaders.isEmpty()) {
            this.responseHttpHeaders = Collections.emptyMap();
        } else {
            this.responseHttpHeaders = Collections.unmodifiableMap(new LinkedHashMap<>(responseHttpHeaders));
        }
    }
}
