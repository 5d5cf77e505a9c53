/*
 * Routes ad requests from the game to per-platform helpers that are found by reflection, and
 * records each step as a lifecycle log. The class is a single shared instance. initialize stores
 * the SDK config and its option flags. initSubMoudle then builds, on the UI thread, one helper for
 * each name in the config's "adapters" array and keeps it in a map keyed by the lowercased name.
 * Public calls such as loadAd, showAd and isAdLoaded turn the platform enum into that key and the
 * duty enum into a function object, then forward to the helper, mostly on the main looper. When
 * there is no helper or the ad unit id is empty, the failure goes back through the delegates
 * rather than being thrown.
 */
package com.caltanix.sdk.advertising;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAdvertising extends BaseModule {

    /**
     * getFunction takes the part of each name before the first "Ad" as part of a class name, so
     * "InterstitialAd" gives "Interstitial". A constant whose name starts with "Ad" would give an
     * empty part, and getFunction would return null for it.
     */
    public enum CGAdvertisingDuty {
        OpenAd,InterstitialAd, RewardAd
    }
    /**
     * getHelperName turns each constant into the key used in adHelpers. HuaweiAd becomes
     * "huaweiad", so an adapter name in the config must lowercase to exactly that text for its
     * helper to be found.
     */
    public enum CGAdvertisingType {
        HuaweiAd, MopubAd, AdmobAd, ToponAd, MaxAd
    }
    public static final String AD_ADMOB = "admob";
    public static final String AD_MOPUB = "mopub";

    public static final String AD_MAX ="max";
    public static final String AD_TAG_EVENT_NAME = "cg__ad_revdata";
    public static final String AD_TOPON_KEYWORDS = "ad_topon_keywords";
    /**
     * The format joins the base string and a trailing 0 with a dot. In this class the result is
     * only written into the initialize log.
     */
    public static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(),"%s.%s","8.0.0.0",0);
    /**
     * initialize generates it once, and only while it is empty. getReportId then sends it as
     * primaryId in every report id. It is static, so the same value is shared by the whole
     * process.
     */
    public static String InstallId = "";

    private static final String LOG_TAG = CGAdvertising.class.getSimpleName();
    private static final String IS_DEBUG = "is_debug";
    private static final String AD_TEST_UMP_DEVICE_LIST = "ad_test_ump_device_list";
    /**
     * Read by reportLifeCycleLog; when it is false, no lifecycle log is built or sent. The config
     * key "is_send_life_cycle" overwrites it.
     */
    public static boolean IS_SEND_LIFE_CYCLE = true;
    /**
     * Gate for sendDataToTGA: revenue data goes out only after the config key "is_ad_income" has
     * set this to true.
     */
    public static boolean IS_AD_INCOME = false;
    public static  boolean DISAUTO_INITIALIZATION_ENABLE=false; //是否禁用自动初始化
    public static boolean isDebug= false;
    public static  long  MINUTE = 60 * 1000;
    /**
     * The default is 60 minutes in milliseconds (3,600,000). initialize replaces it with the
     * configured minute count times MINUTE.
     */
    public static  long  EXPIRATION_INTERVAL =  60*1000*60;
    private CGAdDelegate delegate = null;
    private CGPreLoadAdDelegate preLoadAdDelegate = null;
    /**
     * Filled from "ad_test_ump_device_list" when that key is present. Otherwise it stays null, so
     * users of the getter must handle null.
     */
    private JSONArray  gdprDeviceTestJSONArray = null;
    /**
     * The field is static and is written through the instance in initialize. init later reads the
     * "adapters" array and each platform's config object from it.
     */
    private static JSONObject adConfig = null;

    /**
     * Maps an ad unit id to the UUID made by the most recent loadAd for that unit. A new load for
     * the same id overwrites the old value. getReportId uses an empty secondaryId when no entry
     * exists.
     */
    private HashMap<String,String> loadUuid =  new HashMap<>();
    private static final CGAdvertising instance = new CGAdvertising();
    /**
     * Keys are lowercased adapter names. Only init fills this map, and only after a helper's
     * initialize returns without throwing. Every lookup goes through getHelperName, so a missing
     * entry means the platform was not configured or failed to start.
     */
    private Map<String, BaseAdvertisingHelper> adHelpers = new HashMap<>();
    private CGAdvertising(){}

    /**
     * Only helpers already in adHelpers receive the new delegate here. Helpers created later by
     * init get it there, provided they are not yet initialized.
     */
    public void setDelegate(CGAdDelegate delegate) {
        if (this.delegate != null) {
            this.delegate = null;
        }
        this.delegate = delegate;

        // 回调注入到下属广告helper中
        for (String adPlatformName : adHelpers.keySet()) {
            adHelpers.get(adPlatformName).setDelegate(delegate);
        }
    }

    /**
     * Works like setDelegate, but skips null map values before passing the preload delegate on.
     */
    public void setPreLoadAdDelegate(CGPreLoadAdDelegate preLoadAdDelegate) {
        this.preLoadAdDelegate = preLoadAdDelegate;
        for (String adPlatformName : adHelpers.keySet()) {
            BaseAdvertisingHelper helper = adHelpers.get(adPlatformName);
            if(helper != null){
                helper.setPreLoadAdDelegate(preLoadAdDelegate);
            }

        }
    }
    public static boolean isDebug() {
        return isDebug;
    }
    public JSONArray getGdprDeviceTestJSONArray() {
        return gdprDeviceTestJSONArray;
    }

    /**
     * loadAd calls this before writing its own lifecycle log, so that log and later ones for the
     * same unit carry the new UUID. Empty ids are not stored. Any exception is logged and
     * swallowed.
     */
    private void putReportUuid(String adunitId){
        try {
            String uuid= DeviceUtils.createUuid();
            if(loadUuid!=null){
                if(!TextUtils.isEmpty(adunitId)) {
                    loadUuid.put(adunitId, uuid);
                }
            }
        } catch (Exception mE) {
            mE.printStackTrace();
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .logs("putReportUuid Error:"+mE.getMessage())
                            .build()
            );
        }
    }
    /**
     * After removal, report ids for this unit carry an empty secondaryId until the next loadAd
     * stores a new UUID.
     */
    public void removeReportId(String adunitId){
        if(loadUuid!=null){
            loadUuid.remove(adunitId);
        }
    }
    public static CGAdvertising getInstance() {
        return instance;
    }
    public CGAdDelegate getDelegate() {
        return delegate;
    }
    public CGPreLoadAdDelegate getPreLoadAdDelegate() {
        return preLoadAdDelegate;
    }

    /**
     * Gets the function object for the given duty and platform. The platform comes from
     * getHelperName, for example "max". The reflected getInstance result is cast to AdFunction
     * without a check.
     */
    private AdFunction getFunction(CGAdvertisingDuty dutyEnum, String platform) {
        String type = dutyEnum.name().split("Ad")[0];
        // Guards the case where the duty name starts with "Ad": split then yields an empty first
        // part, and the caller receives null.
        if (TextUtils.isEmpty(type)){
            return null;
        }
        // Builds the function class name from the platform package and a capitalised platform
        // prefix. For platform "admob" and RewardAd this is
        // com.caltanix.sdk.advertising.admob.AdmobRewardFunction. Renaming a duty or a platform
        // package changes the class that is looked up.
        Object function = ReflectionUtils.invokeStaticMethod(
                String.format(
                        Locale.getDefault(),
                        "com.caltanix.sdk.advertising.%s.%c%s%sFunction",
                        platform,
                        Character.toUpperCase(platform.charAt(0)),
                        platform.substring(1),
                        type),
                "getInstance",
                null);
        return (AdFunction) function;
    }
    /**
     * Builds JSON-shaped text by plain formatting, and the values are inserted without escaping.
     * With InstallId "abc" and no stored UUID for the unit, the result has primaryId "abc" and
     * secondaryId "".
     */
    private String getReportId(String mAdunitId){
        String realUuid = "";
        if(loadUuid != null && loadUuid.get(mAdunitId) != null) {
            realUuid = loadUuid.get(mAdunitId);
        }
        return String.format("{ \"primaryId\": \"%s\",\"secondaryId\": \"%s\" }", InstallId, realUuid);
    }

    /**
     * For "MopubAd" the builder gets no event params and no current state. Every other type,
     * including the empty string passed by the five-argument overload, gets the report id and the
     * "advertising-for-server" state. AdPlatformType must be non-null because equals is called on
     * it.
     */
    public CGNormalReportLog.Builder createReportlog(String TAG, String adUnitId, String AdPlatformType){
        if(AdPlatformType.equals("MopubAd")) {
            return new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m);
        }else {
            return new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eventParams(getReportId(adUnitId))
                    .currentState("advertising-for-server");
        }
    }
    /**
     * et is the calling method's label and eventName is a short tag such as "ad-load" or
     * "ad-show-fail". When IS_SEND_LIFE_CYCLE is false, nothing is built.
     */
    public void reportLifeCycleLog(String TAG, String adUnitId, String AdPlatformType, String et, String eventName, String eventMsg){
        if(IS_SEND_LIFE_CYCLE) {
            CGNormalReportLog log = createReportlog(TAG, adUnitId, AdPlatformType)
                    .methodName(et)
                    .eTag(eventName)
                    .logs(eventMsg)
                    .build();
            LogUtil.terminal(log);
        }

    }
    /**
     * Passes an empty platform type, so the log always takes the non-Mopub branch and carries the
     * report id.
     */
    public void reportLifeCycleLog(String TAG,String adUnitId,String et,String eventName, String eventMsg){
        reportLifeCycleLog(TAG, adUnitId, "",et, eventName,  eventMsg);
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("initialize")
                        .logs(String.format("CGAdvertising start initialize:Version%s", SUB_MODULE_VERSION))
                        .build()
        );
        // InstallId is kept across repeated initialize calls, so report ids stay stable for the
        // whole process.
        if(TextUtils.isEmpty(InstallId)){
            InstallId = DeviceUtils.createUuid();
        }
        if(config.has("ad_expiration_interval")){
            // getInt returns minutes and the multiplication by the long MINUTE is done in long
            // arithmetic. For example, 30 becomes 30 × 60,000 = 1,800,000 ms.
            EXPIRATION_INTERVAL = config.getInt("ad_expiration_interval")*MINUTE;
        }
        if(config.has("is_send_life_cycle")){
            IS_SEND_LIFE_CYCLE = config.getBoolean("is_send_life_cycle");
        }
        if(config.has("is_ad_income")){
            IS_AD_INCOME = config.getBoolean("is_ad_income");
        }
        if(config.has("disauto_initialization_enable")){
            DISAUTO_INITIALIZATION_ENABLE = config.getBoolean("disauto_initialization_enable");
        }
        if(config.has(IS_DEBUG)){
            isDebug = config.getBoolean(IS_DEBUG);
        }
        if(config.has(AD_TEST_UMP_DEVICE_LIST)){
            gdprDeviceTestJSONArray = config.getJSONArray(AD_TEST_UMP_DEVICE_LIST);
        }
        // init reads this stored config later. The adapter list is not checked at this point.
        this.adConfig = config;
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Enabled helpers: " + this.adHelpers.keySet())
                        .build()
        );

        // This is half of the precondition checked by initSubMoudle; the other half is the
        // non-null adConfig stored above.
        moduleInitialized = true;
    }

    /**
     * If initialize has not completed, the delegate receives SdkNotInstall with an extra message.
     * With no delegate set, the call does nothing.
     */
    public void initSubMoudle() {
        if (moduleInitialized && this.adConfig != null) {
            init();
        } else {
            CGError error = CGError.SdkNotInstall;
            error.setExtra("AD init failed: CGSDK not initialized");

            if (delegate != null) {
                delegate.onAdInitedFail(error);
            }
        }
    }

    /**
     * CGAD _config中 "adapters" 列出广告平台名称，
     * 每个平台名称（转为小写后）对应一个该平台的配置对象。
     */
    private void init() {
        // Helper setup runs later on the current activity's UI thread. adHelpers may therefore
        // still be empty right after initSubMoudle returns, and calls made in that window fail
        // with AdInitError or false.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray adPlatformNameList;
                try {
                    // A config with no "adapters" array ends setup here after a log, and no helper
                    // is created.
                    adPlatformNameList = adConfig.getJSONArray("adapters");
                }catch(JSONException e){
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logType(CGLog.LogType.rum)
                                    .logs("AD adapter parsing failed: config error, please check !!!")
                                    .build()
                    );
                    e.printStackTrace();
                    return;
                }

                // Each adapter has its own try block. One bad entry, such as a missing config
                // object, a missing helper class or a failing initialize, is logged and skipped
                // while the remaining adapters still start.
                for (int index = 0; index < adPlatformNameList.length(); ++index) {
                    try {
                        // Locale.ROOT keeps the lowercasing independent of the device language.
                        // For example, "AdMob" becomes "admob". That key names the config object,
                        // the helper package and the getHelperName result for AdmobAd.
                        String adPlatformName = adPlatformNameList.getString(index).toLowerCase(Locale.ROOT);
                        JSONObject adConfigObj = adConfig.getJSONObject(adPlatformName);
                        BaseAdvertisingHelper helper = getHelper(adPlatformName);
                        // Delegates are injected only into helpers that are not yet initialized,
                        // and before the helper's initialize runs, so they are in place from the
                        // start.
                        if(!helper.isModuleInitialized()) {
                            if (delegate != null) {
                                helper.setDelegate(delegate);
                            }
                            if (preLoadAdDelegate != null) {
                                helper.setPreLoadAdDelegate(preLoadAdDelegate);
                            }
                        }
                        helper.initialize(adConfigObj);
                        // The put comes after initialize, so a helper whose initialize throws is
                        // never registered.
                        adHelpers.put(adPlatformName, helper);
                    }catch(Exception e){
                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logType(CGLog.LogType.rum)
                                        .logs("AD helpers parsing failed: config error, please check !!!")
                                        .build()
                        );
                        e.printStackTrace();
                    }
                }
                // Set even if every adapter failed. Callers then see per-platform failures rather
                // than the SdkNotInstall error.
                moduleInitialized = true;
            }
        });

    }

    // 调用静态方法获取相应广告函数处理类
    private BaseAdvertisingHelper getHelper(String platform) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The package segment is the lowercased name, and the class name is "CG" plus that name
        // with its first letter capitalised. "topon" becomes
        // com.caltanix.sdk.advertising.topon.CGToponHelper.
        String lowerPlatform = platform.toLowerCase(Locale.getDefault());
        // A getInstance result of another type causes a ClassCastException at the cast below. When
        // called from init, that adapter's catch block absorbs it.
        Object helper = ReflectionUtils.invokeStaticMethod(
                String.format(
                        Locale.getDefault(),
                        "com.caltanix.sdk.advertising.%s.CG%c%sHelper",
                        lowerPlatform, // 此处默认小写
                        Character.toUpperCase(lowerPlatform.charAt(0)),
                        lowerPlatform.substring(1)),
                "getInstance",
                null);
        return (BaseAdvertisingHelper)helper;
    }

    /**
     * Every constant has a case, so the result is always one of the five keys. These must stay
     * equal to the lowercased adapter names in the config.
     */
    private String getHelperName(CGAdvertisingType type) {
        String name = "";
        switch (type) {
            case AdmobAd:
                name =  "admob";
                break;
            case MopubAd:
                name = "mopub";
                break;
            case HuaweiAd:
                name = "huaweiad";
                break;
                case MaxAd:
                    name = "max";
                    break;
            case ToponAd:
                name = "topon";
        }
        return name;
    }

    /**
     * This and the following lifecycle callbacks loop over registered helpers only. A platform
     * that failed during init never receives them. onDestroy leaves the map and the delegates in
     * place.
     */
    @Override
    public void onDestroy() {
        for (String mAdPlatformName : adHelpers.keySet()) {
            adHelpers.get(mAdPlatformName).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        for (String adPlatformName : adHelpers.keySet()) {
            adHelpers.get(adPlatformName).onActivityResult(i, i1, intent);
        }
    }

    @Override
    public void onUserLogin(String mUserId) {
        for (String adPlatformName : adHelpers.keySet()) {
            adHelpers.get(adPlatformName).onUserLogin(mUserId);
        }
    }

    @Override
    public void onUserLogout() {
        for (String adPlatformName : adHelpers.keySet()) {
            adHelpers.get(adPlatformName).onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for (String adPlatformName: adHelpers.keySet()) {
            adHelpers.get(adPlatformName).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String adPlatformName : adHelpers.keySet()) {
            adHelpers.get(adPlatformName).onResume();
        }
    }

    @Override
    public void netWorkConnection(boolean isConnected) {
        // Calls the base handler first and then only logs the new state; nothing is passed on to
        // the helpers.
        super.netWorkConnection(isConnected);
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onNetWorkConnect-payment:" +  isConnected)
                        .build()
        );
    }

    @Override
    public boolean isUserLoginRequired() {
        // The module starts without a login. showAd still checks the current user itself for every
        // platform except Huawei.
        return false;
    }

    /**
     * 判断指定广告平台类型激励广告是否载入
     *
     * @param adType 广告平台类型
     * @return 底层广告平台是否载入完成
     */
    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isRewardAdLoaded(CGAdvertisingType adType, String adUnitId) {
        // Fixes the duty to RewardAd and uses the same wrapper as isAdLoaded, without the call log
        // that isAdLoaded writes first.
        return invokeReturnMethodWrapper("isAdLoaded", CGAdvertisingDuty.RewardAd, adType, adUnitId);
    }

    /**
     * 加载指定广告平台激励广告
     *
     * @param adType 广告平台类型
     */
    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public void loadRewardAd(CGAdvertisingType adType, String adUnitId) {
        // Unlike loadAd, this creates no report UUID and writes no "ad-load" lifecycle log before
        // dispatching.
        invokeMethodWrapper("load", CGAdvertisingDuty.RewardAd, adType, adUnitId);
    }

    /**
     * 显示指定广告平台激励广告
     *
     * @param adType 广告平台类型
     */
    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public void showRewardAd(CGAdvertisingType adType, String adUnitId) {
        // Unlike showAd, this skips the login check and goes straight to the wrapper.
        invokeMethodWrapper("show", CGAdvertisingDuty.RewardAd, adType, adUnitId);
    }

    /**
     * 判断指定类型广告是否载入
     *
     * @param duty   广告功能类型
     * @param type 广告平台类型
     * @return 底层广告平台是否载入完成
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isAdLoaded(CGAdvertisingDuty duty, CGAdvertisingType type, String adUnitId) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format(Locale.getDefault(), "invoke method: isAdLoaded, invoke function: %s, type: %s, id: %s", duty.name(), type.name(), adUnitId))
                        .build()
        );
        // Returns false when the platform has no registered helper or its function class cannot be
        // obtained.
        return invokeReturnMethodWrapper("isAdLoaded", duty, type, adUnitId);
    }

    /**
     * 判断CGAD下指定的广告平台是否初始化完成
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isModuleInstalled(CGAdvertisingType type) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format(Locale.getDefault(), "invoke method: isModuleInstalled, invoke type: %s", type.name()))
                        .build()
        );
        // A null duty is allowed here because the isModuleInitialized branch never calls
        // getFunction. A false result covers both "not configured" and "not initialized".
        return invokeReturnMethodWrapper("isModuleInitialized", null, type, null);
    }
    /**
     * 加载指定类型广告
     *
     * @param type 广告平台类型
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public void loadAd(CGAdvertisingDuty duty, CGAdvertisingType type, String adUnitId) {
        // The UUID is stored before the log below, so that log already carries it as secondaryId.
        putReportUuid(adUnitId);
        reportLifeCycleLog(LOG_TAG, adUnitId, type.name(), "loadAd", "ad-load",
                String.format("LoadTag,ad-load, adFuncType: %s, adPlatformType: %s, adUnitId: %s",duty.name(), type.name(), adUnitId)
        );
        invokeMethodWrapper("load", duty, type, adUnitId);
    }

    /**
     * 显示指定类型广告
     *
     * @param type 广告平台类型
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public void showAd(CGAdvertisingDuty duty, CGAdvertisingType type, String adUnitId) {
        reportLifeCycleLog(LOG_TAG, adUnitId, type.name(), "showAd", "ad-show",
                String.format("ShowTag,ad-show, adFuncType: %s, adPlatformType: %s, adUnitId: %s",duty.name(), type.name(), adUnitId)
        );
        // The user counts as logged out when there is no current user or the uid is empty.
        boolean notLoggedIn = (ContextConstantUtils.getCurrentUser() == null
                || TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid()));

        // Huawei is exempt. Every other platform fails with AdmobShowAdFailNotLogin. This callback
        // fires synchronously on the caller's thread, unlike the failures raised later in
        // invokeMethodWrapper.
        if(notLoggedIn && !CGAdvertisingType.HuaweiAd.equals(type)){
            if(delegate != null) {
                delegate.onAdFailedToShow(duty, adUnitId, CGError.AdmobShowAdFailNotLogin);
            }
            reportLifeCycleLog(LOG_TAG, adUnitId, type.name(),  "showAd","ad-show-fail", "show Error:"+ CGError.AdmobShowAdFailNotLogin);
            return;
        }
        invokeMethodWrapper("show", duty, type, adUnitId);
    }

    /**
     * Reaches the Max helper only through reflection. It first fetches the instance, then looks up
     * and invokes the method by name. Reflection exceptions from the lookup and invoke are printed
     * and swallowed.
     */
    public void ShowMaxDebuggerTool(){

        Object helper = ReflectionUtils.invokeStaticMethod(
                String.format(
                        Locale.getDefault(),
                        "com.caltanix.sdk.advertising.max.CGMaxHelper"),
                "getInstance",
                null);
        try {
            Class<?> clz = Class.forName("com.caltanix.sdk.advertising.max.CGMaxHelper");
            Method method = clz.getMethod("ShowMaxDebuggerTool");
            method.invoke(helper);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler.post always queues the runnable, even when called on the main thread. Work and
     * delegate callbacks from invokeMethodWrapper and showPreAd therefore happen after the caller
     * has returned.
     */
    private void runInMain(Runnable runnable){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Runs synchronously on the caller's thread, unlike invokeMethodWrapper. For method names
     * other than the two handled cases, the result is false.
     */
    private boolean invokeReturnMethodWrapper(String method, CGAdvertisingDuty duty, CGAdvertisingType type, String adUnitId) {
        String name = getHelperName(type);
        BaseAdvertisingHelper helper = adHelpers.get(name);
        if (helper == null) {
            return false;
        }

        switch (method) {
            case "isAdLoaded":
                AdFunction function = getFunction(duty, name);
                if (function != null) {
                    return helper.isAdLoaded(function,adUnitId);
                }
                break;
            case "isModuleInitialized":
                return helper.isModuleInitialized();
        }
        return false;
    }

    private void invokeMethodWrapper(String method, CGAdvertisingDuty duty, CGAdvertisingType type, String adUnitId) {
        // duty.name() and type.name() are evaluated before the post, so both arguments must be
        // non-null.
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format("invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s", method, duty.name(), type.name(), adUnitId))
                        .build()
        );


        runInMain(new Runnable() {
            @Override
            public void run() {
                // Huawei may have an empty ad unit id. For each of the other four platforms a
                // platform-specific id error is chosen.
                if (TextUtils.isEmpty(adUnitId) && type != CGAdvertisingType.HuaweiAd) {
                    CGError error = null;
                    if (type == CGAdvertisingType.AdmobAd) {
                        error = CGError.AdmobIdNullError;
                    } else if (type == CGAdvertisingType.MopubAd) {
                        error = CGError.MopubIdNullError;
                    }else if(type == CGAdvertisingType.MaxAd){
                        error = CGError.MaxIdNullError;
                    }  else if(type == CGAdvertisingType.ToponAd){
                        error = CGAdvertisingError.AdToponIdNullError();
                    }
                    // Reporting and the failure callback happen only when a delegate is set. The
                    // return below runs either way, so an empty id never reaches a helper.
                    if (error != null && delegate != null) {
                        if ("load".equals(method)) {
                            reportLifeCycleLog(LOG_TAG, adUnitId,  type.name(),"invokeMethodWrapper", "ad-loaded-fail",
                                    String.format("LoadTag,invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s",method, duty.name(), type.name(), adUnitId, error.toJsonString()));
                            delegate.onAdFailedToLoad(duty, adUnitId, error);
                        } else if ("show".equals(method)) {
                            reportLifeCycleLog(LOG_TAG, adUnitId,  type.name(),"invokeMethodWrapper", "ad-show-fail",
                                    String.format("LoadTag,invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s",method, duty.name(), type.name(), adUnitId, error.toJsonString()));
                            delegate.onAdFailedToShow(duty, adUnitId, error);

                        }
                    }
                    return;
                }

                // Reached when the id is non-empty, or when the platform is Huawei.
                String name = getHelperName(type);
                BaseAdvertisingHelper helper = adHelpers.get(name);
                if (helper!= null) {
                    AdFunction function = getFunction(duty, name);
                    if (function != null) {
                        switch (method) {
                            case "load":
                                helper.loadAd(function,adUnitId);
                                break;
                            case "show":
                                helper.showAd(function,adUnitId);
                                break;
                            default:
                                break;
                        }
                        // Returning after dispatch means the AdInitError path below runs only when
                        // the helper or its function object is missing.
                        return;
                    }
                }

                // Both "no registered helper" and "no function class" end in AdInitError. As with
                // the empty-id case, nothing is reported when there is no delegate.
                CGError error = CGError.AdInitError;
                if (delegate != null) {
                    String reportMsg= "ad-loaded-fail";
                    if ("load".equals(method)) {
                        reportMsg = "ad-loaded-fail";
                        delegate.onAdFailedToLoad(duty, adUnitId, error);
                    } else if ("show".equals(method)) {
                        reportMsg = "ad-show-fail";
                        delegate.onAdFailedToShow(duty, adUnitId, error);
                    }
                    reportLifeCycleLog(LOG_TAG, adUnitId, type.name(), "invokeMethodWrapper", reportMsg,
                            String.format("invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s",method, duty.name(), type.name(), adUnitId, error.toJsonString()));
                }
            }

        });

    }

    /**
     * 发送广告事件数据跟通用打点事件一起发送给TGA
     * @param ad_source 广告展示事件来源
     * @param rit_id 广告展示事件 RItId
     * @param id 广告展示事件 cg_id
     * @param ad_unit_formats  广告类型
     * @param network_name 广告平台name
     * @param amount_usd 收益
     * @param currency 计价单位
     * @param sdk_version 广告sdk版本
     */
    public void sendDataToTGA(String ad_source, String rit_id, String id, String ad_unit_formats, String network_name,
                                double amount_usd, String currency, String sdk_version){
        // Revenue data is passed on only when a delegate exists and IS_AD_INCOME is true. Any
        // exception is logged and not propagated.
        try{
            if(null==CGAdvertising.getInstance().getDelegate()) { return;  }

            if(!IS_AD_INCOME) { return;}

            if(!TextUtils.isEmpty(network_name)){
                // All spaces are removed, so an input of "my net" becomes "mynet". An empty or
                // null name is passed through unchanged.
                network_name = network_name.replace(" ","");
            }

            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("sendDataToTGA")
                            .eTag("send-data-to-tga")
                            .logs(String.format("cg_ad_source:%s"
                                    +" cg_rit_id:%s"
                                    +" cg_id:%s"
                                    +" cg_adunit_format:%s"
                                    +" cg_network_name:%s"
                                    +" cg_amount_usd:%s"
                                    +" cg_currency:%s"
                                    +" cg_ad_sdk_version:%s",
                                    ad_source,rit_id,id,ad_unit_formats,network_name,amount_usd,currency,sdk_version
                                    ))
                            .build()
            );

            AdIncomeData AdIncomeData = new AdIncomeData(ad_source, rit_id,
                    id, ad_unit_formats,network_name, amount_usd, currency, sdk_version);
            // The delegate may return changed data or null. Null stops the send.
            AdIncomeData Data = CGAdvertising.getInstance().getDelegate().onAdIncomeNotice(AdIncomeData);
            if(null!=Data) {
                // Only data whose isCorrect check passes is traced, under the event name
                // AD_TAG_EVENT_NAME.
                if(Data.isCorrect()){
                    CGDataControl.traceData(AD_TAG_EVENT_NAME, Data.getJSONOBject(), 2);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .logs("sendDataToTGA Error:"+e.getMessage())
                    .build());
        }
    }

    /**
     * 预加载广告
     * @param type 广告平台类型
     * @param duty   广告功能类型
     */
    public void preloadAd(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId, int count) {
        // Runs on the caller's thread, unlike loadAd. A missing helper is reported to the preload
        // delegate with AdInitError; nothing happens when that delegate is null.
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .logs("preloadAd start")
                        .build()
        );
        // The helper lookup uses the same key as every other call, so preloading is possible only
        // after init has registered the platform.
        String name = getHelperName(type);
        BaseAdvertisingHelper helper = adHelpers.get(name);
        if (helper != null) {
            helper.preloadAd(duty, adUnitId, count);
        }else{
            if(preLoadAdDelegate != null){
                CGError error = CGError.AdInitError;
                preLoadAdDelegate.onAdFailedToPreload(adUnitId, error);
            }
        }

    }

    /**
     * 判断预加载广告是否加载完成
     * @param type 广告平台类型
     * @param duty  广告功能类型
     * @return 底层广告平台是否载入完成
     */
    public boolean hasPreAdLoaded(CGAdvertisingType type, CGAdvertisingDuty duty, String adUnitId) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .logs("hasPreAdLoaded start")
                        .build()
        );
        String name = getHelperName(type);
        BaseAdvertisingHelper helper = adHelpers.get(name);
        // Returns false when the platform has no registered helper, which is the same answer as
        // "not loaded".
        if(helper != null){
            return helper.hasPreAdLoaded(duty, adUnitId);
        }
        return false;

    }
    /**
     * The work is posted to the main looper. A missing helper is reported to the main delegate
     * through onAdFailedToShow, not to the preload delegate.
     */
    public void showPreAd(CGAdvertisingType adType, CGAdvertisingDuty adDuty, String adUnitId) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .logs("showPreAd start")
                        .build()
        );
        runInMain(new Runnable() {
            @Override
            public void run() {
                String name = getHelperName(adType);
                BaseAdvertisingHelper helper = adHelpers.get(name);
                // The helper is looked up when the posted runnable runs, so a helper that init
                // registered in the meantime is found.
                if(helper != null){
                    helper.showPreAd(adDuty,adUnitId);
                }else{
                    if(delegate != null){
                        CGError error = CGError.AdInitError;
                        delegate.onAdFailedToShow(adDuty, adUnitId, error);
                    }
                }
            }
        });


    }

}
