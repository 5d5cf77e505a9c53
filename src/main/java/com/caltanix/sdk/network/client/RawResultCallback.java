/*
 * Delivers the response headers, the undecoded gateway envelope and any NetworkError together in
 * one completion call.
 */
package com.caltanix.sdk.network.client;

import com.caltanix.sdk.network.gateway.GatewayRawResponse;

import java.util.Map;

public interface RawResultCallback {
    void onComplete(Map<String, Object> header,
                    GatewayRawResponse rawResponse,
                    NetworkError error);
}
