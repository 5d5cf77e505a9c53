/*
 * Sends account-service calls through Volley and hands each response body back as a Gson
 * JsonElement. A constructor captures the start time and parameter map, copies the shared request
 * headers into a private map and sets a retry policy; setAuth can add to that header map
 * afterwards. getBody form-encodes the parameters, parseNetworkResponse turns the body into JSON,
 * and deliverResponse passes it to the listener. A successful response or a failure also produces
 * a service-monitoring record through CGRumProxy, which reads service_name from the parameters.
 * The only exception is a response from the current timestamp URL, which is just logged.
 */
package com.caltanix.sdk.account.cgid.protocol.network.internal;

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
import com.caltanix.sdk.account.CGAccountUrlManager;
import com.caltanix.sdk.internal.ParsingDataUtil;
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

/**
 * 专供CGS请求用的Volley请求，返回Json Element
 */
public class CGSWebJsonRequest extends Request<JsonElement> implements Proguard {
    private static final String TAG = CGSWebJsonRequest.class.getSimpleName();

    /**
     * Receives the parsed JSON in deliverResponse; it may be null, and then the result is dropped.
     */
    private Response.Listener<JsonElement> listener;
    /**
     * The caller's map is kept as given, not copied, so later changes to it reach the body,
     * getParams and the monitoring records; a null argument becomes an empty map.
     */
    private Map<String, String> parameters;
    /**
     * Built per request from the shared headers; getHeaders returns this same map and setAuth
     * writes into it.
     */
    private Map<String, String> headers;

    /**
     * Stays 0 until parseNetworkResponse copies the response time, so a failure record made before
     * any response arrives reports a latency of 0.
     */
    private long netWorkTimeMs = 0;
    /**
     * Set at construction, so every monitoring record uses the creation time as its request
     * timestamp, however long before sending that was.
     */
    private long requestStartTs = 0;

