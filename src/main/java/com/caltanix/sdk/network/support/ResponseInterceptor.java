package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.gateway.GatewayRawResponse;

/**
 * Intercepts and optionally modifies a raw gateway response.
 */
public interface ResponseInterceptor {
    /**
     * Returns the (possibly modified) raw response.
     */
    GatewayRawResponse intercept(GatewayRawResponse response) throws NetworkError;
}
