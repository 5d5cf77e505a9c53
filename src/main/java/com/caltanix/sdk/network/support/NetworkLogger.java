/*
 * Turns network setup and request lifecycle events into text lines and passes them to a
 * replaceable Output sink. The default sink forwards them to LogUtil.terminal. One shared instance
 * holds a mutable level. Every text-logging method compares its own threshold against that level
 * and returns early when the level is lower, so level none silences all text. logHttpExchange also
 * sends a service-monitoring record to the RUM proxy before its level check, so monitoring is
 * reported whatever the level. Static helpers cap logged bodies, URLs and header lines at
 * MAX_BODY_LOG_CHARS.
 */
package com.caltanix.sdk.network.support;

import android.util.Log;

import com.caltanix.sdk.network.client.HttpMethod;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.gateway.GatewayRequestPayload;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Compact, readable request lifecycle logger.
 */
public final class NetworkLogger {

    /**
     * isAtLeast compares ranks. At level info, messages gated at info or error pass and
     * debug-gated ones do not. none has rank 0, so it fails every gate.
     */
    public enum Level {
        none(0), error(1), info(2), debug(3);

        private final int rank;
        Level(int rank) { this.rank = rank; }

        public boolean isAtLeast(Level other) { return rank >= other.rank; }
    }

    private static final NetworkLogger INSTANCE = new NetworkLogger();
    /**
     * This public field is shared by all callers. The default info hides the debug-only request
     * detail block.
     */
    public Level level = Level.info;

    /** Sink for formatted log lines. */
    public interface Output {
        void println(String msg);
    }

    /** Default Output: forwards to LogUtil.terminal */
    public Output output = new Output() {
        @Override
        public void println(String msg) {
            // Every message, whatever level let it through, goes out as a normal report log tagged
            // "NetworkLogger"/"Network" at debug log level.
            LogUtil.terminal(new CGNormalReportLog.Builder(
                    "NetworkLogger",
                    "Network")
                    .logLevel(CGLog.LogLevel.d)
                    .logs(msg).build());
        }
    };

    public static NetworkLogger getInstance() {
        return INSTANCE;
    }

    private NetworkLogger() {}

    public void logSetupSuccess(String type, String detail) {
        if (!level.isAtLeast(Level.info)) return;
        // A null or empty detail drops the separator, giving for example "[setup]
        // gateway_network_setup OK".
        String tail = (detail == null || detail.isEmpty()) ? "" : (" | " + detail);
        output.println("[setup] " + type + " OK" + tail);
    }

    public void logSetupFailure(String type, String detail) {
        if (!level.isAtLeast(Level.error)) return;
        // Unlike the success line, the separator is always kept, followed by an empty detail when
        // none is given.
        String d = (detail == null) ? "" : detail;
        output.println("[setup] " + type + " FAIL | " + d);
    }

    // -------------------------------------------------------------------------- request

    public void logRequest(String action, HttpMethod method, String uuid) {
        if (!level.isAtLeast(Level.info)) return;
        // method is dereferenced, so callers must pass a non-null one.
        output.println(String.format(Locale.US, " [%s] %s | uuid: %s", method.getRawValue(), action, uuid));
    }

