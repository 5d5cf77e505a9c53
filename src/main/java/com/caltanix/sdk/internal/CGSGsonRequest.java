/*
 * Sends a form-encoded request through Volley with the SDK's common headers, parses the reply body
 * into a Gson JsonElement, and records a service-monitoring entry for each call. The constructors
 * differ only in HTTP method and timeout. Each one captures the start time, which both the success
 * report in parseNetworkResponse and the failure report in sendFailureServiceMonitoring use as the
 * request timestamp. Volley calls getHeaders and getBody when sending, then either
 * parseNetworkResponse followed by deliverResponse, or parseNetworkError. netWorkTimeMs is filled
 * only by parseNetworkResponse, so a failure reported for a network error carries a latency of 0.
 */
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
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGSGsonRequest extends Request<JsonElement> implements Proguard {
    private static final String TAG = "CGSGsonRequest";
    private Map<String, String> headers;
    private Map<String, String> parameters;
    private Response.Listener<JsonElement> listener;
    /**
     * Holds Volley's measured network time, set in parseNetworkResponse; it stays 0 when no
     * response arrived.
     */
    private long netWorkTimeMs = 0;
    /**
     * Taken at construction rather than when the request is sent, so any time spent waiting in the
     * queue falls inside the reported request-to-received span.
     */
    private long requestStartTs = 0;

    public CGSGsonRequest(int method, String url, Map<String, String> params, Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        // The caller's map is kept rather than copied, so changes made to it before Volley sends
        // the request end up in the body; null becomes an empty map and so an empty body.
        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<String, String>();
        }

        headers = new HashMap<String, String>();
        // Common SDK headers are copied in once here, and setAuth later adds to this same map.
        HashMap<String, String> headerParams = ContextConstantUtils.getRequestHeader();
        if (headerParams != null && headerParams.size() > 0) {
            headers.putAll(headerParams);
        }

        // 20 s timeout with one retry; before retrying, Volley adds the current timeout times the
        // multiplier 1, so the retry waits 40 s.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(20 * 1000, 1, 1);
        this.setRetryPolicy(defaultRetryPolicy);
    }

    public CGSGsonRequest(String url, int timeout, Map<String, String> params, Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<String, String>();
        }

        headers = new HashMap<String, String>();
        HashMap<String, String> headerParams = ContextConstantUtils.getRequestHeader();
        if (headerParams != null && headerParams.size() > 0) {
            headers.putAll(headerParams);
        }

        // Unlike the other constructors, the timeout here is used as given, in milliseconds, and
        // the method is always POST.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(timeout, 1, 1);
        this.setRetryPolicy(defaultRetryPolicy);
    }

    public CGSGsonRequest(String url, Map<String, String> params, Response.Listener<JsonElement> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (params != null) {
            parameters = params;
        } else {
            parameters = new HashMap<String, String>();
        }

        headers = new HashMap<String, String>();
        HashMap<String, String> headerParams = ContextConstantUtils.getRequestHeader();
        if (headerParams != null && headerParams.size() > 0) {
            headers.putAll(headerParams);
        }

        // POST with a 10 s first timeout and one retry.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10 * 1000, 1, 1);
        this.setRetryPolicy(defaultRetryPolicy);
    }


    /**
     * Also read by both monitoring reports, which turn these parameters into JSON to size and log
     * the request.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        StringBuilder encodedParams = new StringBuilder();
        try {
            // Builds key=value pairs joined by '&', each side URL-encoded as UTF-8, in the map's
            // iteration order; for example, {name: "a b", id: "7"} may give "name=a+b&id=7".
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // The full encoded body is written to the debug log.
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report getBody:%s", encodedParams.toString()));
            return encodedParams.toString().getBytes();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }
    }

    @Override
    protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
        try {
            netWorkTimeMs = response.networkTimeMs;
            // The charset comes from the Content-Type header and falls back to UTF-8 when none is
            // given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers,
                            "UTF-8"));
            // Calls to the timestamp URL are only logged and are never reported to monitoring.
            if (!CGUrlConfigHolder.isCurrentTimestampRequestUrl(getUrl())) {
                try {
                    String service_name = "";
                    // service_name stays empty here when the parameters lack it, whereas the
                    // failure report uses "unknown".
                    if (getParams().containsKey("service_name"))
                        service_name = getParams().get("service_name");
                    JSONObject postParameterObj = new JSONObject(getParams());
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", !TextUtils.isEmpty(jsonString) ? jsonString : "null"));
                    // The HTTP status field is "success" only for exactly 200; the sizes are
                    // character counts of the parameter JSON and of the reply text.
                    CGServiceMonitoringLog.Builder serviceMonitoringLog = new CGServiceMonitoringLog.Builder()
                            .setServiceName(service_name)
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

                    // The HTTP status is passed as the default, so a body with status 1 yields the
                    // HTTP code. HTTP 200 with {"status":1} gives 200 and no error code, while
                    // {"status":0,"code":5001} gives 5001, which is attached.
                    int errorCode = ParsingDataUtil.getErrorCode(jsonString, response.statusCode);
                    // 1, 2xx and 304 count as success and carry no error code
                    if (errorCode == 1 || (errorCode >= 200 && errorCode < 300) || errorCode == 304) {

                    } else {
                        serviceMonitoringLog.errorCode(errorCode);
                    }
                    CGRumProxy.getInstance().traceServiceMonitoring(serviceMonitoringLog.build());

                } catch (AuthFailureError authFailureError) {
                    // getParams is declared to throw AuthFailureError, so this catch is required;
                    // it lets the response still be parsed if that happens.
                    authFailureError.printStackTrace();
                }
            } else
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", !TextUtils.isEmpty(jsonString) ? jsonString : "null"));
            // Monitoring runs before this parse, so a body that is not valid JSON is traced once
            // with its code and then again as a failure from the catch below.
            return Response.success(JsonParser.parseString(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure here, including an unknown charset or malformed JSON, becomes a
            // ParseError that Volley hands to the error listener.
            e.printStackTrace();
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JsonElement response) {
        // A null listener simply drops the result.
        if (listener != null)
            listener.onResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Reports the failure, then lets Volley's default handling return the same error to the
        // error listener.
        volleyError.printStackTrace();
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /**
     * Must be called before the request is queued, since Volley reads getHeaders when sending; it
     * replaces any Authorization value taken from the common headers.
     */
    public void setAuth(String auth) {
        headers.put("Authorization", auth);
    }

    private void sendFailureServiceMonitoring(Exception e) {
        // Every exception is caught and printed, so reporting cannot break the request's own error
        // path.
        try {
            JSONObject postParameterObj = new JSONObject(getParams());
            String service_name = "unknown";
            if (postParameterObj.has("service_name")) {
                service_name = getParams().get("service_name");
            }
            CGServiceMonitoringLog.Builder serviceMonitoringLog = new CGServiceMonitoringLog.Builder()
                    .setServiceName(service_name)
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
            // The error code is the HTTP status when the error carries a response (e.g. 500 for a
            // server error). It is the SDK's connect-failure code for a NoConnectionError without
            // one, and 0 otherwise, including the plain exceptions passed from
            // parseNetworkResponse.
            int stateCode = e instanceof VolleyError && ((VolleyError) e).networkResponse != null ? ((VolleyError) e).networkResponse.statusCode : e instanceof NoConnectionError ? CGError.FailedToConnectToAccountServer.getErrCode() : 0;
            serviceMonitoringLog.errorCode(stateCode);
            CGRumProxy.getInstance().traceServiceMonitoring(serviceMonitoringLog.build());
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("service_name: %s,parseNetworkError data:%s", service_name, e.toString()));
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
