/*
 * Pulls a numeric result code out of a server JSON reply. getErrorCode returns the caller's
 * default on success, which suits passing an HTTP status through. getStatusCode returns 1 on
 * success and also checks uni_code.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONObject;

public class ParsingDataUtil {

    /**
     * If the text is not a JSON object, the parse error is logged and the default is returned.
     */
    public static int getErrorCode(String jsonString, int defaultCode) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            defaultCode = getErrorCode(jsonObject, defaultCode);
        } catch (Exception ex) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGJsonRequest", String.format("getErrorCode:%s;" + "Error:%s", TextUtils.isEmpty(jsonString) ? "null" : jsonString, ex.getMessage()));
        }
        return defaultCode;
    }

    public static int getErrorCode(JSONObject jsonObject, int defaultCode) {
        if (jsonObject == null) return defaultCode;
        int statusCode = defaultCode;
        if (jsonObject.has("status")) {
            int statusKey = jsonObject.optInt("status");
            // Status 1 is success and yields the default. Otherwise the code comes from error,
            // then code, then data.code, then the status itself, so {"status":0,"code":7} gives 7.
            if (statusKey == 1) statusCode = defaultCode;
            else if (jsonObject.has("error")) statusCode = jsonObject.optInt("error");//优先判断的error
            else if (jsonObject.has("code")) statusCode = jsonObject.optInt("code");
            else if (jsonObject.has("data")) {
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null && dataObject.has("code"))
                    statusCode = dataObject.optInt("code");
                else statusCode = statusKey;
            } else statusCode = statusKey;
        } else {
            // Without status, only a top-level code replaces the default.
            if (jsonObject.has("code")) statusCode = jsonObject.optInt("code");
        }
        return statusCode;

    }


    public static int getStatusCode(JSONObject jsonObject, int defaultCode) {
        if (jsonObject == null) return defaultCode;
        int statusCode = defaultCode;
        if (jsonObject.has("status")) {
            statusCode = jsonObject.optInt("status");
            // For any status other than 1, the same error, code, data.code order applies, but the
            // status value stays when none is found, so {"status":3} gives 3.
            if (statusCode != 1) {
                if (jsonObject.has("error"))
                    statusCode = jsonObject.optInt("error");
                else if (jsonObject.has("code"))
                    statusCode = jsonObject.optInt("code");
                else if (jsonObject.has("data")) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject!=null&&dataObject.has("code"))
                        statusCode = dataObject.optInt("code");
                }
            }

        } else {
            // Without status, code wins over uni_code, and with neither the default is returned.
            if (jsonObject.has("code")) {
                statusCode = jsonObject.optInt("code");
            } else if (jsonObject.has("uni_code")){
                statusCode = jsonObject.optInt("uni_code");
            }
        }
        return statusCode;
    }
}
