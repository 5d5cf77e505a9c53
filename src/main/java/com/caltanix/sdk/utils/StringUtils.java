/*
 * Static string helpers that share no state. They mask a phone number, add or trim trailing
 * slashes, turn null into empty, read a string member of a Gson object, pick an error code out of
 * a JSON response, and turn underscore-separated names into capitalised camel case.
 */
package com.caltanix.sdk.utils;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.json.JSONObject;

public class StringUtils {
    //mask the middle four digits of a phone number
    public static String changPhoneNumber(String oldNumber){
        StringBuffer strBuffer = new StringBuffer();
        // At least 11 characters are needed because the last part ends at index 11. Characters
        // beyond the eleventh are dropped, and null or shorter input gives "". Example:
        // "13812345678" becomes "138****5678".
        if (oldNumber != null && oldNumber.length() > 10) {
            String startStr = oldNumber.substring(0,3);
            String midStr = oldNumber.substring(3,7);
            String endStr = oldNumber.substring(7,11);
            String newMidStr = midStr.replace(midStr,"****");
            strBuffer.append(startStr).append(newMidStr).append(endStr);
            return strBuffer.toString();
        }
        return "";
    }

    public static String supplementingSlash(String str) {
        // Null and empty strings come back unchanged; anything else ends with exactly one added
        // slash unless it already ends with one.
        if (TextUtils.isEmpty(str) || str.endsWith("/")) {
            return str;
        }
        return str + "/";
    }

    public static String removeTrailingSlashes(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        int len = str.length();
        // Strips every trailing slash, not just one. "a//" becomes "a" and "///" becomes "".
        while (len > 0 && str.charAt(len - 1) == '/') {
            len--;
        }
        return str.substring(0, len);
    }

    public static String removeAndAddTrailingSlashes(String str) {
        String result = removeTrailingSlashes(str);
        // Collapses any run of trailing slashes to one: "a//" gives "a/".
        return result + "/";
    }

    public static String convertNullToEmpty(String input) {
        return TextUtils.isEmpty(input) ? "" : input;
    }

    public static String getStringFromJsonObject(JsonObject jsonObject, String key) {
        // A JSON null member gives "" as a missing one does. A nested object or array throws here.
        if (jsonObject.has(key) && jsonObject.get(key) != null && !jsonObject.get(key).isJsonNull()) {
            return jsonObject.get(key).getAsString();
        }
        return "";
    }

    public static int getErrorCode(String response, int defaultCode) {
        int error = defaultCode;
        try {
            JSONObject json = new JSONObject(response);
            // Without a `status` member the default is returned, even when `code` is present. A
            // non-zero status is returned as it is. Only a status of 0 looks further, at `error`,
            // then `code`, then `data.code`, and the first key present decides. Example:
            // {"status":0,"data":{"code":5}} gives 5. If none of these keys exists, the result
            // stays 0, not the default.
            if (json.has("status")) {
                error = json.optInt("status");
                if (error == 0) {
                    if (json.has("error")) {
                        error = json.optInt("error");
                    } else if (json.has("code")) {
                        error = json.optInt("code");
                    } else if (json.has("data")) {
                        JSONObject dataJson = json.optJSONObject("data");
                        if (dataJson != null && dataJson.has("code")) {
                            error = dataJson.optInt("code");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A response that fails to parse is logged and the default code is returned.
            LogUtil.terminal(LogUtil.LogType.e, null, "CGJsonRequest", String.format("getErrorCode:%s;Error:%s", TextUtils.isEmpty(response) ? "null" : response, e.getMessage()));
        }
        return error;
    }

    public static String toCamelCase(String sourceStr) {
        if (sourceStr == null || sourceStr.isEmpty()) {
            return sourceStr;
        } else {
            StringBuilder cameCaseBuilder = new StringBuilder();
            // Starting with true capitalises the first character. Each underscore is dropped and
            // capitalises the next character, so "user__id_" becomes "UserId".
            boolean nextIsUp = true;
            for (int index = 0; index < sourceStr.length(); index++) {
                char currentChar = sourceStr.charAt(index);
                if (currentChar == '_') {
                    nextIsUp = true;
                    continue;
                }
                if (nextIsUp) {
                    cameCaseBuilder.append(Character.toUpperCase(currentChar));
                    nextIsUp = false;
                } else {
                    cameCaseBuilder.append(currentChar);
                }
            }
            return cameCaseBuilder.toString();
        }
    }

}