    public void logRequestDetail(GatewayRequestPayload payload) {
        // payload's fields are read directly, so it must be non-null. Each line of the box is a
        // separate println.
        if (!level.isAtLeast(Level.debug)) return;

        output.println("\u250c\u2500 Request Detail \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        output.println("\u2502 UUID:      " + payload.requestUUID);
        output.println("\u2502 Action:    " + payload.action);
        output.println("\u2502 Version:   " + payload.version);
        output.println("\u2502 Timestamp: " + payload.timestamp);
        output.println("\u2502 RsaPublicKeyVersion: " + payload.rsaPublicKeyVersion);
        output.println("\u2502 Metadata: " + payload.metadata);
        output.println("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");

    }

    // -------------------------------------------------------------------------- success

    public void logSuccess(String action, String uuid, double durationSeconds) {
        if (!level.isAtLeast(Level.info)) return;
        // Seconds become rounded milliseconds, for example 0.25 becomes 250.
        long ms = Math.round(durationSeconds * 1000.0);
        output.println(String.format(Locale.US, " [%s] %dms | uuid: %s", action, ms, uuid));
    }

    /** Bound for logged bodies, URLs and header lines. */
    public static final int MAX_BODY_LOG_CHARS = 16_384;

    /**
     * Null or empty data gives "". Otherwise the bytes are decoded as UTF-8 before truncation.
     */
    public static String utf8BodySnippet(byte[] data, int maxChars) {
        if (data == null || data.length == 0) return "";
        return truncateForLog(new String(data, StandardCharsets.UTF_8), maxChars);
    }

    public static String truncateForLog(String s, int maxChars) {
        if (s == null) return "";
        if (s.length() <= maxChars) return s;
        // Example: a 20-char string with max 16 keeps 16 chars and appends "...[truncated 4
        // chars]". The result is therefore longer than maxChars by the marker.
        return s.substring(0, maxChars) + "...[truncated " + (s.length() - maxChars) + " chars]";
    }

    public void logHttpExchange(String action, String uuid, String url, double durationSeconds,
                                String requestBodyUtf8, String responseBodyUtf8,
                                NetworkError error) {
        // The headers are passed as null, so both header lines print "(null)".
        logHttpExchange(action, uuid, url, durationSeconds, requestBodyUtf8, responseBodyUtf8, error, null, null);
    }

    public void logHttpExchange(String action, String uuid, String url, double durationSeconds,
                                String requestBodyUtf8, String responseBodyUtf8,
                                NetworkError error,
                                Map<String, String> requestHeaders,
                                Map<String, String> responseHeaders) {
        // Monitoring is reported before the level check, so it runs even when logging is none. The
        // latency is rounded to whole milliseconds, e.g. 1.9 -> 1900.
        logServiceMonitoring(url, (int) Math.round(durationSeconds * 1000.0), action, requestBodyUtf8, responseBodyUtf8, error);
        // Success needs info while failure needs only error, so at level error only failed
        // exchanges are printed.
        boolean allow = (error == null) ? level.isAtLeast(Level.info) : level.isAtLeast(Level.error);
        if (!allow) return;

        long ms = Math.round(durationSeconds * 1000.0);
        // A missing uuid is shown as "-" so the field is never blank.
        String uuidPart = (uuid == null || uuid.isEmpty()) ? "-" : uuid;
        String urlPart = truncateForLog(url != null ? url : "", MAX_BODY_LOG_CHARS);
        String reqBody = truncateForLog(requestBodyUtf8 != null ? requestBodyUtf8 : "", MAX_BODY_LOG_CHARS);
        String resBody = truncateForLog(responseBodyUtf8 != null ? responseBodyUtf8 : "", MAX_BODY_LOG_CHARS);

        StringBuilder sb = new StringBuilder(512);
        sb.append("\u250c\u2500 Response Detail \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        if (error == null) {
            sb.append("\u2502 status:[http OK] action:").append(action).append(" | ")
                    .append(ms).append("ms | uuid:").append(uuidPart).append('\n');
        } else {
            sb.append("\u2502 status:[http FAIL] action:").append(action).append(" | durationSeconds:").append(ms).append("ms | uuid:").append(uuidPart)
                    .append(" | ").append(error).append('\n');
        }
        // An empty URL prints "(unknown)". Null header maps print "(null)", while headersToLogLine
        // prints "(none)" for an empty map, so absent and empty stay distinguishable.
        sb.append("\u2502 url: ").append(urlPart.isEmpty() ? "(unknown)" : urlPart).append('\n');
        sb.append("\u2502 request_headers: ").append(requestHeaders == null ? "(null)" : headersToLogLine(requestHeaders)).append('\n');
        sb.append("\u2502 request_body: ").append(reqBody.isEmpty() ? "(empty)" : reqBody).append('\n');
        sb.append("\u2502 response_headers: ").append(responseHeaders != null ? headersToLogLine(responseHeaders) : "(null)").append('\n');
        sb.append("\u2502 response_body: ").append(resBody.isEmpty() ? "(empty)" : resBody).append('\n');
        sb.append("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        // The whole box goes out in one println, unlike logRequestDetail, which prints line by
        // line.
        output.println(sb.toString());
    }

    /**
     * Entries become "Key: value" joined by " | " in the map's iteration order, with null values
     * printed as empty. The joined line as a whole is truncated.
     */
    public static String headersToLogLine(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(e.getKey()).append(": ").append(e.getValue() != null ? e.getValue() : "");
        }
        return truncateForLog(sb.toString(), MAX_BODY_LOG_CHARS);
    }

    // -------------------------------------------------------------------------- failure / retry / gw

    public void logFailure(String action, NetworkError error, double durationSeconds) {
        if (!level.isAtLeast(Level.error)) return;
        long ms = Math.round(durationSeconds * 1000.0);
        // String.valueOf makes a null error print "null" rather than throw.
        output.println(String.format(Locale.US, "[%s] %dms | %s", action, ms, String.valueOf(error)));
    }

    public void logRetry(String action, int attempt, double delaySeconds) {
        if (!level.isAtLeast(Level.info)) return;
        // The delay is formatted with %s, so 2.0 prints as "retry #1 after 2.0s".
        output.println(String.format(Locale.US, "[%s] retry #%d after %ss", action, attempt, (double) delaySeconds));
    }

    /**
     * Status code 1 marks success. On failure the record takes the error's code and its JSON as
     * response data. Any exception while building or sending goes only to the Android log and
     * never reaches the caller.
     */
    public void logServiceMonitoring(String url, int latencyMs, String action,
                                     String requestBodyUtf8, String responseBodyUtf8,
                                     NetworkError error) {
        try {
            int statusCode = 1;
            String responseData;
            if (error != null) {
                statusCode = error.getCode();
                responseData = error.toJson();
            } else {
                responseData = responseBodyUtf8;
            }
            // Both sizes are string lengths in chars, not encoded byte counts.
            int size = (responseData != null) ? responseData.length() : 0;
            int requestSize = (requestBodyUtf8 != null) ? requestBodyUtf8.length() : 0;


            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(action)
                    .setRequestStatusCode(statusCode)
                    .setHttpUrl(url)
                    .setHttpStatus(error == null ? "success" : "failure")
                    .setHttpLatency(latencyMs)
                    .setRequestSize(requestSize)
                    .setResponseSize(size)
                    .setTargetUserId(requestBodyUtf8)
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(responseData);


            // The error code is set only when the status is not 1, so an error whose own code is 1
            // gets no error code.
            if (statusCode != 1) {
                builder.errorCode(statusCode);
            }

            CGServiceMonitoringLog serviceMonitoringLog = builder.build();
            CGRumProxy.getInstance().traceServiceMonitoring(serviceMonitoringLog);
        } catch (Exception e) {
            Log.e("ServiceMonitoring", "logServiceMonitoring error: " + e.getMessage());
        }
    }



    /**
     * String.valueOf lets null endpoints print as "null" on either side of the arrow.
     */
    public void logGatewayFailover(String action, int attempt, NetworkUrl from, NetworkUrl to) {
        if (!level.isAtLeast(Level.info)) return;
        output.println(String.format(Locale.US, "[%s] gateway failover #%d | %s \u2192 %s",
                action, attempt, String.valueOf(from), String.valueOf(to)));
    }

    // -------------------------------------------------------------------------- intercepted

    public void logIntercepted(String action, String detail) {
        if (!level.isAtLeast(Level.info)) return;
        // Interceptions are logged at info and are hidden at error or none.
        output.println(" [" + action + "] intercepted: " + detail);
    }
}