    /** Make a POST request and return a parsed object from JSON.
     *
     * @param urlHost   URL Of the request to make
     * @param parameters Map of request parameters
     */
    public CGSWebJsonRequest(String urlHost, Map<String, String> parameters,
                             Response.Listener<JsonElement> reponseListener, Response.ErrorListener errorListener) {
        // POST with a fixed 10000 ms initial timeout.
        super(Method.POST, urlHost, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = reponseListener;
        // Use an empty map when no parameters are given
        if (parameters != null) this.parameters = parameters;
        else this.parameters = new HashMap<>();

        headers = new HashMap<>();
        HashMap<String, String> extralHeader = ContextConstantUtils.getRequestHeader();
        // The entries are copied into this request's own map, so setAuth never changes the map the
        // shared headers came from.
        if (extralHeader != null && extralHeader.size() > 0) {
            headers.putAll(extralHeader);
        }

        // With one retry and the default backoff multiplier of 1, the first attempt gets 10000 ms
        // and the retry gets 10000 + 10000 × 1 = 20000 ms.
        setRetryPolicy(new DefaultRetryPolicy(
                10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
    }

    /** Make a POST request and return a parsed object from JSON.
     *
     * @param urlHost   URL Of the request to make
     * @param socketTimeout Timeout of the request in milliseconds
     * @param parameters Map of request parameters
     */
    public CGSWebJsonRequest(String urlHost, int socketTimeout, Map<String, String> parameters,
                             Response.Listener<JsonElement> reponseListener, Response.ErrorListener errorListener) {
        super(Method.POST, urlHost, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = reponseListener;
        // Use an empty map when no parameters are given
        if (parameters != null) this.parameters = parameters;
        else this.parameters = new HashMap<>();

        headers = new HashMap<>();
        HashMap<String, String> extralHeader = ContextConstantUtils.getRequestHeader();
        if (extralHeader != null && extralHeader.size() > 0) {
            headers.putAll(extralHeader);
        }

        // The caller's timeout is the initial one; for example, 5000 gives 5000 ms and then 10000
        // ms on the retry.
        setRetryPolicy(new DefaultRetryPolicy(
                socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
    }

    /** Make a request with the given method and return a parsed object from JSON.
     *
     * @param method    HTTP method of the request
     * @param urlHost   URL Of the request to make
     * @param parameters Map of request parameters
     */
    public CGSWebJsonRequest(int method,String urlHost,  Map<String, String> parameters,
                             Response.Listener<JsonElement> reponseListener, Response.ErrorListener errorListener) {
        // Any Volley method with a 20000 ms initial timeout, which grows to 40000 ms on the single
        // retry.
        super(method, urlHost, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = reponseListener;
        // Use an empty map when no parameters are given
        if (parameters != null) this.parameters = parameters;
        else this.parameters = new HashMap<>();

        headers = new HashMap<>();
        HashMap<String, String> extralHeader = ContextConstantUtils.getRequestHeader();
        if (extralHeader != null && extralHeader.size() > 0) {
            headers.putAll(extralHeader);
        }

        setRetryPolicy(new DefaultRetryPolicy(
                20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
    }

    /** 重写：获取参数信息 */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returns the stored map itself, which the monitoring code also reads for service_name and
        // the request size.
        return parameters;
    }

    /** 重写：获取发送数据 */
    @Override
    public byte[] getBody() throws AuthFailureError {
        // Builds a form-urlencoded body in map iteration order; for example, {game_id=7, name=a b}
        // becomes "game_id=7&name=a+b".
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // The separator goes only between pairs, so an empty map gives an empty body.
                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            LogUtil.terminal(LogUtil.LogType.d, null,TAG,String.format("report getBody:%s", encodedParams.toString()));
            return encodedParams.toString().getBytes();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }
    }

    /** 请求完成：解析内容 */
    @Override
    protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
        try {
            netWorkTimeMs = response.networkTimeMs;
            // Decodes with the charset from the response's Content-Type header, falling back to
            // UTF-8.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            String requestUrl = CGAccountUrlManager.getCurrentTimestampRequestUrl();
            // A response from the current timestamp URL is only logged and gets no monitoring
            // record; when that URL is null, every response is recorded.
            if (requestUrl != null && CGAccountUrlManager.getCurrentTimestampRequestUrl().equals(getUrl())) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", !TextUtils.isEmpty(jsonString) ? jsonString : "null"));
            } else {
                try {
                    String serviceName = "";
                    // If service_name is absent, the record carries an empty service name.
                    if (getParams().containsKey("service_name")) {
                        serviceName = getParams().get("service_name");
                    }
                    // The parameter map is serialised only so its length can be used as the
                    // request size; its contents are not put in the monitoring record.
                    JSONObject paramJO = new JSONObject(getParams());

                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", !TextUtils.isEmpty(jsonString) ? jsonString : "null"));
                    CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                            .setServiceName(serviceName)
                            .setHttpUrl(getUrl())
                            .setHttpStatus(response.statusCode == 200 ? "success" : "failure")
                            .setHttpLatency((int) netWorkTimeMs)
                            .setRequestSize(paramJO.toString().length())
                            .setResponseSize(jsonString.length())
                            .setTargetUserId("")
                            .setRequestId(DeviceUtils.createUuid())
                            .setGameserverId("sdk")
                            .setRequestTs(requestStartTs)
                            .setReceivedTs(System.currentTimeMillis())
                            .setResponseData(jsonString);
                    // ParsingDataUtil derives the code from the body and the HTTP status.
                    int errorCode = ParsingDataUtil.getErrorCode(jsonString, response.statusCode);
                    // 只记录非成功状态的错误码
                    if (errorCode != 1 && errorCode < 200 || errorCode >= 300 && errorCode != 304) {
                        builder.errorCode(errorCode);
                    }
                    CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
            }
            // The monitoring record above is sent before this parse, so a body that is not valid
            // JSON yields a normal record and then a failure record from the catch below.
            return Response.success(JsonParser.parseString(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            sendFailureServiceMonitoring(e);
            // Any exception, including a JSON syntax error, becomes a ParseError for the error
            // listener.
            return Response.error(new ParseError(e));
        }
    }

    /** 返回结果给listener的方法 */
    @Override
    protected void deliverResponse(JsonElement response) {
        // A null listener means the parsed response is silently dropped.
        if (listener != null) listener.onResponse(response);
    }

    /** 重写：解析网络错误 */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        // Records the failure first; Volley's default then returns the same error to the error
        // listener.
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }

    /** 重写：获取Header的方法 */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /** 设置 Authorization header */
    public void setAuth(String auth) {
        // Overwrites any Authorization value taken from the shared headers, and later getHeaders
        // calls see it because the same map is returned.
        headers.put("Authorization", auth);
    }

    /** 埋点：错误状态信息 */
    private void sendFailureServiceMonitoring(Exception e){
        // Everything sits in a try so that a problem while building or sending the record cannot
        // disturb error handling.
        try {
            JSONObject paramJO = new JSONObject(getParams());
            // Defaults to "unknown", unlike the empty string used on the response path.
            String serviceName = "unknown";
            if (paramJO.has("service_name")) {
                serviceName = getParams().get("service_name");
            }
            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName)
                    .setHttpUrl(getUrl())
                    .setHttpStatus("failure")
                    .setHttpLatency((int) netWorkTimeMs)
                    .setRequestSize(paramJO.toString().length())
                    .setResponseSize(0)
                    .setTargetUserId("")
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(requestStartTs)
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(String.format("parseNetworkError data:%s", e.getMessage()));
            // A VolleyError with a response uses its HTTP status (e.g. a 500 reply gives 500). One
            // without a response gives FailedToConnectToAccountServer's code if it is a
            // NoConnectionError, and 0 otherwise. Any other exception, such as the parse exception
            // passed from parseNetworkResponse, also gives 0.
            builder.errorCode(e instanceof VolleyError ? (((VolleyError) e).networkResponse != null ? ((VolleyError) e).networkResponse.statusCode : (e instanceof NoConnectionError ? CGError.FailedToConnectToAccountServer.getErrCode() : 0)) : 0);
            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
            LogUtil.terminal(LogUtil.LogType.d, null,TAG,String.format("service_name: %s,parseNetworkError data:%s", serviceName,e.toString()));
        }catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
