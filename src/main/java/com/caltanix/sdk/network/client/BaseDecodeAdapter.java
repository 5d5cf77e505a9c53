package com.caltanix.sdk.network.client;

import com.caltanix.sdk.network.gateway.GatewayRawResponse;

/**
 * Decodes a raw response body into a gateway response envelope.
 */
@FunctionalInterface
public interface BaseDecodeAdapter {
    /**
     * Throws NetworkError when the body cannot be decoded into an envelope.
     */
    GatewayRawResponse decodeEnvelope(byte[] responseBody) throws NetworkError;
}
