/*
 * Fetches a localized text model in two asynchronous network steps. requestResourceMd5 reads the
 * "resource" value from the environment's config.json and passes it to requestResource.
 * requestResource first looks for a stored model under that value, the model name and the language
 * code. Only on a miss does it download the language JSON, parse it with Gson into the caller's
 * class, stamp it with those three keys, store it and deliver it. Results arrive through
 * LanguageCallback, with null on network or parse failure.
 */
package com.caltanix.sdk.utils.language;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.language.model.BaseLanguageModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

import org.json.JSONObject;

public class LanguageResourceDownloadUtils {

    private static final String LOG_TAG = "LanguageUtils";

    private static String getResourceEndpoint(String host, String languageCode, String languageMd5) {
        // Trailing slashes on the host are removed before formatting, and the md5 comes before the
        // language code in the path. For example, host "h/", environment "env", md5 "abc" and code
        // "en" give "h/env/abc/android/en/language_code.json".
        return String.format("%s/%s/%s/android/%s/language_code.json", StringUtils.removeTrailingSlashes(host), RuntimeConstantsUtils.getEnvironment(), languageMd5, languageCode);
    }

    private static String getConfigResourceEndpoint(String host) {
        return String.format("%s/%s/config.json", StringUtils.removeTrailingSlashes(host), RuntimeConstantsUtils.getEnvironment());
    }

    /**
     * 获取 Model 对应的 MD5 Key
     */
    private static String getResourceMd5Key(String model) {
        // Prefixes the model name, so model "x" gives "cgsdk_language_resource_md5_x".
        return "cgsdk_language_resource_md5_" + model;
    }

    /**
     * Entry point of the two-step fetch; the callback may run once with a model, once with null,
     * or not at all as described below.
     */
    public static <T extends BaseLanguageModel> void requestResourceMd5(final String host, final String languageCode, final String model, final Class<T> classOfT, final LanguageCallback<T> callback) {
        // A null callback means nobody could receive the result, so no request is sent.
        if (callback == null) {
            return;
        }

        String url = getConfigResourceEndpoint(host);
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("service_name", "cdn_request");

        CGJsonRequest configRequest = new CGJsonRequest(Request.Method.GET, url, requestParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "response is " + response);
                if (response == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "response is null");
                    return;
                }
                // optString returns an empty string when the key is absent, so a missing and an
                // empty "resource" are treated alike and end here without invoking the callback.
                String newMd5 = response.optString("resource");
                if (TextUtils.isEmpty(newMd5)) {
                    return;
                }

                // The config value acts as a version key: a new value misses the database cache
                // and forces a fresh download.
                requestResource(host, languageCode, model, newMd5, classOfT, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("Download BaseLanguageModel error:" + error.getMessage()).build());
                // A failed config request reports null so the caller is not left waiting.
                callback.callback(null);
            }
        });
        NetworkExtendedParameters configExtendedParameters = new NetworkExtendedParameters();
        configExtendedParameters.moduleName = CGNormalReportLog.TOOLS_MODULE;
        configRequest.setNetworkExtendedParameters(configExtendedParameters);
        // Volley adds timeout times multiplier after each failure, so the three possible attempts
        // time out at 2500, 5000 and 10000 ms.
        configRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1f));
        NetworkUtils.add(configRequest);

    }

    private static <T extends BaseLanguageModel> void requestResource(final String host, final String languageCode, final String model, final String md5, final Class<T> classOfT, final LanguageCallback<T> callback) {
        if (callback == null) {
            return;
        }
        // The lookup needs model, md5 and language code all to match, which is why the same three
        // values are set on a downloaded model before it is stored.
        BaseLanguageModel languageModelFromDB = CGDBInstance.getInstance().getModel(model, md5, languageCode, classOfT);
        if (languageModelFromDB != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("Get BaseLanguageModel from DB success").build());
            ((LanguageCallback) callback).callback(languageModelFromDB);
            return;
        }
        String url = getResourceEndpoint(host, languageCode, md5);
        CGStringRequest stringRequest = new CGStringRequest(Request.Method.GET, url, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null body returns without calling the callback.
                if (response == null) {
                    return;
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("Download BaseLanguageModel success").build());
                Gson gson = new Gson();
                T languageModel;
                // Malformed JSON is turned into null so it takes the same failure path as an empty
                // parse result.
                try {
                    languageModel = gson.fromJson(response, classOfT);
                } catch (JsonSyntaxException e) {
                    languageModel = null;
                }
                if (languageModel == null) {
                    callback.callback(null);
                    return;
                }
                // The downloaded JSON does not carry these keys, so they are set here to make the
                // next database lookup for the same triple a hit.
                languageModel.setLanguageCode(languageCode);
                languageModel.setModel(model);
                languageModel.setLanguageMd5(md5);

                // Stored before the callback, so a later call with the same md5 is served from the
                // database without a network request.
                CGDBInstance.getInstance().setOrUpdateModel(languageModel, classOfT);
                callback.callback(languageModel);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("Download BaseLanguageModel error:" + error.getMessage()).build());
                callback.callback(null);
            }
        });
        // The attempts time out at 5000, 10000 and 20000 ms. This request is queued through
        // addRequestWithRetryPolicy rather than add, and it carries no extended parameters.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1f));
        NetworkUtils.addRequestWithRetryPolicy(stringRequest);
    }

    /**
     * Receives the fetched model, or null when the config or resource request fails or the body
     * cannot be parsed.
     */
    public interface LanguageCallback<T extends BaseLanguageModel> {
        void callback(T model);
    }
}
