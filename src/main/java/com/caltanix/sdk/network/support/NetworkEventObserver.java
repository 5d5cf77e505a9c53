/*
 * Callbacks a listener receives over a request's life: its start, success or failure with elapsed
 * seconds, each retry with attempt and delay, and network readiness.
 */
package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.NetworkError;

/**
 * Lifecycle observer callbacks.
 */
public interface NetworkEventObserver {
    void onRequestWillStart(RequestEvent event);
    void onRequestSucceed(RequestEvent event, double durationSeconds);
    void onRequestFailed(RequestEvent event, double durationSeconds, NetworkError error);
    void onRequestRetry(RequestEvent event, int attempt, double delaySeconds);
    void onNetworkReady();
}
