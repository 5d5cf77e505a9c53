/*
 * Builds encrypted gateway requests. encodeRaw generates a fresh AES key, encrypts the request
 * bytes with it in ECB mode, and encrypts the key itself with the RSA public key. It also gathers
 * device metadata, a random UUID and a millisecond timestamp, and keeps the plain key in the
 * payload. buildTransportRequest turns that payload into a GET with query parameters or a
 * JSON-bodied request, then merges the caller's headers, cookies and Cache-Control. For multipart
 * uploads, buildUploadPlaceholder supplies the headers and buildUploadFormFields supplies the same
 * fields as form values.
 */
package com.caltanix.sdk.network.gateway;

import com.caltanix.sdk.network.client.HttpMethod;
import com.caltanix.sdk.network.client.NetworkConfiguration;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.RequestOptions;
import com.caltanix.sdk.network.crypto.CryptoException;
import com.caltanix.sdk.network.crypto.CryptoService;
import com.caltanix.sdk.network.crypto.RSAKeyManager;
import com.caltanix.sdk.network.engine.TransportHttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Encodes request into GatewayRequestPayload and builds URL + body bytes.
 */
public final class GatewayEncoder {

    private GatewayEncoder() {}

    /**
     * Encodes a payload without resolving URL yet.
     */
    public static GatewayRequestPayload encodeRaw(byte[] requestData, String action, NetworkConfiguration configuration) throws NetworkError {
        // All three crypto steps share one try, so any CryptoException becomes an encryption error
        // and no payload is built.
        CryptoService crypto = CryptoService.getInstance();
        byte[] aesKey;
        String encryptedRequestData;
        String encryptedAESKey;
        try {
            // Each call makes a new key, so a response can only be decrypted with the key from its
            // own payload.
            aesKey = crypto.generateAESKey();
            encryptedRequestData = crypto.aesECBEncrypt(requestData, aesKey);
            encryptedAESKey = crypto.rsaEncrypt(aesKey, RSAKeyManager.getInstance().getPublicKey());
        } catch (CryptoException e) {
            throw NetworkError.encryption(e);
        }

        java.util.Map<String, String> collected = InternalDeviceInfo.collect(configuration.applicationContext, configuration.deviceInfoProvider);
        // The collected device info is copied into a new HashMap used as the payload metadata.
        Map<String, String> metadata = new HashMap<>(collected);
        long timestamp = System.currentTimeMillis();
        String requestUUID = UUID.randomUUID().toString();

        // The RSA protocol version is chosen by the key manager based on the configured
        // protocolVersion.
        String rpv = RSAKeyManager.getInstance().getEffectiveRsaProtocolVersion(configuration.protocolVersion);

        // The arguments are: UUID, the fixed version "v1", timestamp, action, RSA version,
        // encrypted key, encrypted data, metadata, and the plain AES key.
        return new GatewayRequestPayload(
            requestUUID,
            "v1",
            timestamp,
            action,
            rpv,
            encryptedAESKey,
            encryptedRequestData,
            metadata,
            aesKey);
    }

    /**
     * Builds a transport request: query parameters for GET, JSON body otherwise.
     * If {@code options.baseUrlOverride} is non-null, it replaces {@code url}.
     */
    public static TransportHttpRequest buildTransportRequest(
        GatewayRequestPayload payload,
        NetworkUrl defaultUrl,
        HttpMethod method,
        double timeoutSeconds,
        RequestOptions options
    ) throws NetworkError {
        RequestOptions opts = options != null ? options : new RequestOptions();
        NetworkUrl url = opts.baseUrlOverride != null ? opts.baseUrlOverride : defaultUrl;
        // Seconds become milliseconds and are truncated: 2.5 gives 2500 and 0.0005 gives 0. A
        // non-null timeoutOverrideMs takes precedence.
        long systemTimeoutMs = (long) (timeoutSeconds * 1000);
        long timeoutMs = opts.timeoutOverrideMs != null ? opts.timeoutOverrideMs : systemTimeoutMs;

        TransportHttpRequest.Builder builder = TransportHttpRequest.builder();
        builder.timeoutMs(timeoutMs);
        builder.addHeader("X-Sign", payload.aesKey);
        builder.addHeader("X-Security-Version", payload.rsaPublicKeyVersion);

        // GET sends no body and no Content-Type. POST and every other method send the payload as a
        // JSON body.
        switch (method) {
            case GET: {
                builder.method("GET");
                NetworkUrl queryUrl = appendQuery(url, payload);
                builder.url(queryUrl.toString());
                break;
            }
            case POST:
            default:
                builder.method(method.getRawValue());
                builder.url(url.toString());
                try {
                    // A failure to serialize the payload becomes an unknown error rather than an
                    // encryption error.
                    builder.body(payload.toJSONBytes(), JSON_UTF8);
                } catch (Exception e) {
                    throw NetworkError.unknown(e);
                }
                builder.addHeader("Content-Type", JSON_HEADER);
                break;
        }

        // The caller's Cookie header (matched ignoring case) is held back so it can be merged with
        // the cookies map. If several variants exist, the last one seen wins.
        String existingCookie = null;
        for (java.util.Map.Entry<String, String> e : opts.headers.entrySet()) {
            if ("Cookie".equalsIgnoreCase(e.getKey())) {
                existingCookie = e.getValue();
                continue;
            }
            builder.addHeader(e.getKey(), e.getValue());
        }
        if (!opts.cookies.isEmpty()) {
            StringBuilder cookieHeader = new StringBuilder();
            for (java.util.Map.Entry<String, String> c : opts.cookies.entrySet()) {
                if (cookieHeader.length() > 0) cookieHeader.append("; ");
                cookieHeader.append(c.getKey()).append("=").append(c.getValue());
            }
            // For example, a Cookie header "a=1" plus cookies {b: "2"} produces "a=1; b=2".
            if (existingCookie != null) {
                builder.addHeader("Cookie", existingCookie + "; " + cookieHeader);
            } else {
                builder.addHeader("Cookie", cookieHeader.toString());
            }
        } else if (existingCookie != null) {
            builder.addHeader("Cookie", existingCookie);
        }

        // An empty cacheControl string adds no header.
        if (opts.cacheControl != null && !opts.cacheControl.isEmpty()) {
            builder.addHeader("Cache-Control", opts.cacheControl);
        }

        return builder.build();
    }

