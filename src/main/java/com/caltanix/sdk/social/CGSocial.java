/*
 * Social-login module singleton. initialize reads the adapter names from config and loads each
 * named helper by reflection. It initializes the helper with its own config section and keeps it
 * in socialHelpers under its lower-cased name. It then publishes the shown, verifiable and
 * recommended type lists to CGDataControl. Afterwards, login, logout and user queries go to one
 * helper chosen by type, while lifecycle, activity-result, login and tracing events go to every
 * loaded helper.
 */
package com.caltanix.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSocial extends BaseModule {

    private static final String LOG_TAG = "CGSocial";
    public static final String SOCIAL_MODULE = "social";
    /**
     * Formats to "8.2.0.1.0" and is only written to the init log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.2.0.1", 0);

    /**
     * Key read from each adapter's own section; when it is absent the adapter is shown in the UI.
     */
    public static final String SHOW_UI = "enable_show_ui";

    /**
     * Keys are lower-cased type names. Only initialize adds entries, and only for helpers whose
     * initialize returned without throwing.
     */
    private Map<String, BaseSocialHelper> socialHelpers;
    private static final CGSocial instance = new CGSocial();

    public CGSocial() {
        socialHelpers = new HashMap<>();
    }

    public static CGSocial getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject socialConfig) throws Exception {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        List<String> typeList = new ArrayList<>();
        List<String> socialTypeList = new ArrayList<>();

        JSONArray adapters;
        String config = "adapters";
        // adapters_v2 wins when both arrays exist. If neither exists, getJSONArray throws out of
        // initialize, so moduleInitialized stays false and no helper is enabled.
        if (socialConfig.has("adapters_v2")) {
            config = "adapters_v2";
        }
        adapters = socialConfig.getJSONArray(config);
        for (int i = 0; i < adapters.length(); ++i) {
            String helperType = adapters.getString(i).toLowerCase(Locale.ROOT);
            // The try is per adapter, so a missing section, an unloadable class or a failing
            // helper initialize skips only that adapter.
            try {
                // The section is looked up by the lower-cased name, so an entry "Facebook" reads
                // the "facebook" object.
                JSONObject adaptersParams = socialConfig.getJSONObject(helperType);
                BaseSocialHelper helper = getHelper(helperType);
                helper.initialize(adaptersParams);
                // The helper is stored only after its initialize succeeded, so socialHelpers never
                // holds a half-set-up helper from this loop.
                socialHelpers.put(helperType, helper);

                // typeList collects the adapters to show in the UI. socialTypeList collects every
                // loaded adapter, whatever its SHOW_UI value.
                if (adaptersParams.optBoolean(SHOW_UI, true)) {
                    typeList.add(helperType);
                }

                socialTypeList.add(helperType);

            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                        .logs(helperType + " module init fail，check config again - Exception:" + e.getMessage()).build());
            }
        }

        // Unloaded names join both lists without any helper, so they are listed but
        // isHelperEnabled returns false and login does nothing for them.
        if (socialConfig.has("adapters_unloading")) {
            JSONArray unLoadAdapters = socialConfig.getJSONArray("adapters_unloading");
            for (int i = 0; i < unLoadAdapters.length(); ++i) {
                String type = unLoadAdapters.getString(i).toLowerCase(Locale.ROOT);
                typeList.add(type);
                socialTypeList.add(type);
            }
        }

        // The verifiable list is always set, even when empty. The UI list is set only when
        // non-empty, so an empty result leaves CGDataControl's previous list in place.
        CGDataControl.setVerifiableSocialTypeList(socialTypeList);

        if (typeList.size() > 0) {
            CGDataControl.setTypeList(typeList);
        }

        List<String> recommendList = new ArrayList<>();

        if (socialConfig.has("recommend_adapters")) {
            JSONArray recommend_adapters = socialConfig.getJSONArray("recommend_adapters");
            for (int i = 0; i < recommend_adapters.length(); ++i) {
                // Lower-cased in the root locale, matching the other lower-casing here.
                String helperType = recommend_adapters.getString(i).toLowerCase(Locale.ROOT);
                recommendList.add(helperType);
            }

            // An empty or missing recommend_adapters array leaves the recommend list unchanged.
            if (recommendList.size() > 0) CGDataControl.setRecommendList(recommendList);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + socialHelpers.keySet()).build());

        // Set only at the very end, so an exception from any JSON read above leaves the module
        // uninitialized.
        moduleInitialized = true;
    }

    @Override
    public boolean isHelperEnabled(String helper) {
        // True only when the module finished initialize, the type was loaded, and that helper
        // reports itself initialized.
        if (!isModuleInitialized()) return false;
        return socialHelpers.containsKey(helper) && socialHelpers.get(helper).isHelperInitialized();
    }

    public void login(Bundle bundle, CGCallback callback) {
        // The bundle must carry social_type. A type with no loaded helper does nothing and never
        // calls the callback.
        String socialType = bundle.getString("social_type").toLowerCase(Locale.getDefault());
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) helper.login(callback);
    }

    public void logout(Bundle bundle) {
        String socialType = bundle.getString("social_type").toLowerCase(Locale.getDefault());
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) helper.logout();
    }

    public boolean isUserLoggedIn(Bundle bundle) {
        String socialType = bundle.getString("social_type").toLowerCase(Locale.getDefault());
        BaseSocialHelper helper = socialHelpers.get(socialType);
        // Returns false for a type with no loaded helper.
        return helper != null && helper.isUserLoggedIn();
    }


    // Loads com.caltanix.sdk.social.<type>.CG<Type>Helper reflectively and returns its singleton.
    private BaseSocialHelper getHelper(String helper) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // "facebook" resolves to com.caltanix.sdk.social.facebook.CGFacebookHelper; the first
        // letter upper-cased, the rest kept lower.
        helper = helper.toLowerCase(Locale.getDefault());
        // Calls the class's static no-argument getInstance. An empty name makes charAt(0) throw,
        // and a class that is not a BaseSocialHelper fails the cast; initialize's per-adapter
        // catch handles both.
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(String.format("com.caltanix.sdk.social.%s.CG%c%sHelper",
                helper, Character.toUpperCase(helper.charAt(0)), helper.substring(1)), "getInstance", null);
    }

    @Override
    public void onPause() {
        // Lifecycle calls go to every loaded helper, in the HashMap's unspecified iteration order.
        for (String member : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(member);
            if (helper != null) {
                helper.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        for (String member : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(member);
            if (helper != null) {
                helper.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        for (String member : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(member);
            if (helper != null) {
                helper.onDestroy();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every helper receives every activity result; nothing here filters by requestCode.
        for (String member : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(member);
            if (helper != null) {
                helper.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onUserLogin(String socialType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("social onUserLogin: " + socialType).build());
        for (String member : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(member);
            if (helper != null) {
                helper.onUserLogin(socialType);
            }
        }
    }

    @Override
    public void onAccountInfoUpdatedAfterLogin(JSONObject extraData) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                .logs("social onAccountInfoUpdatedAfterLogin ").build());

        for (String member : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(member);
            if (helper != null) {

                helper.onAccountInfoUpdatedAfterLogin(extraData);
            }
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                .logs(String.format("social onTraceData eventName: %s , params :%s , whichDataChannel:%d", eventName, params != null ? params.toString() : "null", whichDataChannel)).build());
        for (String member : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(member);
            if (helper != null) {
                helper.onTraceData(eventName, params, whichDataChannel);
            }
        }
    }

    @Override
    public void onSocialLogin(String socialType, CGCallback callback) {
        // Unlike login(Bundle), socialType is used as given without lower-casing, so it must
        // already match the lower-case key.
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) helper.login(callback);
    }

    @Override
    public void onSocialUserUpdate(String socialType, CGCallback callback) {
        // Same lookup rule as onSocialLogin. An unknown type does nothing and never calls the
        // callback.
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) helper.userUpdate(callback);
    }

    @Override
    public void onUserLogout() {
        // Logout goes to every loaded helper, not only the one that logged in.
        for (String member : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(member);
            if (helper != null) {
                helper.onUserLogout();
            }
        }
    }
}
