package com.caltanix.sdk.account.cgid;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户服务http的接口方法
 */
public class CGIDRequest {
    private static final String LOG_TAG = "CGIDRequest";
    private static final String SANDBOX = "sandbox";
    private static final String PROD = "prod";

    /**
     * 校验code
     *
     * @param params   API Params
     * @param callback Nullable
     */
    public static void checkCode(HashMap<String, String> params, Callback callback) {
        apiRequest("/api/check/code", params, new Callback() {
            @Override
            public void callback(String data) {
                try {
                    JSONObject response = new JSONObject(data);
                    JSONObject endData = new JSONObject();

                    if (response.has("status")) {
                        String status = response.getString("status");

                        if ("1".equals(status) && response.has("data")) {
                            endData = response.getJSONObject("data");
                            if (callback != null) {
                                callback.callback(endData.toString());
                            }
                        }
                    }

                    LogUtil.terminal(new CGNormalReportLog
                            .Builder("CGIDRequest", CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("checkCode:" + data).build());
                } catch (JSONException e) {
                    e.printStackTrace();

                    LogUtil.terminal(new CGNormalReportLog
                            .Builder("CGIDRequest", CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("checkCode fail:" + e.toString()).build());
                    if (callback != null) {
                        callback.callback(data);
                    }
                }
            }
        });
    }

    /**
     * SDK 拉取未读消息
     *
     * @param cgid     用当前cgid拉取未读消息
     * @param callback Nullable
     */
    public static void unreadMessage(String cgid, Callback callback) {
        if (TextUtils.isEmpty(cgid)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("cgid", cgid);
        apiRequest("/api/account/unread_message", params, callback);
    }

    /**
     * 请求CGID接口
     *
     * @param path     接口名称 /xxx/xxx
     * @param params   API Params
     * @param callback Nullable
     */
    public static void apiRequest(String path, final Map<String, String> params, final Callback callback) {
        // 请求用户服务
        String cgidServerDomain = CGIdHelper.getInstance().getCgidSeverUrl();
        if (TextUtils.isEmpty(cgidServerDomain)) {
            cgidServerDomain = String.format(cgidServerDomain, getEnvironment());
        }
        String requestUrl = cgidServerDomain + "/" + path;
        if (!TextUtils.isEmpty(CGIdHelper.getInstance().getCgidSeverUrl())){
            requestUrl = CGIdHelper.getInstance().getCgidSeverUrl() + path;
        }

        final String finalUrl = requestUrl;
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", finalUrl, params));
        CGJsonRequest request = new CGJsonRequest(
                finalUrl,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("Request URL: %s \n Request parameters: %s \n Request success：%s", finalUrl, params, response.toString()));
                if (callback != null) {
                    callback.callback(response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s \n Request fail：%s", finalUrl, params, error.toString()));
                if (callback != null) {
                    CGError e = CGError.FailedToConnectToAccountServer;
                    e.setExtra(error.toString());
                    callback.callback(getErrorJson(e).toString());
                }
            }
        });
        request.setNetworkExtendedParameters(RequestHelper.getNetworkExtendedParameters());
        // 使用V3版本签名
        String sign = EncryptionUtils.makeSignatureV3(params);
        request.setAuth(sign);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        NetworkUtils.add(request);
    }

    /**
     * 返回失败的Error Json
     *
     * @param e error
     * @return JSONObject
     */
    public static JSONObject getErrorJson(CGError e) {
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("code", e.getErrCode());
            data.put("msg", e.getExtra());
            jsonObject.put("data", data);
            jsonObject.put("status", "0");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return jsonObject;
    }

    public static String getEnvironment() {
        return !RuntimeConstantsUtils.getEnvironment().equals(SANDBOX)
                ? PROD : SANDBOX;
    }


    public interface Callback {
        void callback(String data);
    }
}
