package com.caltanix.sdk.marketing.reportdata;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the marketing module's {@code custom_report} setting: which data channels custom reports
 * go to.
 */
public class CGReportDataToChannel {

    private static final String LOG_TAG = "CGReportDataToChannel";
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final CGReportDataToChannel instance = new CGReportDataToChannel();

    private JSONObject config = new JSONObject();

    private CGReportDataToChannel() {
    }

    /**
     * @return the single instance
     */
    public static CGReportDataToChannel getInstance() {
        return instance;
    }

    /**
     * @param reportData the {@code custom_report} JSON object text; empty or invalid text clears it
     */
    public void setConfig(String reportData) {
        // Starting from an empty object means empty or unparsable text replaces the previous
        // setting instead of keeping it.
        JSONObject parsed = new JSONObject();
        if (!TextUtils.isEmpty(reportData)) {
            try {
                parsed = new JSONObject(reportData);
            } catch (JSONException e) {
                LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "custom_report is not a JSON object: " + reportData);
            }
        }
        // Assigned once at the end, so a failed parse leaves an empty config and never half a
        // setting.
        config = parsed;
    }
}
