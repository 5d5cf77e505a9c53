/*
 * Takes analytics data as JSON strings, parses it with org.json and forwards the result to the
 * CGGoogleanalyticsHelper instance. Invalid JSON is logged along with the offending text and
 * swallowed, so callers get no error back.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleAnalyticsWrapper {

    private static final String LOG_TAG = "CGGoogleAnalyticsWrapper";

    public static void setUserProperties(String propertiesJsonStr) {
        try {
            // Unlike traceEvent, an empty string is not special-cased here; it fails to parse and
            // is only logged.
            JSONObject properties = new JSONObject(propertiesJsonStr);
            CGGoogleanalyticsHelper.getInstance().setUserPropertis(properties);
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.m, null, LOG_TAG, "CGGoogleAnalytics wrapper setUserPropertis error: " + (TextUtils.isEmpty(propertiesJsonStr) ? "null" : propertiesJsonStr));
            e.printStackTrace();
        }
    }

    public static void traceEvent(String eventName,String valuesJsonStr){
        // This logs before parsing, so an event whose values later fail to parse still shows up in
        // the debug log.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("caltanixGoogleAnalytics wrapper trace event eventName = %s, paramJson = %s", eventName,TextUtils.isEmpty(valuesJsonStr) ? "null" :valuesJsonStr));
        try {
            // A null or empty values string sends null instead of an empty JSONObject, so an event
            // with no parameters skips parsing altogether.
            CGGoogleanalyticsHelper.getInstance().traceEvent(eventName,TextUtils.isEmpty(valuesJsonStr) ? null : new JSONObject(valuesJsonStr));
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.m, null, LOG_TAG, "CGGoogleAnalytics wrapper trackEvent error: " + (TextUtils.isEmpty(valuesJsonStr) ? "null" : valuesJsonStr));
            e.printStackTrace();
        }
    }


    public static void setAnalyticsCollectionEnabled(boolean enabled){
        // This passes straight through with no JSON involved, so it cannot fail here.
        CGGoogleanalyticsHelper.getInstance().setAnalyticsCollectionEnabled(enabled);
    }
}
