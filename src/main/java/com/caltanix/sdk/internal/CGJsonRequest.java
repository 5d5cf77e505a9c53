package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley request that sends form parameters and parses the reply into a {@link JSONObject}.
 * POST and PUT send the parameters form-encoded in the body; other methods append them to the
 * URL as a query. The shared request headers ({@code ContextConstantUtils.getRequestHeader()})
 * go with every request, and {@link #setAuth} adds Authorization. Each response or failure also
 * emits a service-monitoring record, except for the current-timestamp URL.
 */
public class CGJsonRequest extends Request<JSONObject> implements Proguard {
    private static final String TAG = "CGJsonRequest";
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> parameters;
    private final Response.Listener<JSONObject> listener;
    private final long requestStartTs;
    /**
     * Stays 0 until a response is parsed, so a failure before that reports 0 latency.
     */
    private long netWorkTimeMs = 0;
    private NetworkExtendedParameters networkExtendedParameters;

    /**
     * Uses the caller's method with a 20-second timeout and one retry. A null params map becomes
     * an empty map.
     *
     * @param method        a {@link Request.Method} value
     * @param url           the URL
     * @param params        the parameters, may be null
     * @param listener      gets the parsed JSON object
     * @param errorListener gets transport, HTTP and parse failures
     */
    public CGJsonRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The URL has to be final before super() runs, which is why a static helper builds the
        // query.
        super(method, urlFor(method, url, params), errorListener);
        // Taken at construction, not at send time, so time spent waiting in the queue counts as
        // request time.
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        // Never null after this; getBody, serviceName and the monitoring records rely on that.
        parameters = params != null ? params : new HashMap<String, String>();
        HashMap<String, String> shared = ContextConstantUtils.getRequestHeader();
        // The shared entries are copied into this request's own map; setAuth can still override
        // Authorization.
        if (shared != null && shared.size() > 0) {
            headers.putAll(shared);
        }
        // 20 s timeout, one retry, backoff multiplier 1. The retry waits 20 + 20 = 40 s, so a
        // silent server takes about 60 s to fail.
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1));
    }

    /**
     * A POST with the parameters form-encoded in the body.
     *
     * @see #CGJsonRequest(int, String, Map, Response.Listener, Response.ErrorListener)
     */
    public CGJsonRequest(String url, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, params, listener, errorListener);
    }

    /**
     * Replaces any Authorization header that came from the shared request headers.
     *
     * @param auth the header value
     */
    public void setAuth(String auth) {
        headers.put("Authorization", auth);
    }

    /**
     * Names the module (and sub-module) that sends this request; its log lines are filed there.
     *
     * @param parameters the module context, may be null
     */
    public void setNetworkExtendedParameters(NetworkExtendedParameters parameters) {
        this.networkExtendedParameters = parameters;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley reads the headers when the request is performed, so setAuth belongs before the
        // request is queued.
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Methods that carry their parameters in the URL send no body.
        if (!sendsBody(getMethod())) {
            return null;
        }
        String encoded = encode(parameters);
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report getBody:%s", encoded));
        // getBytes() uses the platform charset, but form-encoded text is pure ASCII, so the bytes
        // come out the same.
        return encoded.getBytes();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            netWorkTimeMs = response.networkTimeMs;
            // Falls back to UTF-8 when Content-Type names no charset.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            log(CGLog.LogLevel.d, String.format("url:%s, response:%s", getUrl(), !TextUtils.isEmpty(jsonString) ? jsonString : "null"));
            // This runs before the JSON parse, so a reply that then fails to parse also gets a
            // failure record from the catch.
            sendServiceMonitoring(response, jsonString);
            // Malformed or non-object JSON lands in the catch below and reaches the error
            // listener as a ParseError.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener is allowed; the parsed reply is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Only records the failure; the error passed on is Volley's own.
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }

    /** Methods whose parameters travel in the body; the others carry them in the URL. */
    private static boolean sendsBody(int method) {
        // PATCH goes with POST and PUT, so its parameters are also sent in the body.
        return method == Method.POST || method == Method.PUT || method == Method.PATCH
                || method == Method.DEPRECATED_GET_OR_POST;
    }

    private static String urlFor(int method, String url, Map<String, String> params) {
        if (url == null || sendsBody(method) || params == null || params.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + encode(params);
    }

    /** Form-encodes the pairs in the map's order; a null value is sent as empty. */
    private static String encode(Map<String, String> params) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A pair cannot be written without a key, so it is skipped. A null value is
                // written as "key=".
                if (entry.getKey() == null) {
                    continue;
                }
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                // URLEncoder writes a space as "+", following the form-encoding rule, not as
                // "%20".
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encoded.append('=');
                encoded.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
        return encoded.toString();
    }

    private String serviceName(String fallback) {
        // service_name is an ordinary parameter, so it is sent to the server as well.
        String name = parameters.get("service_name");
        return name != null ? name : fallback;
    }

    private void log(CGLog.LogLevel level, String message) {
        String module = networkExtendedParameters != null && !TextUtils.isEmpty(networkExtendedParameters.moduleName)
                ? networkExtendedParameters.moduleName : CGNormalReportLog.TOOLS_MODULE;
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(TAG, module)
                .logLevel(level)
                .logs(message);
        if (networkExtendedParameters != null && !TextUtils.isEmpty(networkExtendedParameters.subModuleName)) {
            builder.subModule(networkExtendedParameters.subModuleName);
        }
        LogUtil.terminal(builder.build());
    }

    /**
     * Reports a received exchange, except for the current-timestamp URL. Tracing problems never
     * reach the caller.
     */
    private void sendServiceMonitoring(NetworkResponse response, String jsonString) {
        if (CGUrlConfigHolder.isCurrentTimestampRequestUrl(getUrl())) {
            return;
        }
        try {
            // The sizes are character counts of the parameters as JSON and of the reply text, not
            // byte counts. Only status 200 is reported as "success".
            JSONObject postParameterObj = new JSONObject(parameters);
            CGServiceMonitoringLog.Builder serviceMonitoringLog = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName(""))
                    .setHttpUrl(getUrl())
                    .setHttpStatus(response.statusCode == 200 ? "success" : "failure")
                    .setHttpLatency((int) netWorkTimeMs)
                    .setRequestSize(postParameterObj.toString().length())
                    .setResponseSize(jsonString.length())
                    .setTargetUserId(postParameterObj.toString())
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(requestStartTs)
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(jsonString);
            // 1, 2xx and 304 count as success and carry no error code.
            int errorCode = ParsingDataUtil.getErrorCode(jsonString, response.statusCode);
            if (!(errorCode == 1 || (errorCode >= 200 && errorCode < 300) || errorCode == 304)) {
                serviceMonitoringLog.errorCode(errorCode);
            }
            CGRumProxy.getInstance().traceServiceMonitoring(serviceMonitoringLog.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a failed exchange. Tracing problems never reach the caller. The error code is the
     * HTTP status when a response came back, FailedToConnectToAccountServer's code for a
     * NoConnectionError, and 0 otherwise.
     */
    private void sendFailureServiceMonitoring(Exception e) {
        try {
            // This is logged before the timestamp-URL check, so failures of that URL appear in the
            // log but not in monitoring.
            log(CGLog.LogLevel.e, String.format("url:%s, service_name:%s, error:%s", getUrl(), serviceName("unknown"), e));
            if (CGUrlConfigHolder.isCurrentTimestampRequestUrl(getUrl())) {
                return;
            }
            JSONObject postParameterObj = new JSONObject(parameters);
            CGServiceMonitoringLog.Builder serviceMonitoringLog = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName("unknown"))
                    .setHttpUrl(getUrl())
                    .setHttpStatus("failure")
                    .setHttpLatency((int) netWorkTimeMs)
                    .setRequestSize(postParameterObj.toString().length())
                    .setResponseSize(0)
                    .setTargetUserId(postParameterObj.toString())
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(requestStartTs)
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(String.format("parseNetworkError data:%s", e.getMessage()));
            // Order matters because NoConnectionError is also a VolleyError. An HTTP 503 reply
            // gives 503; a ParseError raised while parsing carries no response and gives 0.
            int stateCode = e instanceof VolleyError && ((VolleyError) e).networkResponse != null
                    ? ((VolleyError) e).networkResponse.statusCode
                    : e instanceof NoConnectionError ? CGError.FailedToConnectToAccountServer.getErrCode() : 0;
            serviceMonitoringLog.errorCode(stateCode);
            CGRumProxy.getInstance().traceServiceMonitoring(serviceMonitoringLog.build());
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
