package com.caltanix.sdk.network.client;

/**
 * Contract the client uses to send a request: action name, encoded body and timeout.
 */
public interface GatewayRequest {

    /**
     * @return gateway action
     */
    String getAction();

    /**
     * @return encoded request data
     */
    byte[] encodeRequestData() throws Exception;

    /**
     * @return timeout interval seconds
     */
    double getTimeoutIntervalSeconds();
}
