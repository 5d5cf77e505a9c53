/*
 * Maps a cgid_info JSON object onto a CGIDInfoBean with Gson, so a malformed object ends in a
 * logged error and null instead of a thrown syntax exception.
 */
package com.caltanix.sdk.account.cgid;

import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

/**
 * Helpers shared by the CGID code.
 */
public class CGIDCommonUtils {

    private static final String LOG_TAG = "CGIDCommonUtils";

    private CGIDCommonUtils() {
    }

    /**
     * Reads a "cgid_info" object; returns null for a null or unreadable one.
     */
    public static CGIDInfoBean getCgidInfoForJson(JSONObject cgidInfo) {
        if (cgidInfo == null) {
            return null;
        }
        try {
            // The object is turned back into text so Gson can bind its keys to the bean's fields.
            return new Gson().fromJson(cgidInfo.toString(), CGIDInfoBean.class);
        } catch (JsonSyntaxException e) {
            // Only JsonSyntaxException is caught and logged, at error level in the account module.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e).logs("cgid_info unreadable: " + e.getMessage()).build());
            return null;
        }
    }
}
