package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that sends a text body (JSON, or JSON lines for BI batches) and delivers the
 * reply as a string. An empty body is not sent. The shared request headers
 * ({@code ContextConstantUtils.getRequestHeader()}) go with every request.
 */
public class CGStringRequest extends Request<String> implements Proguard {
    private static final String TAG = "CGStringRequest";
    /**
     * The content type is always JSON, including for the JSON-lines BI batches.
     */
    private static final String BODY_CONTENT_TYPE = "application/json; charset=utf-8";
    private final Map<String, String> headers = new HashMap<>();
    private final String body;
    private final Response.Listener<String> listener;

    /**
     * Uses the caller's method with a 20-second timeout and one retry.
     *
     * @param method        a {@link Request.Method} value
     * @param url           the URL
     * @param body          the body text, may be null or empty for none
     * @param listener      gets the reply text
     * @param errorListener gets transport and HTTP failures
     */
    public CGStringRequest(int method, String url, String body,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
        // The shared headers are copied once, here. Later changes to them do not reach a request
        // that has already been built.
        HashMap<String, String> shared = ContextConstantUtils.getRequestHeader();
        if (shared != null && shared.size() > 0) {
            headers.putAll(shared);
        }
        // The retry doubles the timeout: backoff multiplier 1 adds 20000 × 1, so the first try
        // gets 20 s and the retry 40 s. OkHttpStack applies that current value.
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1));
    }

    /**
     * A POST of {@code body}.
     *
     * @see #CGStringRequest(int, String, String, Response.Listener, Response.ErrorListener)
     */
    public CGStringRequest(String url, String body,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return BODY_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null or empty body sends no bytes. Through OkHttpStack a POST still goes out, with a
        // zero-length body.
        return TextUtils.isEmpty(body) ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // If Content-Type names no charset, the text is read as UTF-8.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to UTF-8 rather than failing the response.
            parsed = new String(response.data, StandardCharsets.UTF_8);
        }
        // Logs the whole reply text at debug level for every response.
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("url:%s, status:%d, response:%s", getUrl(), response.statusCode, parsed));
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // With no listener, the reply is dropped silently.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
