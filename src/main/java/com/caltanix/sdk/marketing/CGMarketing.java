/*
 * Acts as the single marketing module that fans SDK events out to pluggable helpers. initialize
 * must run first, since only it fills the helper map; until then, and for any adapter that failed
 * to load, callbacks reach no helper. Each forwarding method walks the map, so helpers are called
 * in hash order, not config order.
 */
package com.caltanix.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.reportdata.CGReportDataToChannel;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Marketing module: loads one helper by reflection for each entry in "adapters",
 * initializes it with the config object of the same name ("survey" gets an empty one),
 * hands "custom_report" to the channel reporter, and forwards lifecycle and event
 * callbacks to every loaded helper.
 */

public class CGMarketing extends BaseModule {

    private static final String LOG_TAG = "CGMarketing";
    /**
     * Formats to "8.2.0.1.0".
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.2.0.1", 0);
    private static final CGMarketing instance = new CGMarketing();
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);


    /**
     * Keyed by lowercased adapter name; a duplicate name in the adapter list replaces the earlier
     * entry.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<>();

    private CGMarketing() {
    }

    public static CGMarketing getInstance() {
        return instance;
    }



    @SuppressWarnings("ConstantConditions")
    @Override
    public void initialize(JSONObject appConfigs) throws Exception {

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)).build());

        // optString yields an empty string when custom_report is absent, and that value is still
        // passed on.
        String reportData = appConfigs.optString("custom_report");
        CGReportDataToChannel.getInstance().setConfig(reportData);
        // getJSONArray throws when adapters is missing, so initialize fails before
        // moduleInitialized is set.
        JSONArray adapters = appConfigs.getJSONArray("adapters");
        //初始化注册的helpers
        for (int i = 0; i < adapters.length(); i++) {
            // Errors are caught per adapter, so one bad entry is logged and skipped while the rest
            // still load.
            try {
                // Lowercased, so the config key looked up below must be lowercase too; for
                // example, "Firebase" reads the "firebase" object.
                String adapter = adapters.getString(i).toLowerCase(Locale.ROOT);
                JSONObject adapterConfig;
                // survey needs no config block; any other adapter without an object under its own
                // name throws here and is skipped.
                if ("survey".equals(adapter)) {
                    adapterConfig = new JSONObject();
                } else {
                    adapterConfig = appConfigs.getJSONObject(adapter);
                }
                BaseMarketingHelper helper = getHelper(adapter);
                if (null != helper) {
                    helper.initialize(adapterConfig);
                    // Registered only after initialize returns, so a helper whose initialize
                    // throws never receives callbacks.
                    marketingHelpers.put(adapter, helper);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Marketing Module initialize failed：" + e.getMessage()).build());
            }
        }

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + marketingHelpers.keySet()).build());

        // Set even when no helper loaded.
        moduleInitialized = true;
    }

    /**
     * Resolves the helper singleton by class name; "firebase" maps to
     * com.caltanix.sdk.marketing.firebase.CGFirebaseHelper and "app_flyer" to
     * com.caltanix.sdk.marketing.appflyer.CGAppFlyerHelper.
     */
    private BaseMarketingHelper getHelper(String adapterName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Without an underscore, the name is both the package and the capitalized class stem; with
        // one, toCamelCase supplies the stem and its lowercase form the package, so "my_tool"
        // gives com.caltanix.sdk.marketing.mytool.CGMyToolHelper.
        String loweredAdapterName = adapterName.toLowerCase(Locale.getDefault());
        String adapterClassName;
        if (!loweredAdapterName.contains("_")) {
            adapterClassName = String.format("com.caltanix.sdk.marketing.%s.CG%c%sHelper", loweredAdapterName, Character.toUpperCase(loweredAdapterName.charAt(0)), loweredAdapterName.substring(1));
        } else {
            String camelAdapterName = toCamelCase(loweredAdapterName);
            adapterClassName = String.format("com.caltanix.sdk.marketing.%s.CG%sHelper", camelAdapterName.toLowerCase(Locale.ROOT), camelAdapterName);
        }
        // Calls the class's static getInstance with no arguments; a missing class or method throws
        // back to initialize, and a wrong type fails at the cast.
        Object o = ReflectionUtils.invokeStaticMethod(adapterClassName, "getInstance", null);
        return (BaseMarketingHelper) o;
    }

    /**
     * Drops underscores and capitalizes each piece, lowering the rest; empty pieces from leading
     * or doubled underscores are skipped, so "_app__FLYER" gives "AppFlyer".
     */
    public static String toCamelCase(String str) {
        StringBuilder result = new StringBuilder();
        String pattern = "_";
        String[] array = str.split(pattern);
        for (String s : array) {
            if (!s.isEmpty()) {
                result.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1).toLowerCase());
            }
        }
        return result.toString();
    }

    /**
     * Every forwarding method below follows this pattern; initialize stores only non-null helpers,
     * so get never returns null here.
     */
    @Override
    public void onTraceData(String dataAction, JSONObject traceData, int autoTraceMessage) {

        for (String helperName : marketingHelpers.keySet()){
            marketingHelpers.get(helperName).onTraceData(dataAction, traceData, autoTraceMessage);
        }
    }

    @Override
    public void onSessionStart() {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onSessionStart();
        }
    }

    @Override
    public void onSesseionEnd() {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onSesseionEnd();
        }
    }

    @Override
    public void onStart() {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onStop();
        }
    }

    @Override
    public void onPause() {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onDestroy();
        }
    }


    @Override
    public void onUserLogin(String userId) {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onUserLogin(userId);
        }
    }


    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String helperName : marketingHelpers.keySet()){
            marketingHelpers.get(helperName).onUserLogout();
        }
    }

    @Override
    public void onNewUser(String userId) {
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onNewUser(userId);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        // Referrer intents are forwarded unchanged to every helper.
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onInstallReferrerReceiver(context, intent);
        }
    }


    @Override
    public void netWorkConnection(boolean connected) {
        // Logged once per change, before any helper is told.
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("network_change:onNetWorkConnect-market").build());
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).netWorkConnection(connected);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each helper sees every result, whatever the request code, so filtering by request code
        // is left to the helper.
        for (String helperName : marketingHelpers.keySet()) {
            marketingHelpers.get(helperName).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void logCommonEvent(String eventName, Map<String, String> params) {
        for (String helperName : marketingHelpers.keySet()) {
            BaseMarketingHelper helper = marketingHelpers.get(helperName);
            if(helper!=null){
                helper.logCommonEvent(eventName,params);
            }
        }
    }
}
