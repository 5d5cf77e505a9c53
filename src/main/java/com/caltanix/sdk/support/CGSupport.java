/*
 * Support module singleton that builds feature helpers from config and relays lifecycle, user,
 * language and network events to them. initialize reads the "adapters" array and renames two
 * legacy names. It resolves each helper class through reflection by a naming rule and initializes
 * it with its own JSON block. The helper is then stored in supportHelpers under its final name.
 * After that, each relaying method walks the map, and isHelperEnabled reports whether a name got
 * in. openSupportMethod skips the map and calls a no-argument public method on a helper it
 * resolves itself.
 */
package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.LogParams;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSupport extends BaseModule {

    private static final String LOG_TAG = "CGSupport";
    /**
     * Formats to "8.2.0.1.0" and is used only in the startup log line.
     */
    private final static String SUB_MODULE_VERSION = String.format("%s.%s", "8.2.0.1", 0);

    /**
     * Keys are lowercase names after renaming. Because it is a HashMap, helpers receive relayed
     * events in no fixed order.
     */
    private Map<String, BaseSupportHelper> supportHelpers = new HashMap<>();
    private static final CGSupport instance = new CGSupport();
    private static CGLogUtil mLogUtil = new CGLogUtil("support", LOG_TAG);

    private CGSupport() {

    }

    public static CGSupport getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogParams.Builder mTerminalBuilder = mLogUtil.setTerminalBuilder();
        CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        LogParams terminalParams = mTerminalBuilder
                .logLevel(logLevel)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build();
        mLogUtil.logToTerminal(terminalParams);

        JSONArray modules = config.getJSONArray("adapters");
        for (int i=0; i<modules.length(); ++i) {
            // Locale.ROOT lowercases the same way on any device locale, for example "FAQ" becomes
            // "faq".
            String moduleName = modules.getString(i).toLowerCase(Locale.ROOT);
            // The config block is read by the name before renaming, so a "rate" adapter reads the
            // "rate" block. A missing block throws outside the try below, which ends initialize
            // early with moduleInitialized still false.
            JSONObject params = config.getJSONObject(moduleName);

            // map legacy adapter names to their helper packages
            if ("rate".equals(moduleName)) {
                moduleName = "rating";
            }

            if ("bot".equals(moduleName)) {
                moduleName = "robot";
            }

            // Failures are caught per helper, so one bad adapter is logged and skipped while the
            // rest still load.
            try {
                BaseSupportHelper helper = getHelper(moduleName);
                helper.initialize(params);
                // A helper is stored only after its initialize returns normally; a repeated
                // adapter name replaces the earlier entry.
                supportHelpers.put(moduleName, helper);
            } catch (Exception e) {
                e.printStackTrace();
                LogParams errTerminalParams = mLogUtil.setTerminalBuilder()
                        .logLevel(logLevel)
                        .logs("Support Module initialize failed")
                        .build();
                mLogUtil.logToTerminal(errTerminalParams);
            }
        }

        LogParams terminalParams2 = mLogUtil.setTerminalBuilder()
                .logLevel(logLevel)
                .logs("Enabled helpers: " + supportHelpers.keySet())
                .build();
        mLogUtil.logToTerminal(terminalParams2);

        // Set only after the whole adapter loop finishes, so isHelperEnabled stays false for every
        // name while loading is still under way.
        moduleInitialized = true;
    }

    @Override
    public void netWorkConnection(boolean connection) {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            // Stored helpers are never null, because each one had initialize called on it before
            // being put into the map.
            if (helper != null) {
                helper.netWorkConnection(connection);
            }
        }
    }

    private static BaseSupportHelper getHelper(String name) {
        name = name.toLowerCase(Locale.getDefault());
        // For example "rating" resolves to com.caltanix.sdk.support.rating.CGRatingHelper. An
        // empty name throws on charAt(0).
        String className = String.format("com.caltanix.sdk.support.%s.CG%c%sHelper",
                name, Character.toUpperCase(name.charAt(0)), name.substring(1));

        // Returns whatever the class's static getInstance returns; a class that yields some other
        // type fails here with a ClassCastException.
        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onStart() {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            // Exceptions from a helper are not caught, so one throwing helper stops the rest from
            // receiving the event.
            helper.onStart();
        }
    }

    @Override
    public void onStop() {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onStop();
        }
    }

    @Override
    public void onPause() {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onPause();
        }
    }

    @Override
    public void onResume() {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onDestroy();
        }
    }

    @Override
    public void onUserLogin(String uid){
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onUserLogin(uid);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo){
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout(){
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onUserLogout();
        }
    }

    @Override
    public void onNewUser(String uid){
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onNewUser(uid);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // Expects the name after renaming: after a "rate" adapter loads, "rating" returns true and
        // "rate" returns false.
        return isModuleInitialized() && supportHelpers.containsKey(helperName);
    }

    @Override
    public boolean isUserLoginRequired() {
        // Support features never block on login, so this module reports no login requirement.
        return false;
    }

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage newLanguage) {
        Iterator<String> featureNames = supportHelpers.keySet().iterator();
        while (featureNames.hasNext()) {
            String name = featureNames.next();
            BaseSupportHelper helper = supportHelpers.get(name);
            if (helper != null) {
                helper.onGameLanguageChange(newLanguage);
            }
        }
    }

    /**
     * Works from the raw module name without the legacy renaming, so "rate" resolves to a
     * CGRateHelper class. It also ignores supportHelpers, so it reaches helpers that were never
     * enabled or initialized.
     */
    public static void openSupportMethod(String moduleName, String methodName) {
        try {
            BaseSupportHelper serverHelper = CGSupport.getHelper(moduleName);
            // getMethod finds only public methods with no parameters; any other name ends in the
            // NoSuchMethodException branch.
            Method m = serverHelper.getClass().getMethod(methodName );
            m.invoke(serverHelper);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