    /**
     * Minimal {@link TransportHttpRequest} for multipart upload.
     * Body bytes are empty; headers include cookies/cache-control, {@code X-Request-UUID} and, as
     * on every gateway request, {@code X-Sign} and {@code X-Security-Version}.
     */
    public static TransportHttpRequest buildUploadPlaceholder(
        GatewayRequestPayload payload,
        NetworkUrl defaultUrl,
        long timeoutMs,
        RequestOptions options
    ) {
        RequestOptions opts = options != null ? options : new RequestOptions();
        NetworkUrl url = opts.baseUrlOverride != null ? opts.baseUrlOverride : defaultUrl;
        TransportHttpRequest.Builder builder = TransportHttpRequest.builder();
        builder.method("POST");
        builder.url(url.toString());
        builder.timeoutMs(timeoutMs);
        builder.addHeader("X-Request-UUID", payload.requestUUID);
        builder.addHeader("X-Sign", payload.aesKey);
        builder.addHeader("X-Security-Version", payload.rsaPublicKeyVersion);
        // The body is empty with a null content type, and no Content-Type header is set here.
        builder.body(new byte[0], null);

        // Unlike buildTransportRequest, a Cookie entry in the caller's headers is dropped here;
        // only the cookies map is sent.
        for (java.util.Map.Entry<String, String> e : opts.headers.entrySet()) {
            if ("Cookie".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            builder.addHeader(e.getKey(), e.getValue());
        }
        if (!opts.cookies.isEmpty()) {
            StringBuilder cookieHeader = new StringBuilder();
            for (java.util.Map.Entry<String, String> c : opts.cookies.entrySet()) {
                if (cookieHeader.length() > 0) cookieHeader.append("; ");
                cookieHeader.append(c.getKey()).append("=").append(c.getValue());
            }
            builder.addHeader("Cookie", cookieHeader.toString());
        }
        if (opts.cacheControl != null && !opts.cacheControl.isEmpty()) {
            builder.addHeader("Cache-Control", opts.cacheControl);
        }
        return builder.build();
    }

    public static final String JSON_HEADER = "application/json";
    public static final String JSON_UTF8 = "application/json; charset=utf-8";

    /**
     * The query carries request_uuid, version, timestamp, action, request_data and metadata; the
     * RSA version travels only in the X-Security-Version header.
     */
    private static NetworkUrl appendQuery(NetworkUrl url, GatewayRequestPayload payload) {
        NetworkUrl.Builder urlBuilder = url.newBuilder();
        urlBuilder.addQueryParameter("request_uuid", payload.requestUUID);
        urlBuilder.addQueryParameter("version", payload.version);
        urlBuilder.addQueryParameter("timestamp", String.valueOf(payload.timestamp));
        urlBuilder.addQueryParameter("action", payload.action);
        urlBuilder.addQueryParameter("request_data", payload.encryptedRequestData);
        urlBuilder.addQueryParameter("metadata", payload.getMetadataJSONString());
        return urlBuilder.build();
    }

    /** Form fields for multipart upload. */
    public static Map<String, String> buildUploadFormFields(GatewayRequestPayload payload) {
        Map<String, String> m = new HashMap<>();
        m.put("request_uuid", payload.requestUUID);
        m.put("version", payload.version);
        m.put("timestamp", String.valueOf(payload.timestamp));
        m.put("action", payload.action);
        m.put("request_data", payload.encryptedRequestData);
        m.put("metadata", payload.getMetadataJSONString());
        return m;
    }
}
