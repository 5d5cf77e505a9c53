/*
 * Singleton adapter that runs ads through AppLovin MAX behind the shared advertising helper
 * interface. initialize reads a JSON params object into fields (Amazon ids, feature flags, ad
 * formats whose auto-retry is disabled) and then calls initMaxSdk. initMaxSdk applies those
 * settings to the AppLovin SDK and starts it. The SDK's asynchronous init callback is the only
 * place moduleInitialized becomes true, and it also tells the delegate. Loading, showing and load
 * checks are forwarded to the AdFunction the caller passes in. Preload and pre-ad calls always
 * report an unsupported mediation type, and sendDataToBi forwards revenue records to the BI event
 * reporter.
 */
package com.caltanix.sdk.advertising.max;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.BaseAdvertisingHelper;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.bean.BiEventBean;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.facebook.ads.AdSettings;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGMaxHelper extends BaseAdvertisingHelper {
    private final static String LOG_TAG = "CGMaxHelper";

    /**
     * Evaluates to the fixed version prefix, a dot and 0, built once when the class loads.
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(),
            "%s.%s", "8.0.0.0", 0);
    public static final String ADJUST_EVENT = "max_sdk";
    public static final String CUSTOM_ADAPTER = "custom_adapter";

    /**
     * Used both as the key of the JSON array read in initialize and as the AppLovin
     * extra-parameter name set in initMaxSdk.
     */
    public static final String DISABLE_AUTO_RETRY_AD_FORMATS = "disable_auto_retry_ad_formats";

    /**
     * Set by setDelegate or filled lazily from CGAdvertising, and it can still be null, so each
     * use here checks it first except the one in setDelegate.
     */
    public CGAdDelegate cgAdDelegate;

    private String terms_of_service = "https://legal.example/terms-of-service/";
    private String privacy_policy = "https://legal.example/privacy-policy/";
    /**
     * These flags keep their false defaults unless initialize finds the matching key in params,
     * and initMaxSdk reads them when it configures the SDK.
     */
    private boolean enable_rum_report = false;
    private boolean enable_gdpr = false;
    private boolean mute_module = false;
    private boolean isSendDataToBi = false;
    private boolean isLDUEnable = false;
    private boolean isAPPLIES = false;

    /**
     * Filled only when params list "amazon" as a custom adapter and supply an app id plus at least
     * one slot id; a missing slot id becomes an empty string.
     */
    protected String mAmazonAppId = null;
    protected String mAmazonIntSlotId = null;
    protected String mAmazonRVSlotId = null;
    /**
     * Comma-separated MAX format labels built in initialize; initMaxSdk skips it while it is null
     * or empty.
     */
    private String disableAutoRetryAdFormats = null;
    private String AmazonAppId = null;

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialization runs once even under concurrent calls.
     */
    private static class InstanceHolder {
        private static CGMaxHelper instance = new CGMaxHelper();
    }

    /**
     * Returns the application label, or null for a null context or a failed lookup; the failure
     * log is reached only after an exception because success returns early.
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return String.valueOf(context.getPackageManager()
                    .getApplicationLabel(context.getApplicationInfo()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("getAppName fail!!!")
                .build());
        return null;
    }

    public static CGMaxHelper getInstance() {
        return InstanceHolder.instance;
    }


    @Override
    protected CGAdDelegate getDelegate() {
        if (cgAdDelegate == null) {
            cgAdDelegate = CGAdvertising.getInstance().getDelegate();
        }
        return cgAdDelegate;
    }

    /**
     * 初始化 MAX
     */
    private void initMaxSdk() throws PackageManager.NameNotFoundException {
        // Returns without starting the SDK, and moduleInitialized stays false, so a later
        // initialize call can try again.
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return;
        }

        //初始化AmazonAdapter
        try {
            if (!TextUtils.isEmpty(mAmazonAppId)) {
                // The Amazon adapter is looked up by class name through reflection; if the lookup
                // returns null, initedAdapter is not called, and any exception is printed and MAX
                // setup goes on without it.
                Object mAmazonAdapter= ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter","getInstance", null);

                if(mAmazonAdapter != null){
                   ReflectionUtils.invokeInstanceMethod(mAmazonAdapter,"initedAdapter",new Class<?>[]{String.class},mAmazonAppId);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Read from the shared config and passed to AppLovin verbatim, only when non-empty.
        String disableB2BAdUnitIds = ContextConstantUtils.getConfigParams("disable_b2b_ad_unit_ids");

        if (!TextUtils.isEmpty(disableB2BAdUnitIds)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eTag("ad-set-disable_b2b_ad_unit_ids")
                    .logs("max disable_b2b_ad_unit_ids:" + disableB2BAdUnitIds)
                    .build());

            AppLovinSdk.getInstance(context).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", disableB2BAdUnitIds);
        }

        if (!TextUtils.isEmpty(disableAutoRetryAdFormats)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eTag("ad-set-DISABLE_AUTO_RETRY_AD_FORMATS")
                    .logs("max DISABLE_AUTO_RETRY_AD_FORMATS:" + disableAutoRetryAdFormats)
                    .build());

            AppLovinSdk.getInstance(context).getSettings().setExtraParameter(DISABLE_AUTO_RETRY_AD_FORMATS, disableAutoRetryAdFormats);
        }


        // Verbose SDK logging follows the rum-report flag; this setting and the mute setting are
        // applied before initialize so they are in place from the SDK's start.
        AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(enable_rum_report);
        AppLovinSdk.getInstance(context).getSettings().setMuted(mute_module);

        // The SDK key comes from the manifest meta-data entry "applovin.sdk.key";
        // getApplicationInfo can throw NameNotFoundException, which this method declares.
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
                .builder(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("applovin.sdk.key"))
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .build();

        // With LDU enabled the options are set with "LDU" and the two fixed numeric arguments,
        // otherwise with an empty array; either way this happens before AppLovin initializes.
        if (isLDUEnable) {
            AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 1000);
        } else {
            AdSettings.setDataProcessingOptions(new String[] {});
        }

        // The callback comes later and asynchronously, so callers must not expect the module to be
        // ready when initialize returns.
        AppLovinSdk.getInstance(context).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // Reset to false just before it is written into the success log message below.
                isAPPLIES =false;

                if (cgAdDelegate == null) {
                    cgAdDelegate = CGAdvertising.getInstance().getDelegate();
                }

                if ( cgAdDelegate != null) {
                    cgAdDelegate.onAdInited(CGAdvertising.CGAdvertisingType.MaxAd);
                }

                moduleInitialized = true;
                CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "onSdkInitialized", "ad-initialize-success", "max initialize success: gdpr is " + isAPPLIES);
            }
        });
    }

    /**
     * Opens the AppLovin mediation debugger using the application context.
     */
    public void ShowMaxDebuggerTool() {
        AppLovinSdk.getInstance(ContextConstantUtils.getApplication()).showMediationDebugger();
    }

    @Override
    public void initialize(JSONObject params) throws Exception {
        // 如果已经初始化成功，再次调用 init 就不应该再重新触发初始化
        if (isModuleInitialized()) {
            // A repeat call after success only notifies the delegate again and logs; params are
            // not read again and the SDK is not restarted.
            if (cgAdDelegate != null) {
                cgAdDelegate.onAdInited(CGAdvertising.CGAdvertisingType.MaxAd);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("max already initialized")
                    .build());
            return;
        }

        CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG,"","initialize",
                "ad-initialize",
                String.format("adPlatformType: Max,Max start initialize,Version:%s", CGAdvertising.SUB_MODULE_VERSION));

        // Without a current activity nothing from params is stored and the SDK is not started.
        if (ContextConstantUtils.getCurrentActivity() == null) return;

        if (params.has(CUSTOM_ADAPTER)) {
            JSONArray cusArray = params.getJSONArray(CUSTOM_ADAPTER);
            for (int i = 0; i < cusArray.length(); i++) {
                // An "amazon" entry counts only when params also hold an "amazon" object; other
                // entries in the array have no effect.
                if (((String) cusArray.get(i)).equals("amazon") && params.has("amazon")) {
                    JSONObject amazonParams = params.getJSONObject("amazon");
                    // Requires the app id plus at least one of the rewarded or interstitial slot ids.
                    if (amazonParams.has("amazon_app_id") && (amazonParams.has("amazon_rv_slot_id") ||
                            amazonParams.has("amazon_int_slot_id"))) {
                        // Only one slot id is needed, and the missing one falls back to an empty
                        // string.
                        mAmazonAppId = amazonParams.getString("amazon_app_id");
                        mAmazonIntSlotId = amazonParams.has("amazon_int_slot_id") ?
                                amazonParams.getString("amazon_int_slot_id") : "";
                        mAmazonRVSlotId = amazonParams.has("amazon_rv_slot_id") ?
                                amazonParams.getString("amazon_rv_slot_id") : "";
                    }
                }
            }
        }
        if (params.has("is_rum_report_enable")) {
            // Each flag keeps its earlier value when its key is absent; org.json getBoolean throws
            // JSONException for a value it cannot turn into a boolean, which stops initialize.
            enable_rum_report = params.getBoolean("is_rum_report_enable");
        }

        if (params.has("is_gdpr_enable")) {
            enable_gdpr = params.getBoolean("is_gdpr_enable");
        }

        if (params.has("is_mute_module")) {
            mute_module = params.getBoolean("is_mute_module");
        }

        if (params.has("is_send_revenue_to_bi")) {
            isSendDataToBi = params.getBoolean("is_send_revenue_to_bi");
        }

        if (params.has("is_ldu_enable")) {
            isLDUEnable = params.getBoolean("is_ldu_enable");
        }

        if (params.has(DISABLE_AUTO_RETRY_AD_FORMATS)) {
            // Builds a comma-joined label list; for example, ["interstitial","rewarded"] gives the
            // INTERSTITIAL label at i=0 with no separator, then a comma and the REWARDED label at
            // i=1, and other strings add no label of their own.
            JSONArray autoRetryAdFormats = params.getJSONArray(DISABLE_AUTO_RETRY_AD_FORMATS);
            disableAutoRetryAdFormats = "";
            for (int i = 0; i < autoRetryAdFormats.length(); i++) {
                String separator = (i > 0) ? "," : "";
                if ("interstitial".equals(autoRetryAdFormats.getString(i))) {
                    disableAutoRetryAdFormats += separator + MaxAdFormat.INTERSTITIAL.getLabel();
                }
                if ("rewarded".equals(autoRetryAdFormats.getString(i))) {
                    disableAutoRetryAdFormats += separator + MaxAdFormat.REWARDED.getLabel();
                }
            }
        }

        if (!moduleInitialized) {
            // Starts the SDK; completion is signalled later through onSdkInitialized, not by this
            // return.
            initMaxSdk();
        }
    }

    @Override
    public boolean isAdLoaded(AdFunction adFunction, String unitID) {
        // Until the SDK callback has run, this logs and returns false without asking adFunction.
        if(moduleInitialized){
            return adFunction.isAdLoaded(unitID);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("CGMaxHelper hasn't init!!!")
                .build());
        return false;
    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public boolean isSendDataToBi() {
        return isSendDataToBi;
    }

    @Override
    public void loadAd(AdFunction adFunction, String unitID) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("max-helper-start-load-ad")
                .logs("LoadTag, max helper start load ad")
                .build());
        // Forwarded straight to adFunction with no initialization check here.
        adFunction.loadAd(unitID);
    }

    @Override
    public void onUserLogin(String newUserId) {
        Context context = ContextConstantUtils.getActiveContext();
        // The identifier comes from the current user's uid held in ContextConstantUtils.
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(ContextConstantUtils.getCurrentUser().getUid());
    }

    @Override
    public void onUserLogout() {
        Context context = ContextConstantUtils.getActiveContext();
        // Clears the AppLovin user identifier by setting an empty string.
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier("");
    }

    @Override
    public boolean hasPreAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String unitID) {
        // Always false, because preloading is not offered through MAX in this helper.
        return false;
    }

    @Override
    public void preloadAd(CGAdvertising.CGAdvertisingDuty duty, String unitID, int count) {
        // When a preload delegate exists, it gets AdUnsupportedMediationType for the unit at once;
        // with none, nothing is reported.
        if (CGAdvertising.getInstance().getPreLoadAdDelegate() != null) {
            CGError error = CGError.AdUnsupportedMediationType;
            CGAdvertising.getInstance().getPreLoadAdDelegate().onAdFailedToPreload(unitID, error);
        }
    }

    @Override
    public void showAd(AdFunction adFunction, String unitID) {
        Context context = ContextConstantUtils.getActiveContext();

        // The user identifier is set again before every show, so it matches the user who is
        // current at show time.
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(ContextConstantUtils.getCurrentUser().getUid());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("max-helper-start-show-ad")
                .logs("max helper start show ad")
                .build());

        adFunction.showAd(unitID);
    }

    @Override
    public void showPreAd(CGAdvertising.CGAdvertisingDuty duty, String unitID) {
        // Uses the field directly, not getDelegate, so if no delegate has been cached yet the
        // failure goes unreported.
        if (cgAdDelegate != null) {
            cgAdDelegate.onAdFailedToShow(duty, unitID, CGError.AdUnsupportedMediationType);
        }
    }

    @Override
    public void setDelegate(CGAdDelegate delegate) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("ad-set-delegate")
                .logs("max setDelegate success")
                .build());

        // A delegate set after the SDK has finished initializing is told straight away, because
        // the init callback has already fired.
        this.cgAdDelegate = delegate;
        if (moduleInitialized){
            this.cgAdDelegate.onAdInited(CGAdvertising.CGAdvertisingType.MaxAd);
        }
    }


    /**
     * Reached only through InstanceHolder, so the class has a single instance.
     */
    private CGMaxHelper() {
        // 私有化构造函数
    }

    /**
     * 外部调用 sendDataToBi(BiEventBean data)
     * @param data 数据类
     */
    public void sendDataToBi(BiEventBean data) {
        try {
            // Any exception while building or sending the event is printed and logged here, and
            // never reaches the caller.
            String networkName = data.getNetwork_name();
            //将network_name中的空格去除
            if (!TextUtils.isEmpty(networkName)) {
                // Spaces are removed before reporting; for example, "Ad Net X" becomes "AdNetX".
                networkName = networkName.replace(" ", "");
            }
            // The revenue is cast to float and divided by one million for the log line only; for
            // example, 2500000 logs as 2.5.
            double value = (float) data.getPublisher_revenue() / 1E06;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eTag("advert-earned")
                    .logs(String.format("Paid event of value %s AdUnit_format %s ad_source %s, in currency %s of precision %s%n from ad network %s.",
                            value,
                            data.getAdUnit_format(),
                            "max",
                            data.getCurrency(),
                            data.getNetwork_name(),
                            data.getNetwork_name()
                    ))
                    .build());
            // The BI event gets the raw publisher_revenue, not the divided value, along with the
            // space-stripped network name.
            HashMap<String, Object> extraData = new HashMap<>();
            extraData .put("AdUnit_format", data.getAdUnit_format());
            extraData .put("publisher_revenue", data.getPublisher_revenue());
            extraData .put("id", data.getId());
            extraData .put("currency", data.getCurrency());
            extraData .put("network_name", networkName);
            extraData .put("ad_source", data.getAd_source());
            CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.ad_revdata, extraData );
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .logs("max sendDataToBi Error:" + e.getMessage())
                    .build());
        }
    }
}
