/*
 * Sends one signed JSON request to a single URL through the shared Volley queue and repeats it
 * after transport failures, up to retryCount more attempts. startRequests builds and queues the
 * request. Its error listener advances currentIndex and calls startRequests again, so each retry
 * starts only after the previous attempt has failed. A reply with status code 1 yields its data
 * object, and a reply with no readable code is passed through whole. Any other code fails at once
 * without retrying. Call setNetworkExtendedParameters before startRequests so the value reaches
 * the request.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONObject;

public class RetryRequest {
    private static final String LOG_TAG = "RetryRequest";

    /**
     * Number of repeats after the first attempt; attempts keep running while currentIndex is at
     * most this value.
     */
    private final int retryCount;
    private int currentIndex = 0;
    private String module = "";
    private final URLRequestCallBack callBack;
    private final int method;
    private final String url;
    private final int initialTimeoutS;
    private final Map<String, String> parameters;
    /**
     * Refers to CGError.FailedToConnectToAccountServer itself, so the setExtra calls below change
     * that instance; it is reported once all attempts are used up.
     */
    private CGError error = CGError.FailedToConnectToAccountServer;
    private NetworkExtendedParameters networkExtendedParameters;

    public RetryRequest(
            final int method,
            final int initialTimeoutS,
            final String url,
            final int retryCount,
            final Map<String, String> parameters,
            final URLRequestCallBack callBack
    ) {
        currentIndex = 0;
        this.parameters = parameters;
        this.retryCount = retryCount;
        this.method = method;
        this.initialTimeoutS = initialTimeoutS;
        this.callBack = callBack;
        this.url = url;
    }


    public void startRequests() {
        // With retryCount 2, attempts run at indexes 0, 1 and 2; the error from index 2 raises the
        // index to 3, which ends here with onFail.
        if (currentIndex > retryCount) {
            if (callBack != null) {
                callBack.onFail(error);
            }
            return;
        }

        // An empty or null url reports the failure with extra text instead of sending a request.
        if (TextUtils.isEmpty(url)) {
            if (callBack != null) {
                error.setExtra("url is null");
                callBack.onFail(error);
                return;
            }
        }
        CGJsonRequest jsonRequest = new CGJsonRequest(method, url
                , parameters
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGURLRequestUtils request callback response = " + response.toString());
                // -1 is the fallback passed in, so it marks a reply whose status code could not be
                // read.
                int code = ParsingDataUtil.getStatusCode(response, -1);
                if (code == -1) {
                    //直接返回数据
                    if (callBack != null) {
                        callBack.onSuccess(response);
                    }
                    return;
                }

                // Code 1 means success and only the data object is handed on; optJSONObject gives
                // null when data is missing or is not an object.
                if (code == 1) {
                    JSONObject dataJson = response.optJSONObject("data");
                    if (callBack != null) {
                        callBack.onSuccess(dataJson);
                    }
                } else {
                    // Server-side error codes end the call here; they never trigger another
                    // attempt.
                    CGError cgError = CGError.createUnKnowError(code, CGURLRequestUtils.getErrorMsg(response));
                    if (callBack != null) {
                        callBack.onFail(cgError);
                    }
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    RetryRequest.this.error.setExtra(error.getMessage());
                }
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "CGURLRequestUtils request callback VolleyError = " + error);

                // Only Volley errors lead to the next attempt, which runs through a recursive call
                // made from the error callback.
                currentIndex++;
                startRequests();
            }
        });
        jsonRequest.setNetworkExtendedParameters(networkExtendedParameters);
        // The signature is computed over the same parameters that are sent, and is recomputed on
        // every attempt.
        String auth = EncryptionUtils.makeSignatureV3(this.parameters);
        jsonRequest.setAuth(auth);
        // The timeout is given in seconds and converted to milliseconds, so 10 becomes 10000; this
        // policy allows one Volley-level retry inside each attempt before the error listener
        // fires.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                initialTimeoutS * 1000,
                1,
                1f));

        NetworkUtils.add(jsonRequest);
    }

    public void setNetworkExtendedParameters(NetworkExtendedParameters networkExtendedParameters) {
        this.networkExtendedParameters = networkExtendedParameters;
    }

}
