/*
 * Sends one JSON request by failing over along a list of base URLs, appending the same path to
 * each. startRequests takes the URL at currentIndex. On a Volley error the listener records the
 * message, advances the index and calls startRequests again; once the list is exhausted the
 * callback gets onFail. Any response goes to onSuccess whole, with no status-code check. The
 * setters must run before startRequests to affect the request.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlArrayRequest {
    private static final String LOG_TAG = "UrlArrayRequest";
    private final URLRequestCallBack callBack;
    private final Map<String, String> parameters;
    private final int method;
    private final int initialTimeoutS;
    private final JSONArray urlArray;
    private int currentIndex = 0;
    private String module = "";
    private String path;
    /**
     * Refers to CGError.FailedToConnectToAccountServer itself; when the list runs out, its extra
     * text holds the latest Volley error message.
     */
    private CGError error = CGError.FailedToConnectToAccountServer;
    private NetworkExtendedParameters networkExtendedParameters;

    public UrlArrayRequest(
            final int method,
            final int initialTimeoutS,
            final String path,
            final JSONArray urlArray,
            final Map<String, String> parameters,
            final URLRequestCallBack callBack
    ) {
        this.parameters = parameters;
        this.urlArray = urlArray;
        this.method = method;
        this.initialTimeoutS = initialTimeoutS;
        this.callBack = callBack;
        this.path = path;
    }

    public void setModule(final String module) {
        this.module = module;
    }


    public void startRequests() {
        // A null array fails at once; with two URLs, the second failure moves currentIndex to 2
        // and the request ends here.
        if (urlArray == null || currentIndex >= urlArray.length()) {
            if (callBack != null) {
                callBack.onFail(error);
            }
            return;
        }
        String url = urlArray.optString(currentIndex);
        // The path is joined by plain concatenation, so base "host" plus path "/login" gives
        // "host/login"; any separator must already be in one of them.
        if (!TextUtils.isEmpty(path)) {
            url = url + path;
        }
        CGJsonRequest jsonRequest = new CGJsonRequest(method, url
                , parameters
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGURLRequestUtils request callback response = " + response.toString());
                if (callBack != null) {
                    callBack.onSuccess(response);
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    UrlArrayRequest.this.error.setExtra(error.getMessage());
                }
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CGURLRequestUtils request callback VolleyError = " + error);
                currentIndex++;
                startRequests();
            }
        });
        jsonRequest.setNetworkExtendedParameters(networkExtendedParameters);
        // Zero Volley-level retries, so each failure moves straight to the next URL; the timeout
        // is converted from seconds to milliseconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                initialTimeoutS * 1000,
                0,
                1f));
        NetworkUtils.addRequestWithRetryPolicy(jsonRequest);

        // Headers are logged after the request is queued; getHeaders can throw, and a failure here
        // only prints a stack trace and does not stop the request.
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("UrlArrayRequest url:%s,header:%s", url, jsonRequest.getHeaders().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNetworkExtendedParameters(NetworkExtendedParameters networkExtendedParameters) {
        this.networkExtendedParameters = networkExtendedParameters;
    }

}
