/*
 * Final-field holder pairing decoded response data of type T with its request UUID, timestamp,
 * header map and optional raw uniData JSON.
 */
package com.caltanix.sdk.network.client;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

public final class NetworkResponse<T> {
    public final T data;
    public final String requestUUID;
    public final long timestamp;
    public final Map<String, Object> header;
    public final JsonObject uniData;

    public NetworkResponse(T data, String requestUUID, long timestamp) {
        this(data, requestUUID, timestamp, Collections.emptyMap(), null);
    }

    public NetworkResponse(T data, String requestUUID, long timestamp, Map<String, Object> header) {
        this(data, requestUUID, timestamp, header, null);
    }

    public NetworkResponse(T data, String requestUUID, long timestamp, Map<String, Object> header, JsonObject uniData) {
        this.data = data;
        this.requestUUID = requestUUID;
        this.timestamp = timestamp;
        // A null header becomes an unmodifiable empty map, so header is never null; a given map is
        // stored without copying.
        this.header = header != null ? header : Collections.emptyMap();
        this.uniData = uniData;
    }
}
