package com.caltanix.sdk.utils;

import android.util.Base64;

import com.caltanix.sdk.ContextConstantUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base64 decoding and the request signatures the SDK's servers check.
 */
public class EncryptionUtils {

    private EncryptionUtils() {
    }

    /**
     * Decodes standard Base64 ({@link Base64#DEFAULT}: line breaks and other whitespace are
     * skipped, padding is optional).
     *
     * @param text the Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException when the text is not valid Base64
     */
    public static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Signature of a log-collection upload (BI events, push-event reports): the lower-case hex MD5
     * of {@code tag + timestamp + key}, UTF-8. The same {@code tag} and {@code timestamp} go in the
     * request's query string, so the server can recompute it with the event's key.
     *
     * @param tag       the event tag sent as {@code tag}
     * @param timestamp the timestamp text sent as {@code timestamp}
     * @param key       the secret key that belongs to the tag
     * @return 32 hex characters
     */
    public static String makeSignature(String tag, String timestamp, String key) {
        // A null part counts as "" rather than the text "null"; e.g. tag "a", timestamp "1", key
        // "k" sign md5("a1k").
        return DeviceUtils.md5(nullToEmpty(tag) + nullToEmpty(timestamp) + nullToEmpty(key));
    }

    /**
     * {@code Authorization} header for the SDK's form requests (passport, payment, CGID, help
     * desk): {@code "FP <gameId>:" + md5(v1 + "#" + v2 + "#" + ... + vn + "#" + gameKey)}, where
     * v1..vn are the parameter values in ascending order of their keys (null values count as "")
     * and md5 is lower-case hex over UTF-8. It is the same form as the config request's header
     * ({@code ConfigUtils.makeSignature}). Every parameter must be in the map before signing.
     *
     * @param params the request parameters that are sent in the body
     * @return the header value
     */
    public static String makeSignatureV3(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // The TreeMap copy sorts keys in natural String order (code units, so "B" comes before
            // "a") and leaves the caller's map alone; a null key throws NullPointerException.
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                // Only values are hashed, never keys; e.g. {b="2", a="1"} gives "1#2#" followed by
                // the game key.
                sb.append(nullToEmpty(entry.getValue())).append('#');
            }
        }
        // The game key follows the last '#', so an empty or null map signs the game key alone.
        sb.append(nullToEmpty(ContextConstantUtils.getGameKey()));
        return "FP " + ContextConstantUtils.getGameId() + ":" + DeviceUtils.md5(sb.toString());
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
