/*
 * Acts as the static hub that connects game-facing calls to the SDK modules. Modules named in
 * configuration wait in a pending map until a user logs in. At that point each one is created by
 * class-name reflection, initialized with its configuration and moved into the enabled registry,
 * after which the pending map is cleared and the registry is told about the login. Session,
 * language, payment, user-info, permission and lifecycle events are forwarded to the registry, and
 * callApi reaches a named module method by reflection. All state is static, and the methods marked
 * MainThread expect the UI thread.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.EnabledModules;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CGDataControl implements Proguard {
    private final static String LOG_TAG = "CGDataControl";

    /**
     * Maps each module name to its configuration; putPendingModules fills it and onUserLogin
     * empties it after the login-time initialization.
     */
    private static Map<String, JSONObject> pendingModules;
    /**
     * Holds the live modules keyed by name; most forwarding methods below use it without a null
     * check and rely on the static initializer having created it.
     */
    private static EnabledModules enabledModules;
    /**
     * Each of these lists starts empty. Each setter replaces the stored reference with the
     * caller's list, and each getter returns that same object, so changes made through either side
     * are shared.
     */
    private static List<String> chinaBindDetailList = new ArrayList<>();
    private static List<String> SocialBindList = new ArrayList<>();
    private static List<String> verifiableSocialTypeList = new ArrayList<>();
    private static List<String> SocialTypeList = new ArrayList<>();
    private static List<String> recommendList = new ArrayList<>();
    static {
        pendingModules = new HashMap<>();
        enabledModules = new EnabledModules();
    }

    public static void putPendingModules(@NonNull String moduleName, @NonNull JSONObject moduleConfiguration) {
        // The static initializer already creates the map, so this branch matters only if the field
        // was later set to null.
        if (pendingModules == null) {
            pendingModules = new HashMap<>();
        }
        pendingModules.put(moduleName, moduleConfiguration);
    }

    public static void putEnabledModule(@NonNull String moduleName, @NonNull BaseModule module) {
        if (enabledModules == null) {
            enabledModules = new EnabledModules();
        }
        enabledModules.put(moduleName, module);
    }

    public static Map<String, JSONObject> getPendingModules() {
        return pendingModules;
    }

    public static EnabledModules getEnabledModules() {
        return enabledModules;
    }

    public static void traceData(String type, @NonNull JSONObject data, int dataSource) {
        if (enabledModules != null) {
            enabledModules.onTraceData(type, data, dataSource);
        }
    }


    public static List<String> getChinaBindDetailList() {
        return chinaBindDetailList;
    }

    public static void setChinaBindDetailList(List<String> chinaBindDetailList) {
        CGDataControl.chinaBindDetailList = chinaBindDetailList;
    }

    public static void setSocialBindList(List<String> socialBindList) {
        SocialBindList = socialBindList;
    }

    public static List<String> getSocialBindList() {
        return SocialBindList;
    }

    public static void setVerifiableSocialTypeList(List<String> verifiableSocialTypeList) {
        CGDataControl.verifiableSocialTypeList = verifiableSocialTypeList;
    }

    public static List<String> getVerifiableSocialTypeList() {
        return verifiableSocialTypeList;
    }

    public static void setTypeList(List<String> typeList){
        SocialTypeList = typeList;
    }
    public static List<String> getSocialTypeList(){
       return SocialTypeList;
    }

    public static List<String> getRecommendList() {
        return recommendList;
    }

    public static void setRecommendList(List<String> recommendList) {
        CGDataControl.recommendList = recommendList;
    }

    /**
     * Keys must match exactly; callApi lowercases names before checking, so a module is reachable
     * from callApi only if it is registered under a lowercase key.
     */
    public static boolean isModuleEnabled(@NonNull String moduleName) {
        return enabledModules.containsKey(moduleName);
    }

    public static boolean isModuleHelperEnabled(@NonNull String moduleName, @NonNull String helperName) {
        // Short-circuits, so isHelperEnabled is called only on a registered module; an unknown
        // module name returns false without any lookup.
        return isModuleEnabled(moduleName) && enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserInfoUpdate(@NonNull UserInfo userInfo) {
        onUserInfoUpdate(userInfo);
    }

    public static void logPayment(@NonNull String orderId, @NonNull String product,
                                  @NonNull String currency, JSONObject paymentInfo, @NonNull JSONObject orderExtraData) {
        onPayment(orderId, product, currency, paymentInfo, orderExtraData);
    }

    /**
     * Splits "module.method" at the dot, so "Tga.getId" calls getId on the module stored as "tga"
     * with the given parameter types and arguments. Returns null when the name does not split into
     * exactly two parts, when the module is not enabled, when reflection throws, and when the
     * method itself returns null, so callers cannot tell these cases apart.
     */
    public static Object callApi(@NonNull String functionName, @NonNull Class<?>[] parameterTypes, @NonNull Object... args) {
        String[] strArray = functionName.split("\\.");
        if (strArray == null || strArray.length != 2) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Error in callApi(), invalid api name: " + strArray)
                    .build());
            return null;
        }
        String moduleName = strArray[0].toLowerCase(Locale.getDefault());
        String methodName = strArray[1];
        if (!CGDataControl.isModuleEnabled(moduleName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Error in callApi(), module not enabled: " + moduleName)
                    .build());
            return null;
        }
        Object result = null;
        try {
            result = ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, parameterTypes, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the same name rules as the other overload, but the target method must take exactly a
     * Bundle and a CGCallback and answers through the callback. Every failure path here, including
     * an exception from the reflective call, reports CGError.ReflectionError to that callback.
     */
    public static void callApi(@NonNull String functionName, @NonNull Bundle content, @NonNull CGCallback callback) {
        String[] strArray = functionName.split("\\.");
        if (strArray == null || strArray.length != 2) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Error in callApi(), invalid api name: " + strArray)
                    .build());
            callback.onError(CGError.ReflectionError);
            return;
        }
        String moduleName = strArray[0].toLowerCase(Locale.getDefault());
        String methodName = strArray[1];
        if (!CGDataControl.isModuleEnabled(moduleName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Error in callApi(), module not enabled: " + moduleName)
                    .build());
            callback.onError(CGError.ReflectionError);
            return;
        }
        try {
            ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, new Class<?>[]{Bundle.class, CGCallback.class}, content, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(CGError.ReflectionError);
        }
    }

    public static BaseModule getModuleByName(@NonNull String moduleName) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Builds the class name from the module name, e.g. "tga" becomes
        // com.caltanix.sdk.tga.CGTga, and calls its static getInstance. Throws
        // StringIndexOutOfBoundsException on an empty name, and ClassCastException if the instance
        // is not a BaseModule.
        moduleName = moduleName.toLowerCase(Locale.getDefault());
        Object moduleInstance = ReflectionUtils.invokeStaticMethod(
                String.format("com.caltanix.sdk.%s.CG%c%s", moduleName, Character.toUpperCase(moduleName.charAt(0)), moduleName.substring(1)),
                "getInstance", null);
        return (BaseModule) moduleInstance;
    }

    /**
     * Session and language calls pass straight to the registry; no extra state is kept here.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void onSessionStart() {
        enabledModules.onSessionStart();
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void onSessionEnd() {
        enabledModules.onSessionEnd();
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void onGameLanguageChange(SystemUtil.CGLanguage language) {
        enabledModules.onGameLanguageChange(language);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logNewUser(@NonNull String uid) {
        onNewUser(uid);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserLogin(@NonNull String uid) {
        // In the China build the user id goes to a helper class looked up by name. Otherwise the
        // crash-reporting singleton is fetched by reflection and given the user id plus the SDK
        // version as a custom key. Both happen before modules learn of the login.
        if(ContextConstantUtils.IS_CHINA){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("start reportUserId: " + uid)
                    .build());
            ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bugly.CGBuglyHelper", "reportUserId",
                    new Class[]{String.class}, uid);
        }else {
            Object cloudInstance = ReflectionUtils.invokeStaticMethod("com.google.firebase.crashlytics.FirebaseCrashlytics",
                    "getInstance", null);
            // A null instance skips the tagging; exceptions from the two setter calls are printed
            // and do not stop the login.
            if (cloudInstance != null) {
                try {
                    ReflectionUtils.invokeInstanceMethod(cloudInstance, "setUserId",
                            new Class[]{String.class}, uid);
                    ReflectionUtils.invokeInstanceMethod(cloudInstance, "setCustomKey",
                            new Class[]{String.class, String.class}, "cg_sdk_version", ContextConstantUtils.getSdkVersion());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        onUserLogin(uid);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserLogout() {
        onUserLogout();
    }

    /**
     * This method and the two social forwarders below ignore the call when the registry is null.
     */
    public static void logCommonEvent(String eventName, Map<String, String> data) {
        if (enabledModules != null) {
            enabledModules.logCommonEvent(eventName, data);
        }
    }

    public static void loginSocial(String type, CGCallback callback){
        if(enabledModules != null){
            enabledModules.onSocialLogin(type, callback);
        }
    }

    public static void socialUserUpdate(String type, CGCallback callback){
        if(enabledModules != null){
            enabledModules.onSocialUserUpdate(type, callback);
        }
    }

    /**
     * Stores the id and the new-user flag on the shared current user before notifying modules, so
     * modules read the updated values. An exception from the registry call is printed and
     * swallowed.
     */
    @MainThread
    private static void onNewUser(@NonNull String uid) {
        // Update current user
        ContextConstantUtils.getCurrentUser().setUid(uid);
        ContextConstantUtils.getCurrentUser().setIsNewUser(true);
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Enabled modules: " + enabledModules.keySet())
                    .build());
            enabledModules.onNewUser(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @MainThread
    private static void onUserLogin(@NonNull final String uid) {
        // Update current user
        ContextConstantUtils.getCurrentUser().setUid(uid);
        // Initialize pending modules and move them to the enabled modules

        for(final String moduleName: pendingModules.keySet()) {
            // Activity.runOnUiThread runs the task at once when already on the UI thread and
            // queues it otherwise, so either way modules are initialized one after another in the
            // map's iteration order. A module whose lookup or initialize throws is printed and
            // left out of the registry while the rest continue.
            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseModule module = getModuleByName(moduleName);
                        // Reads the configuration from the map when the task runs, which is why
                        // clearing the map has to wait until these tasks are done.
                        module.initialize(pendingModules.get(moduleName));
                        enabledModules.put(moduleName, module);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Enabled modules: " + moduleName)
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // When the tasks were queued rather than run at once, this log shows only the modules that
        // were enabled before this login.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled modules: " + enabledModules.keySet())
                .build());

        // This task is queued after every initialization task. As a result, the pending map is
        // cleared only after each task has read its configuration, and the registry hears of the
        // login only after new modules are added. Failed modules are cleared too, so a later login
        // does not retry them.
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clear pending modules
                pendingModules.clear();
                enabledModules.onUserLogin(uid);
            }
        });
    }

    public static void onAccountInfoUpdatedAfterLogin(@NonNull JSONObject accountInfo) {
        enabledModules.onAccountInfoUpdatedAfterLogin(accountInfo);
    }

    @MainThread
    private static void onUserLogout() {
        enabledModules.onUserLogout();
    }

    public static void onNetWorkConnect(boolean isConnected) {
        enabledModules.onNetWorkConnect(isConnected);
    }

    /**
     * Updates the shared user state through ContextConstantUtils before the registry is called, so
     * modules see the new information when they handle the callback.
     */
    @MainThread
    private static void onUserInfoUpdate(@NonNull UserInfo user) {
        // Update current user
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("User information updated")
                .build());
        ContextConstantUtils.onUserInfoUpdate(user);
        enabledModules.onUserInfoUpdate(user);
    }

    @MainThread
    private static void onPayment(@NonNull String orderId, @NonNull String product,
                                  @NonNull String currency, JSONObject paymentInfo, @NonNull JSONObject orderExtraData) {
        enabledModules.onPayment(orderId, product, currency, paymentInfo, orderExtraData);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        enabledModules.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PermissionUtil's own request code is handled inside the SDK, and any other code is passed to
     * the modules.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtil.REQUEST_CODE) {
            // Pairs each permission with its result by index: permissions {A, B} with results {0,
            // -1} give {A=0, B=-1}. A repeated permission keeps its last result, and grantResults
            // must be at least as long as permissions.
            HashMap<String, Integer> temp = new HashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                temp.put(permissions[i], grantResults[i]);
            }
            PermissionUtil.onRequestPermissionsResult(temp);

        } else {
            enabledModules.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void onInstallReferrerReceiver(Context context, Intent intent) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onInstallReferrerReceiver()")
                .build());
        enabledModules.onInstallReferrerReceiver(context, intent);
    }

    public static void onStart() {
        enabledModules.onStart();
    }

    /**
     * The short-link manager is notified after the modules, both here and in onDestroy.
     */
    public static void onResume() {
        enabledModules.onResume();
        CGShortLinkManager.getInstance().onResume();
    }

    public static void onPause() {
        enabledModules.onPause();
    }

    public static void onStop() {
        enabledModules.onStop();
    }

    public static void onDestroy() {
        enabledModules.onDestroy();
        CGShortLinkManager.getInstance().onDestroy();
    }
}
