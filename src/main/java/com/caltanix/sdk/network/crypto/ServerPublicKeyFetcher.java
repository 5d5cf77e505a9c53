package com.caltanix.sdk.network.crypto;

import android.util.Base64;

import com.caltanix.sdk.network.client.NetworkConfiguration;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.engine.EngineResponse;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.engine.TransportHttpRequest;
import com.caltanix.sdk.network.support.NetworkLogger;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Map;

/**
 * Fetches the gateway's business public key, checks that the configured root key signed it, and
 * stores it through {@link RSAKeyManager} (key and protocol version).
 *
 * <p>Exchange: a GET of {@code publicKeyFetchUrl} (a POST of {@code publicKeyFetchPostBody} with
 * {@code publicKeyFetchContentType} when a body is configured). The reply body is a JSON object
 * {@code {"public_key": "<PEM>", "version": "<protocol version>", "root_version": "<root key
 * version>"}} ({@code root_version} optional); the response header {@value #SIGNATURE_HEADER}
 * carries the RS256 signature of the exact body bytes, Base64URL-encoded, made with the root key
 * ({@code publicKeySignatureRootPem}). A stated {@code root_version} must equal
 * {@code publicKeySignatureRootVersion} when that is set. Keys may be X.509 ("PUBLIC KEY") or
 * PKCS#1 ("RSA PUBLIC KEY") PEM; the business key is stored as X.509 PEM.</p>
 */
public final class ServerPublicKeyFetcher {

    /** Response header with the body's signature. */
    public static final String SIGNATURE_HEADER = "X-Signature";

    private static final String PKCS1_BEGIN = "-----BEGIN RSA PUBLIC KEY-----";
    private static final String PKCS1_END = "-----END RSA PUBLIC KEY-----";

    private ServerPublicKeyFetcher() {
    }

    /**
     * Runs the exchange, verifies the document and persists the key. Blocks the calling thread.
     *
     * @param cfg    the client setup (fetch URL, root key and version)
     * @param engine the transport
     * @throws NetworkError {@code http} on a non-2xx reply; {@code publicKey} when the root key
     *                      is missing, the document or signature is bad, or the key does not parse;
     *                      whatever the engine throws when the exchange fails
     */
    public static void fetchAndPersist(NetworkConfiguration cfg, NetworkEngine engine) throws NetworkError {
        if (cfg == null || cfg.publicKeyFetchUrl == null || engine == null) {
            throw NetworkError.publicKeyNotReady("public key fetch not configured", null);
        }
        // Without a root key nothing could be verified, so the fetch fails before any network
        // request.
        if (cfg.publicKeySignatureRootPem == null || cfg.publicKeySignatureRootPem.trim().isEmpty()) {
            throw NetworkError.publicKeyNotReady("no signature root key to verify the public key", null);
        }
        PublicKey rootKey;
        try {
            // Parsed before the exchange, so a bad configured root key fails without a round trip.
            rootKey = parsePem(cfg.publicKeySignatureRootPem);
        } catch (CryptoException e) {
            throw NetworkError.publicKeyNotReady("invalid signature root key", e);
        }

        TransportHttpRequest.Builder builder = TransportHttpRequest.builder()
                .url(cfg.publicKeyFetchUrl.toString())
                .timeoutMs((long) (cfg.timeoutIntervalSeconds * 1000));
        // A configured body turns the exchange into a POST; otherwise it is a GET with no body.
        if (cfg.publicKeyFetchPostBody != null) {
            builder.method("POST").body(cfg.publicKeyFetchPostBody, cfg.publicKeyFetchContentType);
        } else {
            builder.method("GET");
        }
        EngineResponse response = engine.send(builder.build());
        if (response.code < 200 || response.code > 299) {
            // At most 16384 bytes of the reply go into the error.
            throw NetworkError.http(response.code, "public key fetch failed",
                    NetworkLogger.utf8BodySnippet(response.body, 16384));
        }

        // HTTP header names are case-insensitive; the first matching entry wins.
        String signature = headerIgnoreCase(response.headers, SIGNATURE_HEADER);
        if (signature == null || signature.trim().isEmpty()) {
            throw NetworkError.publicKeyNotReady("public key document is not signed (" + SIGNATURE_HEADER + " missing)", null);
        }
        CryptoService crypto = CryptoService.getInstance();
        try {
            // The signature covers the raw body bytes, so it is checked before any parsing;
            // re-encoding the JSON would break it.
            if (!crypto.rsaVerifyRs256(rootKey, response.body, crypto.decodeSignatureBase64Url(signature))) {
                throw NetworkError.publicKeyNotReady("public key document signature does not verify", null);
            }
        } catch (CryptoException e) {
            throw NetworkError.publicKeyNotReady("public key document signature check failed", e);
        }

        String pem;
        String version;
        try {
            JSONObject document = new JSONObject(new String(response.body, StandardCharsets.UTF_8));
            String rootVersion = document.optString("root_version", "");
            String expectedRoot = cfg.publicKeySignatureRootVersion;
            // The root version is compared only when both the document and the config state one;
            // either empty skips the check.
            if (!rootVersion.isEmpty() && expectedRoot != null && !expectedRoot.isEmpty()
                    && !rootVersion.equals(expectedRoot)) {
                throw NetworkError.publicKeyNotReady("public key signed by root key version " + rootVersion
                        + ", configured " + expectedRoot, null);
            }
            // Stored as X.509 PEM whichever form arrived, so the stored key always has one format.
            pem = toX509Pem(parsePem(document.getString("public_key")));
            // A missing version is stored as an empty string.
            version = document.optString("version", "");
        } catch (NetworkError e) {
            throw e;
        } catch (Exception e) {
            throw NetworkError.publicKeyNotReady("invalid public key document", e);
        }

        // Key and version are written only after every check has passed; a failure persists
        // nothing.
        RSAKeyManager keys = RSAKeyManager.getInstance();
        keys.updateRemoteKey(pem);
        keys.saveRemoteGatewayProtocolVersion(version);
    }

    /** Parses an X.509 or PKCS#1 RSA public key PEM (headers optional). */
    static PublicKey parsePem(String pem) throws CryptoException {
        CryptoService crypto = CryptoService.getInstance();
        // PEM with PKCS#1 headers: strip the headers and all whitespace, decode the Base64 and
        // parse it as PKCS#1.
        if (pem.contains(PKCS1_BEGIN)) {
            String body = pem.replace(PKCS1_BEGIN, "").replace(PKCS1_END, "").replaceAll("\\s", "");
            byte[] der;
            try {
                der = Base64.decode(body, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                throw new CryptoException("PEM parse failed", e);
            }
            return Pkcs1RsaPublicKey.parse(der);
        }
        byte[] der = crypto.pemToDer(pem);
        try {
            return crypto.parsePublicKey(der);
        } catch (CryptoException x509Failure) {
            // A bare Base64 key without headers may be PKCS#1.
            return Pkcs1RsaPublicKey.parse(der);
        }
    }

    private static String toX509Pem(PublicKey key) {
        String base64 = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        // Splits the Base64 into 64-character lines, e.g. 392 characters give 7 lines, the last
        // one 8 characters long.
        for (int i = 0; i < base64.length(); i += 64) {
            pem.append(base64, i, Math.min(base64.length(), i + 64)).append('\n');
        }
        return pem.append("-----END PUBLIC KEY-----").toString();
    }

    /**
     * Null headers count as no header.
     */
    private static String headerIgnoreCase(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }
}
