/*
 * Static helpers that build Volley JSON requests, queue them through NetworkUtils and turn each
 * outcome into a URLRequestCallBack onSuccess or onFail. Responses are classified with
 * ParsingDataUtil.getStatusCode. Status 1 passes only the "data" object on, other codes become an
 * error built with getErrorMsg, and transport failures map to the account-server connect error.
 * The two CGJsonRequest overloads sign the parameters into the Authorization header, while
 * CGJsonGet does not. Timeouts passed in are in seconds and are turned into milliseconds here.
 */
package com.caltanix.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGURLRequestUtils {
    private static final String LOG_TAG = "CGURLRequestUtils";

    public static void CGJsonGet(int timeout, int requestMethod, String url, Map<String, String> params, URLRequestCallBack callBack) {
        // Always built as a GET; the response JSON is handed to onSuccess untouched, with no
        // status check.
        CGJsonRequest getUserInfoRequest = new CGJsonRequest(Request.Method.GET, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callBack != null)
                            callBack.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The Volley error's message, when present, rides along as the error's extra text.
                CGError err = CGError.FailedToConnectToAccountServer;
                if (error != null) {
                    err.setExtra(error.getMessage());
                }
                if (null != callBack)
                    callBack.onFail(err);
            }
        });
        // The timeout is in seconds, so 15 becomes 15000 ms, with one retry.
        getUserInfoRequest.setRetryPolicy(new DefaultRetryPolicy(timeout * 1000, 1, 1));
        // Queued through a different NetworkUtils entry point than the signed requests below.
        NetworkUtils.addRequestWithRetryPolicy(getUserInfoRequest);
    }

    public static void CGJsonRequest(int timeout, String url, Map<String, String> params, URLRequestCallBack callBack) {

        CGJsonRequest getUserInfoRequest = new CGJsonRequest(url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The default -1 marks a response with none of status, code or
                            // uni_code.
                            final int status = ParsingDataUtil.getStatusCode(response, -1);
                            // no status code in the response: hand it over unchanged
                            if (status == -1) {
                                if (callBack != null)
                                    callBack.onSuccess(response);
                            } else if (status == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGURLRequestUtils request callback response = " + response.toString());
                                // Throws JSONException when "data" is missing or is not an object,
                                // and the catch turns that into a parse failure.
                                JSONObject dataJSONObject = response.getJSONObject("data");
                                if (null != callBack)
                                    callBack.onSuccess(dataJSONObject);
                            } else {
                                CGError cgError = CGError.createUnKnowError(status, getErrorMsg(response));
                                if (null != callBack)
                                    callBack.onFail(cgError);
                            }
                        } catch (JSONException | NullPointerException exception) {
                            exception.printStackTrace();
                            // Parse problems report FailedToParseAccountResponse with the
                            // exception text, which keeps them apart from connection failures.
                            CGError cgError = CGError.FailedToParseAccountResponse;
                            cgError.setExtra(exception.getLocalizedMessage());
                            if (null != callBack)
                                callBack.onFail(cgError);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures report the connect error without the Volley message, unlike the
                // overload below.
                volleyError.printStackTrace();
                CGError error = CGError.FailedToConnectToAccountServer;
                if (null != callBack)
                    callBack.onFail(error);
            }
        });
        // The signature is computed from the same params map that is sent as the request
        // parameters, so changing the map after this line would leave the two out of step.
        String signature = EncryptionUtils.makeSignatureV3(params);
        getUserInfoRequest.setAuth(signature);
        getUserInfoRequest.setRetryPolicy(new DefaultRetryPolicy(timeout * 1000, 1, 1));
        NetworkUtils.add(getUserInfoRequest);
    }

    public static void CGJsonRequest(String url, Map<String, String> params, URLRequestCallBack callBack) {

        CGJsonRequest getUserInfoRequest = new CGJsonRequest(url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Here the default 0 means a response with no status, code or uni_code
                            // is treated as a failure with code 0, not passed through as in the
                            // overload above.
                            final int status = ParsingDataUtil.getStatusCode(response, 0);
                            if (status == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGURLRequestUtils request callback response = " + response.toString());
                                JSONObject dataJSONObject = response.getJSONObject("data");
                                if (null != callBack)
                                    callBack.onSuccess(dataJSONObject);
                            } else {
                                CGError cgError = CGError.createUnKnowError(status, getErrorMsg(response));
                                if (null != callBack)
                                    callBack.onFail(cgError);
                            }
                        } catch (JSONException | NullPointerException exception) {
                            exception.printStackTrace();
                            CGError cgError = CGError.FailedToParseAccountResponse;
                            cgError.setExtra(exception.getLocalizedMessage());
                            if (null != callBack)
                                callBack.onFail(cgError);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                CGError error = CGError.FailedToConnectToAccountServer;
                error.setExtra(volleyError.getLocalizedMessage());
                if (null != callBack)
                    callBack.onFail(error);
            }
        });
        NetworkExtendedParameters parameters = new NetworkExtendedParameters();
        // Marks the request as belonging to the tools module through the extended parameters.
        parameters.moduleName = CGNormalReportLog.TOOLS_MODULE;
        getUserInfoRequest.setNetworkExtendedParameters(parameters);
        String signature = EncryptionUtils.makeSignatureV3(params);
        getUserInfoRequest.setAuth(signature);
        // Fixed 20 s timeout with one retry, since this overload takes no timeout argument.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(20 * 1000, 1, 1);
        getUserInfoRequest.setRetryPolicy(defaultRetryPolicy);
        NetworkUtils.add(getUserInfoRequest);
    }

    /**
     * When the response has a "data" key, the message is read only from data.msg, so a top-level
     * msg is ignored. For example, {"data":{"msg":"bad"},"msg":"x"} gives "bad", and a data value
     * that is not an object gives "". Without data, the top-level msg is used, defaulting to
     * empty.
     */
    public static String getErrorMsg(JSONObject response) {
        String errorMsg = "";
        if (response.has("data")) {
            JSONObject dataJSONObject = response.optJSONObject("data");
            if (dataJSONObject != null)
                errorMsg = dataJSONObject.optString("msg", "");
        } else {
            if (response.has("msg")) {
                errorMsg = response.optString("msg", "");
            }
        }
        return errorMsg;
    }
}
