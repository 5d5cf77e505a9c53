/*
 * Gives every NetworkEventObserver callback an empty body, so a subclass overrides only the events
 * it cares about. Being abstract, it is used only through subclasses.
 */
package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.NetworkError;

/**
 * No-op default adapter.
 */
public abstract class NetworkEventAdapter implements NetworkEventObserver {
    @Override public void onRequestWillStart(RequestEvent event) {}
    @Override public void onRequestSucceed(RequestEvent event, double durationSeconds) {}
    @Override public void onRequestFailed(RequestEvent event, double durationSeconds, NetworkError error) {}
    @Override public void onRequestRetry(RequestEvent event, int attempt, double delaySeconds) {}
    @Override public void onNetworkReady() {}
}
