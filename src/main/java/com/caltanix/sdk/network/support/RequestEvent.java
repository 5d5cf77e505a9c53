/*
 * Records one request's action, UUID, HTTP method and creation time, replacing null inputs with
 * "", "" and POST so observers never receive nulls.
 */
package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.HttpMethod;

/**
 * Immutable request lifecycle event.
 */
public final class RequestEvent {

    public final String action;
    public final String requestUUID;
    public final HttpMethod method;
    public final long timestampMs;

    public RequestEvent(String action, String requestUUID, HttpMethod method) {
        this.action = (action != null) ? action : "";
        this.requestUUID = (requestUUID != null) ? requestUUID : "";
        this.method = (method != null) ? method : HttpMethod.POST;
        // The time is taken when the event is constructed, in epoch milliseconds, not when the
        // request was sent.
        this.timestampMs = System.currentTimeMillis();
    }
}
