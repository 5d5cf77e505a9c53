package com.caltanix.sdk.network.gateway;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One encoded gateway request, as {@link GatewayEncoder#encodeRaw} makes it: the envelope fields
 * sent in the body (or query), the RSA-encrypted AES key for the {@code X-Sign} header, and the
 * plain AES key kept on this side to decrypt the reply. Immutable; a request interceptor that
 * changes a request returns a new instance.
 */
public final class GatewayRequestPayload {

    /** Unique id of this request ({@code request_uuid}). */
    public final String requestUUID;
    /** Envelope version ({@code version}), e.g. {@code "v1"}. */
    public final String version;
    /** Creation time in ms since the epoch ({@code timestamp}). */
    public final long timestamp;
    /** Gateway action name ({@code action}). */
    public final String action;
    /** RSA protocol version sent as {@code X-Security-Version}. */
    public final String rsaPublicKeyVersion;
    /** The AES key, RSA-encrypted and Base64-encoded, sent as {@code X-Sign}. */
    public final String aesKey;
    /** The business data, AES-encrypted and Base64-encoded ({@code request_data}). */
    public final String encryptedRequestData;
    /** Device, app and user metadata ({@code metadata}); read-only. */
    public final Map<String, String> metadata;
    /** The plain AES key of this request; never sent, used to decrypt the reply. */
    public final byte[] plainAesKey;

    /**
     * @param requestUUID          unique request id
     * @param version              envelope version
     * @param timestamp            creation time in ms
     * @param action               gateway action
     * @param rsaPublicKeyVersion  RSA protocol version
     * @param encryptedAESKey      RSA-encrypted AES key (Base64)
     * @param encryptedRequestData AES-encrypted business data (Base64)
     * @param metadata             metadata, may be null
     * @param plainAesKey          the plain AES key
     */
    public GatewayRequestPayload(String requestUUID,
                                 String version,
                                 long timestamp,
                                 String action,
                                 String rsaPublicKeyVersion,
                                 String encryptedAESKey,
                                 String encryptedRequestData,
                                 Map<String, String> metadata,
                                 byte[] plainAesKey) {
        this.requestUUID = requestUUID;
        this.version = version;
        this.timestamp = timestamp;
        this.action = action;
        this.rsaPublicKeyVersion = rsaPublicKeyVersion;
        // This field holds the RSA-encrypted key, not the plain one; the plain key is plainAesKey.
        this.aesKey = encryptedAESKey;
        this.encryptedRequestData = encryptedRequestData;
        // The copy keeps the caller's later changes out of this payload and keeps insertion order.
        // A null map becomes an empty one, so toJSONBytes always writes metadata as an object, {}
        // at the least.
        this.metadata = metadata != null
                ? Collections.unmodifiableMap(new LinkedHashMap<>(metadata))
                : Collections.<String, String>emptyMap();
        // Never written by toJSONBytes or getMetadataJSONString, so it stays on this side.
        this.plainAesKey = plainAesKey;
    }

    /**
     * The JSON body of a POST, PUT or DELETE: {@code request_uuid}, {@code version},
     * {@code timestamp}, {@code action}, {@code request_data} and {@code metadata} (an object).
     *
     * @return the body as UTF-8
     * @throws JSONException when a value cannot be written
     */
    public byte[] toJSONBytes() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("request_uuid", requestUUID);
        body.put("version", version);
        // Written as a JSON number, not as a string.
        body.put("timestamp", timestamp);
        body.put("action", action);
        body.put("request_data", encryptedRequestData);
        // Nested as an object here, while getMetadataJSONString gives the same object as one
        // string for a query or form.
        body.put("metadata", new JSONObject(metadata));
        // Encoded as UTF-8, so non-ASCII metadata values are sent as multi-byte sequences.
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return {@link #metadata} as a JSON object string, for the query of a GET and the form of an
     * upload
     */
    public String getMetadataJSONString() {
        return new JSONObject(metadata).toString();
    }

    /**
     * Key under which identical requests in flight may share one exchange. The reply is encrypted
     * with this payload's own AES key, so only this same payload (same request UUID) may share it.
     *
     * @return {@code action + ":" + requestUUID}
     */
    public String getDedupKey() {
        // Example: action "login" and UUID "abc" give "login:abc". Two payloads of one action with
        // different UUIDs never share a key, since each reply can only be decrypted with its own
        // plainAesKey.
        return action + ":" + requestUUID;
    }
}
