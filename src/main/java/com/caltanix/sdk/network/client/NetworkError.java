/*
 * Single exception type for network failures, tagged by Kind, with a code whose meaning depends on
 * the kind. Static factories fill in the fixed message, code and optional fields for each kind.
 * toJson and toCGSDKError turn an error into JSON or into the SDK's CGSDKError. Optional text
 * fields are stored as given, but their getters return empty strings for null, and the request
 * UUID is normalized to an empty string at construction.
 */
package com.caltanix.sdk.network.client;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.IErrorCode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Network layer unified error type, categorized by Kind.
 */
public final class NetworkError extends Exception {

    private static final Gson GSON = new Gson();

    /**
     * Each kind has a fixed raw value that toJson writes as kind_raw_value; noNetwork is -1 and
     * unknown is 99.
     */
    public enum Kind {
        /** no network connection */
        noNetwork(-1),
        /** HTTP request failed */
        http(1),
        /** gateway error */
        gateway(2),
        /** business error */
        business(3),
        /** blocked by an interceptor */
        intercepted(4),
        /** encryption failed */
        encryption(5),
        /** response body decoding failed */
        decoding(6),
        /** request cancelled */
        cancelled(7),
        /** RSA public key not available */
        publicKey(8),
        /** unknown */
        unknown(99);

        private final int code;

        Kind(int code) {
            this.code = code;
        }

        public int getRawValue() {
            return code;
        }
    }

    private final Kind kind;

    /**
     * HTTP status / gateway http_code / business code, depending on kind.
     */
    private final int code;

    private final String requestUUID;

    /** gateway / business only */
    private final String uniContext;
    /** gateway / business only */
    private final String uniCause;

    private final Throwable underlying;

    /** HTTP response body snippet (only set on kind == http) */
    private final String httpResponseBodySnippet;

    /**
     * Public shortcut with no uni fields and no body snippet.
     */
    public NetworkError(Kind kind, int code, String message, String requestUUID, Throwable underlying) {
        this(kind, code, message, requestUUID, null, null, underlying, null);
    }

    /**
     * Full constructor used by the factories; only the http factory sets httpResponseBodySnippet.
     */
    NetworkError(Kind kind,
                 int code,
                 String message,
                 String requestUUID,
                 String uniContext,
                 String uniCause,
                 Throwable underlying,
                 String httpResponseBodySnippet) {
        super(message);
        this.kind = kind;
        this.code = code;
        // A null UUID becomes an empty string, so getRequestUUID never returns null and toJson
        // always writes request_uuid.
        this.requestUUID = requestUUID != null ? requestUUID : "";
        this.uniContext = uniContext;
        this.uniCause = uniCause;
        this.underlying = underlying;
        this.httpResponseBodySnippet = httpResponseBodySnippet;
    }

    public Kind getKind() {
        return kind;
    }

    public int getCode() {
        return code;
    }

    public String getRequestUUID() {
        return requestUUID;
    }

    /** Returns uni_context, or an empty string if absent. */
    public String getUniContext() {
        // Null is reported as empty here, but the stored raw value still decides what toJson and
        // toCGSDKError write.
        return uniContext != null ? uniContext : "";
    }

    /** Returns uni_cause, or an empty string if absent. */
    public String getUniCause() {
        return uniCause != null ? uniCause : "";
    }

    public Throwable getUnderlying() {
        return underlying;
    }

    public String getHttpResponseBodySnippet() {
        return httpResponseBodySnippet != null ? httpResponseBodySnippet : "";
    }

    @Override
    public String toString() {
        // Builds text such as "[http(code:404)] HTTP 404", adding the uuid, uni_context and
        // uni_cause only when non-empty and the cause message only when a cause exists.
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(kind).append("(code:").append(code).append(")] ").append(getMessage());
        if (requestUUID != null && !requestUUID.isEmpty()) {
            sb.append(" | uuid:").append(requestUUID);
        }
        if (uniContext != null && !uniContext.isEmpty()) {
            sb.append(" | uni_context:").append(uniContext);
        }
        if (uniCause != null && !uniCause.isEmpty()) {
            sb.append(" | uni_cause:").append(uniCause);
        }
        if (underlying != null) {
            sb.append(" | cause:").append(underlying.getMessage());
        }
        return sb.toString();
    }

    // ===== Factory methods =====

    public static NetworkError noNetwork() {
        // Code -1 matches the kind's raw value.
        return new NetworkError(Kind.noNetwork, -1, "No network connection", null, null, null, null, null);
    }

    public static NetworkError http(int status, String message) {
        return http(status, message, null);
    }

    public static NetworkError http(int status, String message, String bodySnippet) {
        // A null or empty message becomes "HTTP <status>"; for example, http(503, "") gives "HTTP
        // 503".
        String msg = (message == null || message.isEmpty()) ? ("HTTP " + status) : message;
        return new NetworkError(Kind.http, status, msg, null, null, null, null, bodySnippet);
    }

    public static NetworkError gateway(int httpCode, String message, String requestUUID) {
        // The code here holds the gateway's http_code; the business factories store the business
        // code instead.
        return new NetworkError(Kind.gateway, httpCode, message, requestUUID, null, null, null, null);
    }

