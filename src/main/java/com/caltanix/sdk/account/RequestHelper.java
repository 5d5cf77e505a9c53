/*
 * Builds signed form requests to the passport account server, queues them with Volley, and turns
 * the JSON replies into listener callbacks. request picks the URL from IS_CHINA and isForUser and
 * hands off to requestUrl. requestUrl adds the device and base fields and service_name to the
 * caller's map, then signs it, sets a 20-second retry policy and queues it.
 * requestUrlErrorDataReceived follows the same steps but also passes the reply's data to its error
 * callback. requestUrlReturnCode reads "code" instead of "status" and adds no base fields.
 * Transport failures also start a recheck of the account domain.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.ParsingDataUtil;
import com.caltanix.sdk.internal.networkutils.PassportTimeoutNetworkUtils;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {

    private static final String LOG_TAG = "RequestHelper";

    public interface OnRequestListener {
        void onSuccess(JSONObject data);

        void onError(CGError error);
    }

    /**
     * 需要自定义timeout的method
     */
    private static final String[] customizeTimeout = {
            "express_signin",
            "login_with_sns",
            "loginWithPhoneCode",
            "sendCaptcha",
            "get_account_info"
    };

    /**
     * Any method containing an entry matches, so "get_account_info_ext" would also use the
     * passport timeout queue.
     */
    private static boolean isCustomizeTimeout(String method){
        for (String item:customizeTimeout) {
            if(method.contains(item)){
                return true;
            }
        }
        return false;
    }

    public static void request(Map<String, String> requestParam, OnRequestListener listener) {
        request(requestParam, false, listener);
    }

    /**
     * In China, CGAccountUrlManager picks the URL from isForUser and the method. Elsewhere, user
     * requests go to the server endpoint and all others to the client endpoint.
     */
    public static void request(Map<String, String> requestParam, boolean isForUser, OnRequestListener listener) {
        String url = ContextConstantUtils.IS_CHINA ?
                CGAccountUrlManager.getAccountPassportUrl(isForUser, requestParam.get("method")) :
                (isForUser ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint());
        requestUrl(requestParam, url, listener);
    }

    /**
     * Changes the caller's map in place. Base fields and service_name are added before signing, so
     * the signature covers them.
     */
    public static void requestUrl(Map<String, String> requestParam, String url, final OnRequestListener listener) {

        buildBaseParameters(requestParam);

        // Only the parameter keys are logged, not their values.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", url, requestParam.keySet()));

        // Without a "method" entry, "passport-request" becomes the service_name and drives the
        // timeout-queue choice.
        String methodName = requestParam.containsKey("method") ? requestParam.get("method") : "passport-request";

        requestParam.put("service_name", methodName);

        final CGJsonRequest request = new CGJsonRequest(url, requestParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getInt throws when "status" is missing or not numeric, and the catch below
                    // reports FailedToParseAccountResponse. A success reply with no data object
                    // passes null to onSuccess.
                    if (response.getInt("status") == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                        listener.onSuccess(response.optJSONObject("data"));
                    } else {
                        // Uses the top-level "error" field when it is present; otherwise
                        // ParsingDataUtil supplies the code, with a default of 0.
                        int error = response.has("error") ? response.getInt("error") : ParsingDataUtil.getErrorCode(response, 0);
                        if (error == 9) { // IP受限
                            listener.onError(CGError.IpStateLocked);
                            return;
                        }
                        CGError errorObj = CGError.createUnKnowError(error, getErrorMsg(response));
                        listener.onError(errorObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A transport failure first asks the domain checker to recheck the account
                // module's domain, then reports FailedToConnectToAccountServer.
                CGDomainConnectivityChecker.getInstance()
                        .retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                listener.onError(CGError.FailedToConnectToAccountServer);
            }
        });
        request.setNetworkExtendedParameters(getNetworkExtendedParameters());

        // The signature is computed after every field is in the map, so it is sent in the auth
        // header and not as a parameter.
        String encodeString = EncryptionUtils.makeSignatureV3(requestParam);
        request.setAuth(encodeString);
        // 20000 ms initial timeout with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if(isCustomizeTimeout(methodName)){
            PassportTimeoutNetworkUtils.add(request);
        } else {
            NetworkUtils.add(request);
        }
    }

    // 网络访问的上下文，增加请求时候的模块和子模块
    public static NetworkExtendedParameters getNetworkExtendedParameters() {
        // Tags the request with the account module and the CN or global submodule, chosen by
        // IS_CHINA.
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGNormalReportLog.ACCOUNT_MODULE;
        networkExtendedParameters.subModuleName = ContextConstantUtils.IS_CHINA ?
                CGNormalReportLog.CN_MODULE :
                CGNormalReportLog.GLOBAL_MODULE;
        return networkExtendedParameters;
    }

    public interface OnRequestListenerErrorDataReceived {
        // 相比于OnRequestListener，错误回调中会传入响应中的data字段
        void onSuccess(JSONObject data);

        void onErrorDataReceived(CGError error, JSONObject data);
    }

    /**
     * Unlike requestUrl, the URL is resolved after the base fields are added. getJSONObject makes
     * a success reply without data a parse failure instead of null. "error" is required, so a
     * missing code also ends in FailedToParseAccountResponse. The IP-locked, parse and connection
     * paths pass null data.
     */
    public static void requestUrlErrorDataReceived(Map<String, String> requestParam, boolean isForUser, final OnRequestListenerErrorDataReceived listener) {

        buildBaseParameters(requestParam);

        String methodName = requestParam.containsKey("method") ? requestParam.get("method") : "passport-request";

        requestParam.put("service_name", methodName);

        String url = ContextConstantUtils.IS_CHINA ?
                CGAccountUrlManager.getAccountPassportUrl(isForUser, requestParam.get("method")) :
                (isForUser ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint());

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", url, requestParam.keySet()));

        final CGJsonRequest request = new CGJsonRequest(url, requestParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 1) {

                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                        listener.onSuccess(response.getJSONObject("data"));
                    } else {
                        int error = response.getInt("error");
                        if (error == 9) { // IP受限
                            listener.onErrorDataReceived(CGError.IpStateLocked, null);
                            return;
                        }
                        CGError errorObj = CGError.createUnKnowError(error, getErrorMsg(response));
                        // On other errors the reply's data object, possibly null, goes to the
                        // listener along with the error.
                        JSONObject data = response.optJSONObject("data");
                        listener.onErrorDataReceived(errorObj, data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onErrorDataReceived(CGError.FailedToParseAccountResponse, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGDomainConnectivityChecker.getInstance()
                        .retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                listener.onErrorDataReceived(CGError.FailedToConnectToAccountServer, null);
            }
        });
        request.setNetworkExtendedParameters(getNetworkExtendedParameters());

        String encodeString = EncryptionUtils.makeSignatureV3(requestParam);
        request.setAuth(encodeString);
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if(isCustomizeTimeout(methodName)){
            PassportTimeoutNetworkUtils.add(request);
        } else {
            NetworkUtils.add(request);
        }
    }

    /**
     * Sends the map as given: no base fields, no service_name, and always the general queue
     * regardless of method. Success is judged by "code" rather than "status".
     */
    public static void requestUrlReturnCode(Map<String, String> requestParam, String url, final OnRequestListener listener) {
        final CGJsonRequest request = new CGJsonRequest(url, requestParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 1) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                        listener.onSuccess(response.optJSONObject("data"));
                    } else {
                        // Every non-1 code becomes an unknown error, whose number ParsingDataUtil
                        // reads with a default of 0; there is no special IP-locked case here.
                        CGError error = CGError.createUnKnowError(ParsingDataUtil.getErrorCode(response, 0), getErrorMsg(response));
                        listener.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(CGError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                CGDomainConnectivityChecker.getInstance()
                        .retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                listener.onError(CGError.FailedToConnectToAccountServer);
            }
        });
        request.setNetworkExtendedParameters(getNetworkExtendedParameters());

        String encodeString = EncryptionUtils.makeSignatureV3(requestParam);
        request.setAuth(encodeString);
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(request);
    }

    /**
     * Prefers data.msg and falls back to the top-level msg. For {"msg":"a","data":{"msg":""}} the
     * result is "a", and with neither field it is "".
     */
    public static String getErrorMsg(JSONObject result) {
        String dataMsg = "";
        JSONObject dataObj = result.optJSONObject("data");
        if (dataObj != null) {
            dataMsg = dataObj.optString("msg", "");
        }
        if (TextUtils.isEmpty(dataMsg)) {
            return result.optString("msg", "");
        }

        return dataMsg;
    }

    /**
     * "l" is filled from the default locale only when the caller has not set it, while game_id is
     * always overwritten. The device fields are added only when an Android id is available.
     */
    private static void buildBaseParameters(Map<String, String> requestParam) {
        Activity activity = ContextConstantUtils.getCurrentActivity();

        if (!requestParam.containsKey("l")) {
            requestParam.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }

        String sAndroidId = DeviceUtils.getAndroidId(activity);
        String sMac = DeviceUtils.getMacAddress(activity);
        if (sAndroidId != null) {
            if (sMac != null) {
                // When a MAC is available, origin_guid is the md5 of the Android id joined with
                // the MAC; otherwise it is the md5 of the Android id alone.
                sAndroidId += sMac;
                requestParam.put("origin_address", sMac);
            }
            // The android_id parameter comes from CGSPrivacyDataManager, not from the sAndroidId
            // value read above.
            requestParam.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            requestParam.put("origin_guid", DeviceUtils.md5(sAndroidId));
            requestParam.put("guid", DeviceUtils.retrieveOrCreateGuid(activity));
        }
        requestParam.put("game_id", ContextConstantUtils.getGameId());
    }

}
