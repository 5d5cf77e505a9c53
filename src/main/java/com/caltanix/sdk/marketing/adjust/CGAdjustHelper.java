/*
 * Wraps the Adjust attribution SDK in one shared helper. initialize reads a JSON config, builds an
 * AdjustConfig with URL strategy, default tracker, callbacks and offline handling, then starts the
 * SDK. Attribution data arrives through the attribution-changed listener or through on-demand
 * getAttribution reads. Each path goes through saveAdjustAttribution, which copies network,
 * tracker name, campaign and the full attribution JSON into public fields and local storage so the
 * request methods can answer from cache. onUserLogin and onUserInfoUpdate fill the static mUid and
 * mRoleId, which every event and ad-revenue report attaches as callback parameters. Deep-link work
 * is passed to a proxied presenter, and click labels reach a static listener once both a label and
 * a uid are known.
 */
package com.caltanix.sdk.marketing.adjust;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSdkVersionReadListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.adjust.sdk.oaid.AdjustOaid;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.CGAdjustInnerPeresenter;
import com.caltanix.sdk.marketing.adjust.deeplink.IDeeplinkmPresenter;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAdjustHelper extends BaseMarketingHelper {
    /**
     * CGAdjustHelper Singleton
     */
    private static final CGAdjustHelper instance;

    /**
     * CGAdjustHelper Default Construction prevent other class from instantiating.
     */
    private CGAdjustHelper() {
        // The deep-link presenter is created once here and wrapped by
        // AopInvocationHandler.newInstance, so calls on mPresenter go through that handler. Every
        // later use first checks mPresenter for null, and when it is null it only logs.
        mPresenter = AopInvocationHandler.newInstance(new CGAdjustInnerPeresenter());
    }

    private static final String LOG_TAG = "CGAdjustHelper";
    protected static final String FUNC_TAG = "[CG-Adjust-FUNC]";
    /**
     * Formats to "8.1.2.0.0". It is written to the log at initialize together with LOG_TAG.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.1.2.0", 0);

    /**
     * Static, so it is shared by all callers and kept for the life of the process. A later
     * registration replaces the earlier one, and registering null stops click-label delivery.
     */
    private static OnReceiveMarketingMessageListener marketingListener = null;

    /**
     * Set from the "enable" config key. traceRum only prints while this is true, but the SDK's own
     * log level is set to verbose regardless.
     */
    private boolean debug = false;
    /**
     * Static and set on every onUserLogin, including to null. getAdjustEvent and
     * getAdjustAdRevenue send it as both "fpid" and "user_id", or send an empty string when it is
     * unset.
     */
    private static String mUid;
    /**
     * Taken from UserInfo.getGameUserId, but only inside the branch of onUserInfoUpdate that sends
     * the first-launch event. Until then, events carry an empty "role_id".
     */
    private static String mRoleId;
    private String appToken;

    /**
     * Required config value. onUserInfoUpdate uses it for the one-time first-launch event.
     */
    private String firstLaunchEventToken;
    /**
     * Optional. When it is absent, onNewUser sends nothing.
     */
    private String newUserEventToken;
    /**
     * Last non-empty tracker name seen by saveAdjustAttribution. requestCampaign refills it from
     * storage key "install_source" when it is empty.
     */
    private String installSource = null;
    /**
     * Filled asynchronously by requestAdjustId. It can be null until the SDK answers, or if
     * neither the SDK nor storage has a value.
     */
    public String adjustId = null;
    /**
     * JSON string of the whole last attribution, mirrored in storage under
     * "adjust_attribution_all".
     */
    public String adjustAttributionAll = null;
    /**
     * Holds the campaign, or the install referrer fallback, from the last attribution.
     * requestIsHighQualityUserFromAds matches against it.
     */
    public String highQualityUserFromAdsAttribution = null;
    /**
     * Read from "enable_resend_event". When true, onUserInfoUpdate sends the first-launch event on
     * every call instead of only once per install.
     */
    private boolean isResendEventEnabled;
    /**
     * Storage key for the last non-empty adid. requestAdjustId falls back to it when the SDK
     * returns an empty id.
     */
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";
    /**
     * cache click label when adjust helper receive it for login call back later.
     */
    private static String adjustClickLabel;
    /**
     * Receives the deeplink config, deferred deep-link payloads, activity results and share
     * requests. Every entry point here checks it for null first.
     */
    private IDeeplinkmPresenter mPresenter;

    public static OnReceiveMarketingMessageListener getMarketingListener() {
        return marketingListener;
    }

    /**
     * Can be called before or after initialize. A label cached earlier is delivered later by
     * onUserLogin or by the next attribution change.
     */
    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener) {
        CGAdjustHelper.marketingListener = listener;
    }

    public interface OnReceiveMarketingMessageListener extends Proguard {
        /**
         * type is always "adjust" in this class. uid is the logged-in id, and this is only called
         * when that id is known.
         */
        void onReceiveMarketingMessage(String type, String adjustClickLabel, String uid);
    }

    static {
        // Runs at class load, so the constructor and its presenter setup happen the first time the
        // class is touched.
        instance = new CGAdjustHelper();
    }

    public static CGAdjustHelper getInstance() {
        return instance;
    }

    /**
     * Initialize Adjust Helper with configure json object. It should contain app token and event token.
     *
     * @param helperConfig JSON object which contain all configurations of Adjust. Example:
     *
     *                     <pre>
     *                                                                  {
     *                                                                    &#034;app_token&#034;: &#034;The Adjust app token, required&#034;,
     *                                                                    &#034;enable&#034;: &#034;The Adjust logcat debug level, default false&#034;,
     *                                                                    &#034;first_launch_event_token&#034;: &#034;The Adjust event token which would be triggered when user first launch game, required&#034;,
     *                                                                    &#034;new_user_event_token&#034;: &#034;The Adjust event token which would be triggered on a new user, optional&#034;,
     *                                                                    &#034;url_strategy&#034;: &#034;Sets a custom URL strategy, optional&#034;,
     *                                                                    &#034;is_data_residency&#034;:&#034;Data residency flag of the URL strategy, optional&#034;
     *                                                                  }
     *                     </pre>
     */
    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // The version arrives through an asynchronous callback, so this log line may appear after
        // the lines that follow it.
        Adjust.getSdkVersion(new OnSdkVersionReadListener() {
            @Override
            public void onSdkVersionRead(String sdkVersion) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + "adjust helper init with config data, adjust library version = " + sdkVersion)
                        .build());
            }
        });
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        // getString throws JSONException when "app_token" or "first_launch_event_token" is
        // missing. initialize then aborts before the SDK starts and helperInitialized stays false.
        appToken = helperConfig.getString("app_token");
        firstLaunchEventToken = helperConfig.getString("first_launch_event_token");
        if (helperConfig.has("new_user_event_token")) {
            newUserEventToken = helperConfig.getString("new_user_event_token");
        }
        // Optional key. When it is absent, the flag keeps its current value, which is false for a
        // fresh instance.
        if (helperConfig.has("enable_resend_event")) {
            isResendEventEnabled = helperConfig.getBoolean("enable_resend_event");
        }
        // OAID reading is turned on only when "enable_open_oaid" is present and true. In every
        // other case it is explicitly turned off.
        if (helperConfig.has("enable_open_oaid") && helperConfig.getBoolean("enable_open_oaid")) {
            AdjustOaid.readOaid(ContextConstantUtils.getActiveContext());
        } else {
            AdjustOaid.doNotReadOaid();
        }
        if (helperConfig.has("enable")) {
            debug = helperConfig.getBoolean("enable");
        }

        // The presenter receives the whole config, but only when a "deeplink" key is present.
        if (helperConfig.has("deeplink") && mPresenter != null) {
            mPresenter.initialize(helperConfig);
        }

        // getLong throws JSONException when any of the five keys is missing or not numeric. That
        // aborts initialize before the SDK starts.
        if(helperConfig.has("signature")) {
            JSONObject signatureObj = helperConfig.getJSONObject("signature");
            signatureObj.getLong("secretId");
            long info1 = signatureObj.getLong("info1");
            long info2 = signatureObj.getLong("info2");
            long info3 = signatureObj.getLong("info3");
            long info4 = signatureObj.getLong("info4");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "adjust signature:" + info1+","+info2+","+info3+","+info4)
                    .build());
        }

        // The environment normally comes from RuntimeConstantsUtils. While the SDK verification
        // check is running, it is forced to the sandbox environment.
        String currentEnvironment = RuntimeConstantsUtils.getEnvironment();
        if(VerificationUtils.isSdkVerifyCheckStart()){
            currentEnvironment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }
        AdjustConfig adjustConfig = new AdjustConfig(ContextConstantUtils.getActiveContext(), appToken, currentEnvironment);
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        // Lets the SDK keep sending queued packages while the app is in the background.
        adjustConfig.enableSendingInBackground();

        // UrlStrategy
        JSONArray domainsArray = helperConfig.optJSONArray("url_strategy");
        // optBoolean returns false when the key is missing, so both flags default to false.
        boolean useSubdomains = helperConfig.optBoolean("use_subdomains");
        boolean isDataResidency = helperConfig.optBoolean("is_data_residency");

        // A missing, non-array or empty "url_strategy" yields an empty list. That lets the branch
        // below pick the fallback.
        List<String> domains = parseDomains(domainsArray);

        // Configured domains take priority. Without them, builds with
        // ContextConstantUtils.IS_CHINA get the fixed pair with subdomains on and data residency
        // off. All other builds keep the SDK default.
        if (!domains.isEmpty()) {
            adjustConfig.setUrlStrategy(domains, useSubdomains, isDataResidency);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + String.format("adjust setUrlStrategy domains:%s, useSubdomains:%s, isDataResidency:%s", domains, useSubdomains, isDataResidency))
                    .build());
        } else if (ContextConstantUtils.IS_CHINA) {
            adjustConfig.setUrlStrategy(Arrays.asList("adjust.cn", "adjust.com"), true, false);
        }

        // The app id comes from the com.facebook.sdk.ApplicationId manifest meta-data. An empty or
        // missing value skips setFbAppId.
        String fbAppId = SystemUtil.getMetaData("com.facebook.sdk.ApplicationId");
        if (!TextUtils.isEmpty(fbAppId)) {
            // replace removes every "fb" in the string, not only a leading one. For example,
            // "fb123456" becomes "123456".
            fbAppId = fbAppId.replace("fb", "");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + String.format("adjust setFbAppId : %s", fbAppId))
                    .build());
            adjustConfig.setFbAppId(fbAppId);
        }

        // Called by the SDK when a deferred deep link arrives after install.
        adjustConfig.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust setOnDeeplinkResponseListener deeplink: %s", uri))
                        .build());
                // The presenter parses the payload first. Returning true afterwards lets the SDK
                // go on and open the link itself.
                if (mPresenter != null) {
                      mPresenter.parseDelayDeeplinkPayload(uri);
                }
                return true;
            }
        });


        // when send event success,call here
        adjustConfig.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG +  String.format("adjust EventTrackingSucceeded: %s", adjustEventSuccess.jsonResponse))
                        .build());
                // The last argument is 1 for success, matching the session-success callback. Both
                // failure callbacks pass 0.
                VerificationUtils.FunctionSendToPc("result",String.format("adjust EventTrackingSucceeded: %s", adjustEventSuccess.jsonResponse),1);
            }
        });

        // when send event fail, call here
        adjustConfig.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG +  String.format("adjust EventTrackingFailed: %s", adjustEventFailure.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",String.format("adjust EventTrackingFailed: %s", adjustEventFailure.jsonResponse),0);
            }
        });

        //when send session success, call here
        adjustConfig.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG +  String.format("adjust OnSessionTrackingSucceeded: %s", adjustSessionSuccess.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result",String.format("adjust OnSessionTrackingSucceeded: %s", adjustSessionSuccess.jsonResponse),1);
            }
        });

        //when send session fail, call here
        adjustConfig.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG +  String.format("adjust OnSessionTrackingFailed: %s", adjustSessionFailure.jsonResponse))
                        .build());

                VerificationUtils.FunctionSendToPc("result",String.format("adjust OnSessionTrackingFailed: %s", adjustSessionFailure.jsonResponse),0);
            }
        });

        // Reading the channel is wrapped in try/catch so a failure only prints a stack trace.
        // Startup then continues without a default tracker.
        try {
            String channel = ChannelUtil.getChannel(ContextConstantUtils.getActiveContext());

            if (!TextUtils.isEmpty(channel)) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust track: %s", channel))
                        .build());
                adjustConfig.setDefaultTracker(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks the SDK to include cost fields in the attribution it delivers.
        // saveAdjustAttribution then stores those fields inside the full JSON.
        adjustConfig.enableCostDataInAttribution();
        adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .eTag("onReceiveMarketingMessage")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG +  String.format("adjustAttribution = %s", adjustAttribution.toString()))
                        .build());
                // Each attribution change also refreshes adjustId through requestAdjustId, which
                // saves it to storage. The callback here only logs it.
                requestAdjustId(new RequestADIDCallback(){
                    @Override
                    public void onRequestADID(String adid) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Scaffold-adid:"+adid)
                                .build());
                    }
                });
                // The label is cached statically even when no user is logged in yet. In that case
                // onUserLogin delivers it later. When a uid is already known and a listener is
                // registered, it is delivered right away.
                if (adjustAttribution.clickLabel != null) {
                    adjustClickLabel = adjustAttribution.clickLabel;
                    String uid = mUid;
                    if (!TextUtils.isEmpty(uid) && marketingListener != null) {
                        marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, mUid);
                    }
                }
                // Runs after the click-label handling, so the cached install source, campaign and
                // full JSON are updated on every attribution change.
                saveAdjustAttribution(adjustAttribution);
            }
        });

        // Every option and listener is set on adjustConfig before this point, because the config
        // is handed to the SDK here.
        Adjust.initSdk(adjustConfig);

        // The SDK is put offline at start only when offline mode is enabled and no network is
        // available. netWorkConnection switches it back later.
        if (ContextConstantUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Adjust.switchToOfflineMode();
        }
        // These two fields are set last, so they are set only when every step above completed
        // without throwing.
        this.helperConfig = helperConfig;
        helperInitialized = true;
    }

    /**
     * Copies each array element with optString. For example, ["a.com","b.com"] gives a two-element
     * list, while null or [] gives an empty list and never null.
     */
    private List<String> parseDomains(JSONArray jsonArray) {
        List<String> domains = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                domains.add(jsonArray.optString(i));
            }
        }
        return domains;
    }

    /**
     * Class.forName also initializes the class it finds. Only ClassNotFoundException is mapped to
     * false, and other errors reach the caller.
     */
    public static boolean doesClassExist(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Shared by the attribution-changed listener and all three request methods. A null attribution
     * only logs. Otherwise, each non-empty field overwrites its cached field and storage key, and
     * empty fields leave the earlier values in place.
     */
    private void saveAdjustAttribution(AdjustAttribution adjustAttribution){
            if(adjustAttribution == null){
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .eTag("onReceiveMarketingMessage")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(FUNC_TAG +  "saveAdjustAttribution is null")
                        .build());
                return;
            }
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .eTag("onReceiveMarketingMessage")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG +  String.format("saveAdjustAttribution = %s", adjustAttribution.toString()))
                        .build());
            String network = adjustAttribution.network;
            String trackerName = adjustAttribution.trackerName;
            String campaign = adjustAttribution.campaign;
            String fbInstallReferrer = adjustAttribution.fbInstallReferrer;
            // The match is case-insensitive. For example, network "Unattributed" with
            // fbInstallReferrer "ref_a" makes campaign "ref_a", so the referrer is stored as the
            // campaign instead of the attribution's own campaign.
            if("unattributed".equalsIgnoreCase(network) && !TextUtils.isEmpty(fbInstallReferrer)){
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .eTag("onReceiveMarketingMessage")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG +  String.format("fbInstallReferrer = %s",fbInstallReferrer))
                        .build());
                campaign = fbInstallReferrer;
            }
            // The network is stored under "install_source_network" but is not kept in any field.
            if(!TextUtils.isEmpty(network)){
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source_network", network);
            }
            if(!TextUtils.isEmpty(trackerName)){
                installSource = trackerName;
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source", installSource);
            }
            if (!TextUtils.isEmpty(campaign)) {
                highQualityUserFromAdsAttribution = campaign;
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution", highQualityUserFromAdsAttribution);
            }

            // The full attribution map is always stored, even when every field checked above was
            // empty, so requestAdjustAttribution sees the newest snapshot.
            JSONObject adjustAttributionJson = new JSONObject(adjustAttribution.toMap());
            adjustAttributionAll = adjustAttributionJson.toString();
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", adjustAttributionJson.toString());

    }

    @Override
    public void traceRum(CGNormalReportLog rumReportLog) {
        if (rumReportLog != null && debug) {
            LogUtil.terminal(rumReportLog);
        }
    }

    /**
     * Null or empty tokens are ignored. Otherwise, the token is passed to the SDK with the active
     * context.
     */
    public void setPushToken(String token){
        if(!TextUtils.isEmpty(token)){
            Adjust.setPushToken(token,ContextConstantUtils.getActiveContext());
        }
    }

    /**
     * A null callback returns before the SDK is queried, so adjustId is not refreshed. The SDK
     * answers asynchronously.
     */
    public void requestAdjustId(RequestADIDCallback callback){
        if(callback==null){
            return;
        }
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                // A non-empty adid is saved for later. An empty or null one is replaced by the
                // stored value, which is itself null if nothing was saved, and the callback then
                // receives null.
                adjustId = adid;
                if(!TextUtils.isEmpty(adjustId)){
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, adjustId);
                } else {
                    adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, null);
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Scaffold-adid:"+adjustId)
                        .build());
                callback.onRequestADID(adjustId);
            }
        });
    }

    /**
     * Reports ad revenue to Adjust.
     * @param adRevenueSource admob_sdk or ironsource_sdk or mintegral_sdk or applovin_max_sdk or tp_max_sdk
     * @param revenue revenue in micros, divided by 1e6 before reporting
     * @param revenueCurrency currency code of the revenue
     */
    public void reportAdRevenueToAdjust(String adRevenueSource, Double revenue, String revenueCurrency) {
        // revenue must be non-null, because it is unboxed for the division below.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + String.format("reportAdRevenueToAdjust call: advervenuetype:%s, %s,%s", adRevenueSource,String.valueOf(revenue),revenueCurrency));
        AdjustAdRevenue adjustAdRevenue = getAdjustAdRevenue(adRevenueSource);
        // Input is in micros. For example, 1500000.0 becomes 1.5 in revenueCurrency.
        adjustAdRevenue.setRevenue(revenue/1e6, revenueCurrency);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    public void reportAdAdmobRevenueToAdjust(Double revenue,
                                          String currency,
                                          String network,
                                          String adUnitId) {
        // Unlike reportAdRevenueToAdjust, the revenue is passed as given, with no micros
        // conversion. Network and ad unit are attached as well.
        AdjustAdRevenue adjustAdRevenue = getAdjustAdRevenue("admob_sdk");
        adjustAdRevenue.setRevenue(revenue, currency);
        adjustAdRevenue.setAdRevenueNetwork(network);
        adjustAdRevenue.setAdRevenueUnit(adUnitId);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    public void reportAdMaxRevenueToAdjust(Double revenue,
                                             String network,
                                             String adUnitId,
                                             String placement) {
        // The source is fixed to "applovin_max_sdk" and the currency to "USD". The revenue is
        // passed without conversion, and placement is also attached.
        AdjustAdRevenue adjustAdRevenue = getAdjustAdRevenue("applovin_max_sdk");
        adjustAdRevenue.setRevenue(revenue, "USD");
        adjustAdRevenue.setAdRevenueNetwork(network);
        adjustAdRevenue.setAdRevenueUnit(adUnitId);
        adjustAdRevenue.setAdRevenuePlacement(placement);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     * Each flag is sent as "1" or "0" under the "google_dma" partner. For example, (true, false,
     * true) sends eea=1, ad_personalization=0 and ad_user_data=1.
     */
    public void cmpStatusReportAdjust(boolean isEuropeanArea,boolean isOpenAdPersonalization,boolean isOpenAdUserData){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + String.format("cmpStatusReportAdjust call: isEuropeanArea:%b, isOpenAdPersonalization:%b,isOpenAdUserData:%b", isEuropeanArea,isOpenAdPersonalization,isOpenAdUserData));
        // The sharing object is built with true, so this call also reports third-party sharing as
        // enabled.
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(true);
        adjustThirdPartySharing.addGranularOption("google_dma","eea",isEuropeanArea?"1":"0");
        adjustThirdPartySharing.addGranularOption("google_dma","ad_personalization",isOpenAdPersonalization?"1":"0");
        adjustThirdPartySharing.addGranularOption("google_dma","ad_user_data",isOpenAdUserData?"1":"0");
        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }

    /**
     * Tracks an event with Adjust.
     *
     * @param eventToken the Adjust event token.
     */
    @ApiAnnotation(clazz = "CGAdjustHelper")
    public void adjustTrackEvent(String eventToken) {
        // Only the common parameters from getAdjustEvent are attached. Use the overload below for
        // extra data.
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "adjust helper trace event token = " + eventToken)
                .build());
        Adjust.trackEvent(getAdjustEvent(eventToken));
    }


    @ApiAnnotation(clazz = "CGAdjustHelper")
    public void adjustTrackEvent(String eventToken, HashMap<String, String> data){

        /**
         * creates an event object with the desired event token.
         * The whole event token could be found in your Adjust web dashboard.
         */
        AdjustEvent event = getAdjustEvent(eventToken);

        // Each entry is added as a callback parameter after the common ones. The log text joins
        // them as "key:value,". For example, {"level":"5"} logs "level:5,".
        StringBuilder logInfo = new StringBuilder();
        // A null or empty map sends the event with only the common parameters.
        if (data != null && data.size() > 0) {
            for (String key : data.keySet()) {
                logInfo.append(key).append(":").append(data.get(key)).append(",");
                event.addCallbackParameter(key, data.get(key));
            }
        }

        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADJUST_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("adjustTrackEvent")
                .logs(FUNC_TAG + logInfo.toString())
                .build());

        Adjust.trackEvent(event);
    }


    /**
     * Every ad-revenue report gets the same five common callback parameters. A missing or empty
     * uid, role id, distinct id or FAID is sent as an empty string.
     */
    private AdjustAdRevenue getAdjustAdRevenue(String adRevenueSource) {
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(adRevenueSource);
        // common
        String distinctId = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        adjustAdRevenue.addCallbackParameter("fpid", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustAdRevenue.addCallbackParameter("user_id", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustAdRevenue.addCallbackParameter("role_id", TextUtils.isEmpty(mRoleId) ? "" : mRoleId);
        String faid = CGSPrivacyDataManager.getInstance().getFAID();
        adjustAdRevenue.addCallbackParameter("distinct_id", TextUtils.isEmpty(distinctId) ? "" : distinctId);
        adjustAdRevenue.addCallbackParameter("faid", !TextUtils.isEmpty(faid) ? faid : "");
        return adjustAdRevenue;
    }
    /**
     * Same common parameters as getAdjustAdRevenue. Values are read at call time, so an event
     * built before login carries empty "fpid" and "user_id".
     */
    private AdjustEvent getAdjustEvent(String eventToken) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        // common
        String distinctId = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        adjustEvent.addCallbackParameter("fpid", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustEvent.addCallbackParameter("user_id", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustEvent.addCallbackParameter("role_id", TextUtils.isEmpty(mRoleId) ? "" : mRoleId);
        String faid = CGSPrivacyDataManager.getInstance().getFAID();
        adjustEvent.addCallbackParameter("distinct_id", TextUtils.isEmpty(distinctId) ? "" : distinctId);
        adjustEvent.addCallbackParameter("faid", !TextUtils.isEmpty(faid) ? faid : "");
        return adjustEvent;
    }

    /**
     * Receives adjustId after requestAdjustId resolves it, which may be null.
     */
    public interface RequestADIDCallback extends Proguard{
        void onRequestADID(String adid);
    }

    /**
     * Receives the tracker name, which requestCampaign calls the install source.
     */
    public interface RequestCampaignCallback extends Proguard {
        void onRequestCampaign(String campaign);
    }

    /**
     * Receives the full attribution JSON string.
     */
    public interface RequestAdjustAttributionCallback extends Proguard {
        void onRequestAdjustAttribution(String jsonAllAfAttribution);
    }

    /**
     * Receives the result of the campaign substring test.
     */
    public interface RequestIsHighQualityUserFromAds extends Proguard {
        void onRequestIsHighQualityUserFromAds(boolean isHighQualityUserFromAds);
    }

    /**
     * Looks in memory first, then in storage key "install_source", and only then asks the SDK. The
     * SDK path refreshes every cached attribution field. The callback can still receive null when
     * that attribution has no tracker name.
     */
    public void requestCampaign(final RequestCampaignCallback callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(installSource)) {
            installSource = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "install_source", null);
        }

        if (!TextUtils.isEmpty(installSource)) {
            callback.onRequestCampaign(installSource);
        } else {
            com.adjust.sdk.Adjust.getAttribution(new OnAttributionReadListener() {
                @Override
                public void onAttributionRead(AdjustAttribution adjustAttribution) {
                    saveAdjustAttribution(adjustAttribution);
                    callback.onRequestCampaign(installSource);
                }
            });
        }
    }

    /**
     * Same three-step lookup as requestCampaign, using the full JSON. The SDK path returns
     * whatever saveAdjustAttribution stored, and that stays null when the SDK delivers no
     * attribution and none was stored before.
     */
    public void requestAdjustAttribution(final RequestAdjustAttributionCallback callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(adjustAttributionAll)) {
            adjustAttributionAll = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", null);
        }

        if (!TextUtils.isEmpty(adjustAttributionAll)) {
            callback.onRequestAdjustAttribution(adjustAttributionAll);
        } else {
            com.adjust.sdk.Adjust.getAttribution(new OnAttributionReadListener() {
                @Override
                public void onAttributionRead(AdjustAttribution adjustAttribution) {
                    saveAdjustAttribution(adjustAttribution);
                    callback.onRequestAdjustAttribution(adjustAttributionAll);
                }
            });
        }
    }

    /**
     * Always asks the SDK, with no cache shortcut. An empty campaign in the new attribution leaves
     * the previous campaign in place, so that older value is the one tested.
     */
    public void requestIsHighQualityUserFromAds(final RequestIsHighQualityUserFromAds callback) {
        if (callback == null) {
            return;
        }

        com.adjust.sdk.Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution adjustAttribution) {
                saveAdjustAttribution(adjustAttribution);
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + "isHighQualityUser = " + (TextUtils.isEmpty(highQualityUserFromAdsAttribution) ? "null" : highQualityUserFromAdsAttribution))
                        .build());
                // The campaign is lower-cased and checked for any of four substrings. For example,
                // "Spring_VO_Test" becomes "spring_vo_test", which contains "_vo_", so the result
                // is true. An empty campaign gives false.
                boolean isAttributionMatch = !TextUtils.isEmpty(highQualityUserFromAdsAttribution) && (
                        highQualityUserFromAdsAttribution.toLowerCase(Locale.getDefault()).contains("_vo_")
                        || highQualityUserFromAdsAttribution.toLowerCase(Locale.getDefault()).contains("_aeo_")
                        || (highQualityUserFromAdsAttribution.toLowerCase(Locale.getDefault()).contains("_2.5_"))
                        || (highQualityUserFromAdsAttribution.toLowerCase(Locale.getDefault()).contains("_3.0_"))
                );

                callback.onRequestIsHighQualityUserFromAds(isAttributionMatch);
            }
        });
    }

    /**
     * Only acts when offline mode is enabled. The SDK then follows connectivity changes, going
     * offline on disconnect and back online on reconnect.
     */
    @Override
    public void netWorkConnection(boolean isConnected) {
        if (ContextConstantUtils.isOffLineMode()) {
            if (isConnected) {
                Adjust.switchBackToOnlineMode();
            } else {
                Adjust.switchToOfflineMode();
            }
        }
    }

    @Override
    public void onPause() {
        // Forwards the activity pause to the SDK so it can track session state.
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        // Forwards the activity resume to the SDK so it can track session state.
        Adjust.onResume();
    }

    @Override
    public void onUserLogin(String uid) {
        // Stored before the null check, so a null uid clears mUid. Later events then carry empty
        // user ids.
        mUid = uid;
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "Adjust helper onUserLogin." + mUid)
                .build());
        if (uid != null) {
            // Delivers a click label cached by the attribution listener. The label is not cleared,
            // so each later login with a non-null uid delivers it again.
            if (adjustClickLabel != null) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + "Adjust helper onReceiveMarketingMessage.")
                        .build());
                if (marketingListener != null) {
                    marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, uid);
                }
            }
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "UserInfo." + userInfo.toString())
                .build());
        // The "ADJUST_FIRST_OPEN_SEND" flag in local storage limits the first-launch event to one
        // send per install, unless resending is enabled.
        boolean firstLaunchSent = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(),
                "ADJUST_FIRST_OPEN_SEND", false);
        if (!firstLaunchSent || isResendEventEnabled) {
            // The map stays empty, so the event carries only the common parameters. mRoleId is set
            // just before, so the event already includes the new role id.
            HashMap<String, String> eventData = new HashMap<>();

            mRoleId = userInfo.getGameUserId();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("firstLaunchEventToken")
                    .logs(FUNC_TAG + "UserInfo." + userInfo)
                    .build());
            adjustTrackEvent(firstLaunchEventToken, eventData);
            // The flag is written after the track call returns, so an exception thrown while
            // building or tracking leaves it unset and the event is tried again next time.
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "ADJUST_FIRST_OPEN_SEND", true);
        }
    }

    @Override
    public void onNewUser(String oldUserId) {
        // No new-user token in the config means nothing is sent. Otherwise, the event carries only
        // the common parameters.
        if (TextUtils.isEmpty(newUserEventToken)) {
            return;
        }
        HashMap<String, String> eventData = new HashMap<>();
        adjustTrackEvent(newUserEventToken, eventData);
    }

    @Override
    public void onTraceData(String eventToken, JSONObject data, int whichDataChannel) {
        // 0x10 is the Adjust data channel bit
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + String.format("[century game] adjust onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d", whichDataChannel,whichDataChannel & 0x10))
                .build());
        // -1 stops tracing on every channel
        if(whichDataChannel == -1){
            // Needed because -1 has every bit set, so the 0x10 mask test below would otherwise
            // pass.
            return;
        }
        // Only the 0x10 bit matters. For example, 0x11 passes because 0x11 & 0x10 is 0x10, while
        // 0x01 is skipped.
        if((whichDataChannel & 0x10) != 0){
            if (data == null) {
                adjustTrackEvent(eventToken);
            } else {
                // Each key is copied with getString, so values become strings. A key that throws
                // JSONException is skipped, and the remaining keys are still copied.
                Iterator it = data.keys();
                HashMap<String, String> eventData = new HashMap<>();
                while (it.hasNext()) {
                    try {
                        String key = (String) it.next();
                        String value = data.getString(key);
                        eventData.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adjustTrackEvent(eventToken, eventData);
            }
        }
    }

    /**
     * Implemented by the game and handed to the presenter through setAdjustDeepLinkDelegate. The
     * presenter reports payload, short-link and share results through these methods.
     */
    public interface AdjustDeepLinkDelegate{
        /**
         * deep link response callback
         * @param p deep link payload
         * @param error
         */
        void OnRequestPayloadCallback(String p, CGError error);

        /**
         * build shortDynamicLink callback
         * @param askUrl the built short link
         * @param error
         */
        void OnBuildShortLinkCallback(String askUrl, CGError error);

        /**
         *  share2Messenger callback
         * @param error
         */

        void OnShareToMessengerCallback(CGError error);

    }

    /**
     * Set Adjust DeepLink Callback
     */
    public void setAdjustDeepLinkDelegate(AdjustDeepLinkDelegate delegate){
        // The delegate is stored by the presenter, not by this class. When the presenter is null,
        // the delegate is dropped and only a log line is written.
        if (mPresenter != null) {
            mPresenter.setAdjustDeepLinkDelegate(delegate);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "setAdjustDeepLinkDelegate Presenter is null.")
                    .build());
        }

    }
    /**
     * Build ShortDynamicLink Service
     * and trigger AdjustDeepLinkDelegate#OnBuildShortLinkCallback
     *
     */
    public void buildShortDynamicLink(ShortDynamicLinkBean bean){
        // The result comes back through the delegate's OnBuildShortLinkCallback, not as a return
        // value.
        if (mPresenter != null) {
            mPresenter.buildShortDynamicLink(bean);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "buildShortDynamicLink Presenter is null.")
                    .build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the presenter, which decides which request codes it
        // handles.
        if (mPresenter != null) {
            mPresenter.onActivityResult(requestCode, resultCode,data);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "onActivityResult Presenter is null.")
                    .build());
        }
    }

    public void requestPayload(){
        if (mPresenter != null) {
            // The payload is reported through the delegate's OnRequestPayloadCallback.
            mPresenter.requestPayload();
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "requestPayload Presenter is null.")
                    .build());
        }
    }

    public void shareToMessenger(ShortDynamicLinkBean bean){
        if (mPresenter != null) {
            // The outcome is reported through the delegate's OnShareToMessengerCallback.
            mPresenter.shareToMessenger(bean);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "shareToMessenger Presenter is null.")
                    .build());
        }
    }

    /**
     * Passes a deep link opened by the app to Adjust.
     *
     * @param uri the opened deep link
     */
    public void appWillOpenUrl(Uri uri) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "appWillOpenUrl deeplink is " + uri)
                .build());
        // The opened link is wrapped and handed to the SDK with the active context. This is
        // separate from the deferred deep-link listener set in initialize.
        AdjustDeeplink adjustDeeplink = new AdjustDeeplink(uri);
        Adjust.processDeeplink(adjustDeeplink, ContextConstantUtils.getActiveContext());
    }
}