    public static NetworkError gateway(int httpCode, String message, String requestUUID,
                                       String uniContext, String uniCause) {
        return new NetworkError(Kind.gateway, httpCode, message, requestUUID, uniContext, uniCause, null, null);
    }

    public static NetworkError business(int code, String message, String requestUUID) {
        return new NetworkError(Kind.business, code, message, requestUUID, null, null, null, null);
    }

    public static NetworkError business(int code, String message, String requestUUID,
                                        String uniContext, String uniCause) {
        return new NetworkError(Kind.business, code, message, requestUUID, uniContext, uniCause, null, null);
    }

    public static NetworkError intercepted(String reason) {
        // Code is 0 for this kind and for the other kinds without a status.
        return new NetworkError(Kind.intercepted, 0, reason, null, null, null, null, null);
    }

    public static NetworkError encryption(Throwable cause) {
        return new NetworkError(Kind.encryption, 0, "Encryption failed", null, null, null, cause, null);
    }

    public static NetworkError decoding(Throwable cause) {
        return new NetworkError(Kind.decoding, 0, "Response decoding failed", null, null, null, cause, null);
    }

    public static NetworkError cancelled() {
        return new NetworkError(Kind.cancelled, 0, "Request cancelled", null, null, null, null, null);
    }

    public static NetworkError notConfigured() {
        // Reported as Kind.unknown with code 0, so only its message sets it apart.
        return new NetworkError(Kind.unknown, 0, "NetworkClient not configured. Call NetworkClient.setup() first.", null, null, null, null, null);
    }

    public static NetworkError publicKeyNotReady(String message, Throwable cause) {
        // A null or empty message falls back to the default text; the cause is kept as the
        // underlying error.
        String msg = (message == null || message.isEmpty()) ? "RSA public key not ready" : message;
        return new NetworkError(Kind.publicKey, 0, msg, null, null, null, cause, null);
    }

    public static NetworkError unknown(Throwable cause) {
        // An existing NetworkError is returned as it is rather than wrapped, so its kind and code
        // survive; cause must not be null, because its message is read.
        if (cause instanceof NetworkError) {
            return (NetworkError) cause;
        }
        // Falls back to toString when the cause has no message, which for a bare exception gives
        // its class name.
        String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        return new NetworkError(Kind.unknown, 0, msg, null, null, null, cause, null);
    }

    // ===== Serialization =====

    /**
     * Serialize error to a JSON string.
     * Outputs kind / kind_raw_value / code / message / request_uuid and, when present, uni_context /
     * uni_cause / http_response_body_snippet / underlying_* fields.
     */
    public String toJson() {
        // For example, http(404, null) gives kind "http", kind_raw_value 1, code 404, message
        // "HTTP 404" and request_uuid "", with no optional fields.
        JsonObject obj = new JsonObject();
        obj.addProperty("kind", kind.name());
        obj.addProperty("kind_raw_value", kind.getRawValue());
        obj.addProperty("code", code);
        String msg = getMessage();
        obj.addProperty("message", msg != null ? msg : "");
        obj.addProperty("request_uuid", requestUUID);
        if (uniContext != null && !uniContext.isEmpty()) {
            obj.addProperty("uni_context", uniContext);
        }
        if (uniCause != null && !uniCause.isEmpty()) {
            obj.addProperty("uni_cause", uniCause);
        }
        if (httpResponseBodySnippet != null && !httpResponseBodySnippet.isEmpty()) {
            obj.addProperty("http_response_body_snippet", httpResponseBodySnippet);
        }
        // Only the cause's class name and message are written, not its stack trace.
        if (underlying != null) {
            obj.addProperty("underlying_type", underlying.getClass().getName());
            String urMsg = underlying.getMessage();
            obj.addProperty("underlying_message", urMsg != null ? urMsg : "");
        }
        return GSON.toJson(obj);
    }

    /**
     * Convert to a CGSDKError created from the given error code.
     */
    public CGSDKError toCGSDKError(IErrorCode errorCode) {
        // Creates a fresh CGSDKError from the code, then fills it through the overload below.
        return toCGSDKError(CGSDKError.createError(errorCode));
    }

    /**
     * Write this error into the given CGSDKError.
     *
     * <p>gateway / business: uni_code, uni_msg and, when present, uni_context / uni_cause are copied as-is.
     * Other kinds: toJson() is written into uni_cause.
     */
    public CGSDKError toCGSDKError(CGSDKError e) {
        // For other kinds the code and message are not copied separately; they reach the target
        // only inside the JSON.
        if (Kind.gateway == getKind() || Kind.business == getKind()) {
            e.setUniCode(getCode());
            e.setUniMsg(getMessage());
            // A null uni field leaves the target's existing value in place, while an empty string
            // overwrites it.
            if (uniContext != null) {
                e.setUniContext(uniContext);
            }
            if (uniCause != null) {
                e.setUniCause(uniCause);
            }
        } else {
            e.setUniCause(toJson());
        }
        // Returns the same instance it was given, now modified.
        return e;
    }
}
