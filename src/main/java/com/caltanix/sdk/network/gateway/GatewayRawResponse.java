/*
 * An immutable holder for one decoded envelope. Every constructor chains down to the
 * seven-argument one taking a GatewayBusinessLayer. The overloads with flat status, message and
 * data build a business layer whose uniContext and uniCause are null. The final constructor
 * replaces a null business with GatewayBusinessLayer.empty() and a null header with an empty map,
 * but stores rawJSON and uniData exactly as given, so either can be null.
 */
package com.caltanix.sdk.network.gateway;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

/**
 * Parsed gateway response envelope.
 */
public final class GatewayRawResponse {

    public final String requestUUID;
    public final long timestamp;
    public final int errorCode;
    public final GatewayBusinessLayer business;
    /**
     * The whole envelope as Maps and Lists, as supplied by the caller.
     */
    public final Map<String, Object> rawJSON;
    public final Map<String, Object> header;
    /**
     * Non-null only when the decoder found uni_data as a JSON object.
     */
    public final JsonObject uniData;

    public GatewayRawResponse(String requestUUID,
                              long timestamp,
                              int errorCode,
                              Integer responseStatus,
                              String responseMessage,
                              Object businessDataJSON,
                              Map<String, Object> rawJSON) {
        this(requestUUID, timestamp, errorCode, responseStatus, responseMessage, businessDataJSON, rawJSON,
            Collections.emptyMap());
    }

    public GatewayRawResponse(String requestUUID,
                              long timestamp,
                              int errorCode,
                              Integer responseStatus,
                              String responseMessage,
                              Object businessDataJSON,
                              Map<String, Object> rawJSON,
                              Map<String, Object> header) {
        this(requestUUID, timestamp, errorCode, responseStatus, responseMessage, businessDataJSON, rawJSON,
            header, null);
    }

    public GatewayRawResponse(String requestUUID,
                              long timestamp,
                              int errorCode,
                              Integer responseStatus,
                              String responseMessage,
                              Object businessDataJSON,
                              Map<String, Object> rawJSON,
                              Map<String, Object> header,
                              JsonObject uniData) {
        // Constructors with flat arguments cannot set uniContext or uniCause; callers needing them
        // must pass a GatewayBusinessLayer.
        this(requestUUID, timestamp, errorCode,
            new GatewayBusinessLayer(responseStatus, responseMessage, businessDataJSON),
            rawJSON, header, uniData);
    }

    public GatewayRawResponse(String requestUUID,
                              long timestamp,
                              int errorCode,
                              GatewayBusinessLayer business,
                              Map<String, Object> rawJSON,
                              Map<String, Object> header) {
        this(requestUUID, timestamp, errorCode, business, rawJSON, header, null);
    }

    public GatewayRawResponse(String requestUUID,
                              long timestamp,
                              int errorCode,
                              GatewayBusinessLayer business,
                              Map<String, Object> rawJSON,
                              Map<String, Object> header,
                              JsonObject uniData) {
        this.requestUUID = requestUUID;
        this.timestamp = timestamp;
        this.errorCode = errorCode;
        // The null substitution guarantees that validate can read business.uniContext without a
        // null check.
        this.business = business != null ? business : GatewayBusinessLayer.empty();
        this.rawJSON = rawJSON;
        this.header = header != null ? header : Collections.emptyMap();
        this.uniData = uniData;
    }
}
