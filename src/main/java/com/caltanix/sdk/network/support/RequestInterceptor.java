package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.gateway.GatewayRequestPayload;

/**
 * Intercepts and optionally modifies a request payload.
 */
public interface RequestInterceptor {
    /**
     * Returns the (possibly modified) payload.
     */
    GatewayRequestPayload intercept(GatewayRequestPayload request) throws NetworkError;
}
