/*
 * Wraps Firebase Analytics in one shared helper. inited reads a stored enable flag and, unless
 * that flag is false, calls initialize. initialize obtains the FirebaseAnalytics instance, sets
 * moduleInitialized and asynchronously stores the app instance id under "cg_faid". The other
 * public methods forward consent, collection state, user id, user properties and events to that
 * instance. onTraceData filters calls by a channel bitmask before traceEvent, which converts JSON
 * parameters with jsonToBundle. Diagnostics go through traceRum to LogUtil.terminal.
 */
package com.caltanix.sdk.marketing.googleanalytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleanalyticsHelper extends BaseMarketingHelper {
    private static final String LOG_TAG = CGGoogleanalyticsHelper.class.getSimpleName();
    //拼接子模块版本号
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.1.2.0", 0);
    /**
     * Created eagerly and returned by getInstance, so every caller shares the single
     * mFirebaseAnalytics reference below.
     */
    private static final CGGoogleanalyticsHelper instance = new CGGoogleanalyticsHelper();
    /**
     * Stays null until initialize runs. The consent, user-id, property and event methods check it
     * and drop or log the call instead of queuing it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Used only on the "not initialized" paths of setUserPropertis and traceEvent, which log
     * through a structured builder instead of traceRum.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);
    /**
     * Stored flag: inited reads it with default true, initialize overwrites it when the config
     * carries "enable", and setAnalyticsCollectionEnabled writes true.
     */
    public final static String KEY_ANALYTICS_ENABLE = "KEY_ANALYTICS_ENABLE";


    /**
     * Uses two separate try blocks, so a failure while reading the flag is reported and
     * initialization still proceeds. Only an explicitly stored false stops it. The empty
     * JSONObject has no "enable" key, so initialize leaves the stored flag as it is.
     */
    public void inited(Context ctx) {
        try {
            boolean enable = LocalStorageUtils.retrieveBoolean(ctx, KEY_ANALYTICS_ENABLE, true);
            if (!enable){
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics close").build());
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
        }
        try {
            this.initialize(new JSONObject());
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics opened").build());
        } catch (Exception e){
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
        }
    }

    /**
     * 供代码调用，设置firebase的授权信息
     *
     * @param isAdStorage          cmp参数
     * @param isAnalyticsStorage   cmp参数
     * @param isAdUserData         cmp参数
     * @param isAdPersonalization  cmp参数
     */
    public void setConsentByInvoke(boolean isAdStorage, boolean isAdUserData, boolean isAdPersonalization, boolean isAnalyticsStorage) {
        // Logged before the null check, so calls that end up dropped still appear in the terminal
        // log.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[CG-CMP-FUNC] call [setConsentByInvoke] firebase setConsent adStorage(%b) adUserData(%b) adPersonalization(%b) analyticsStorage(%b)",
        isAdStorage, isAdUserData, isAdPersonalization, isAnalyticsStorage));
        if (mFirebaseAnalytics != null) {
            // Each of the four consent types gets an explicit status; for example (true, false,
            // false, true) grants ad storage and analytics storage and denies ad user data and ad
            // personalization.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new HashMap<>(4);
            consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, isAdStorage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, isAdUserData ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, isAdPersonalization ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, isAnalyticsStorage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);

            mFirebaseAnalytics.setConsent(consent);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] call setConsentByInvoke finish.");
        } else{
            // Nothing is retained here, so consent sent before initialize has no effect and must
            // be sent again afterwards.
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC] call setConsentByInvoke. mFirebaseAnalytics==null");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs("[CG-CMP-FUNC] call setConsentByInvoke. mFirebaseAnalytics==null").build());

        }
    }

    /**
     * 关闭Firebase打点能力，true：开启打点能力，false：关闭 Firebase 打点
     */
    public void setAnalyticsCollectionEnabled(boolean enable) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("setAnalyticsCollectionEnabled")
                .logs(String.format("setAnalyticsCollectionEnabled start, enabled = %b", enable))
                .build());
        try {
            // Stores true whatever enable is, so the next inited will initialize Firebase. The
            // on/off choice itself is passed only to Firebase below.
            LocalStorageUtils.save(ContextConstantUtils.getCurrentContext(), KEY_ANALYTICS_ENABLE, true);
            // Lazy initialization lets this method work even when called before inited.
            if (mFirebaseAnalytics == null) {
                this.initialize(new JSONObject());
            }
            // Any exception here or from initialize is caught below and reported with its full
            // stack trace.
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).methodName("setAnalyticsCollectionEnabled")
                    .logs(String.format("google analytics set collection enabled success:%b", enable)).build());
        } catch (Exception e) {
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).methodName("setAnalyticsCollectionEnabled")
                    .logs(String.format("google analytics set collection enabled failed:%s", Log.getStackTraceString(e))).build());
        }
    }

    @Override
    public void initialize(JSONObject sdkConfig) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // The stored flag changes only when the config has "enable". getBoolean accepts a boolean
        // or the string "true" or "false"; any other value throws JSONException out of initialize.
        if (sdkConfig.has("enable")) {
            LocalStorageUtils.save(ContextConstantUtils.getCurrentContext(), KEY_ANALYTICS_ENABLE, sdkConfig.getBoolean("enable"));
        }

        // Reuses an existing instance, so repeated calls (inited, then
        // setAnalyticsCollectionEnabled) do not replace it.
        if (mFirebaseAnalytics == null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ContextConstantUtils.getCurrentContext());
        moduleInitialized = mFirebaseAnalytics != null;
        if (moduleInitialized) {
            // The id arrives in a later callback, so "cg_faid" is not yet set when initialize
            // returns. A failed task or an empty id leaves it unset.
            mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        String result = task.getResult();
                        if (!TextUtils.isEmpty(result)) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Scaffold-faid:" + result);
                            ContextConstantUtils.setNormalKV("cg_faid", TextUtils.isEmpty(result) ? "" : result);
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "FirebaseAnalytics appInstanceId: null");
                        }
                    }
                }
            });
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs("google analytics opened:" + moduleInitialized).build());

    }

    @Override
    public void traceRum(CGNormalReportLog cgNormalReportLog) {
        // A null report is dropped without logging.
        if (cgNormalReportLog != null)
            LogUtil.terminal(cgNormalReportLog);
    }

    @Override
    public void onUserLogin(String gameRoleId) {
        // Before initialize this is silently ignored, with no log entry.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserId(gameRoleId);
        }
    }

    @Override
    public boolean isModuleInitialized() {
        // moduleInitialized is the inherited field set by the last initialize call.
        return moduleInitialized;
    }

    public static CGGoogleanalyticsHelper getInstance() {
        return instance;
    }

    @Override
    public void onTraceData(String eventName, JSONObject eventParams, int whichDataChannel) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).
                logs(String.format("[century game] google analytics onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d",
                whichDataChannel, whichDataChannel & 0x20)).build());
        // -1 表示所有渠道，0x20 为该渠道的标志位
        if (whichDataChannel == -1
                || (whichDataChannel & 0x20) != 0) {
            traceEvent(eventName, eventParams);
        }
    }

    //设置用户属性
    public void setUserPropertis(JSONObject pro) {
        // Logs the call, including the properties if present, then returns without setting
        // anything.
        if (mFirebaseAnalytics == null) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .methodName("setUserPropertis")
                    .eTag("marketing-call-init")
                    .eventParams(pro != null ? pro.toString() : null)
                    .logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null")
                    .build());
            return;
        }
        // Each value is sent as a string via String.valueOf, so 42 becomes "42" and
        // JSONObject.NULL becomes "null". A key whose read fails is skipped and the loop
        // continues.
        Iterator<String> keys = pro.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                String value = String.valueOf(pro.get(key));
                mFirebaseAnalytics.setUserProperty(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void traceEvent(String eventName, JSONObject eventParams) {
        if (mFirebaseAnalytics == null) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .methodName("traceEvent")
                    .eTag("marketing-call-init")
                    .eventParams(eventName)
                    .logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null")
                    .build());
            return;
        }
        // Built before the null branch; a null eventParams yields an empty Bundle, so the event is
        // still logged with no parameters.
        Bundle bundle;
        bundle = jsonToBundle(eventParams);

        // Both branches log the same event; they differ only in the text of the diagnostic report.
        if (eventParams == null) {
            mFirebaseAnalytics.logEvent(eventName, bundle);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:null", eventName)).build());
            return;
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("google analytics trace data eventname:%s , eventParams:%s", eventName, bundle.toString()))
                .build());

    }

    /**
     * Copies only String, Long, Integer, Boolean, Float and Double values. Any other value type,
     * such as a nested JSONObject, a JSONArray or JSONObject.NULL, is dropped. For example,
     * {"lvl":5,"name":"a","items":[1]} gives an int lvl and a string name, and items is omitted.
     */
    public Bundle jsonToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        //null 时返回空 Bundle
        if (jsonObject == null) return bundle;
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                Object value = jsonObject.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Never null; callers may rely on an empty Bundle when there is no input.
        return bundle;
    }

}
