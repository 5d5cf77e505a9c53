/*
 * Collects analytics (BI) events from the SDK's lifecycle callbacks, game calls and payment
 * results, turns them into JSON messages and passes them to a BiEventQueue for upload, with a few
 * reports sent straight over HTTP instead. initialize reads the module settings and picks the
 * upload endpoint from an explicit URL or from a domain list. A connectivity checker can later
 * replace that endpoint, and each change re-runs initSendManager to create or reconfigure the
 * single shared queue. A queued message is an event tag name followed directly by the event JSON.
 * Messages built before the queue exists wait in a static pending queue that initSendManager
 * drains, though several builders drop their event instead when no queue exists. Session state is
 * a static started flag plus the session id held by CGSDKBiSession: startGameServer opens a
 * session, onUserLogout closes it, and onStart/onStop emit start and end events while it is open.
 */
package com.caltanix.sdk.bi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.data.CGBiDataMsg;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.BiCustomEvent;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionEndEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionStartEvent;
import com.caltanix.sdk.bi.events.BiPaymentFailCustomEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.biproxy.BIDataInfo;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton module; every public entry point reaches the upload queue through the static
 * sendBiManager, so calls made before initialize either wait in uninstallQueue or are dropped,
 * depending on the method.
 */
public class CGBi extends BaseModule implements Proguard {
    public static final String FUNCTION_TAG_QA = "[BI_FUN_TAG]";
    protected static final String LOG_TAG = "CGBi " + FUNCTION_TAG_QA;

    /**
     * Formats the fixed version string and the number 0 with a dot between them, so the value
     * logged at initialize is "8.2.0.1.0".
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s",
            "8.2.0.1",
            0);

    /**
     * Worked value: 24 * 60 * 60 * 1000 = 86,400,000 milliseconds in one day; the product fits in
     * int range before widening to long.
     */
    private static final long ONE_DAY_MINSECONDS = 24 * 60 * 60 * 1000;
    /**
     * Passed to the domain checker's setIntervalTime when the BI domain list is registered in
     * initialize.
     */
    private static final long DOMAIN_CONNECTIVITY_INTERVAL = 300000;


    private String CORE_DEFAULT_TIME_STEMP = "2419200000";

    /**
     * Host and path for sdkReportDot, read with optString in initialize; the two are concatenated
     * without any separator to form the request URL.
     */
    private static String dotReportHost;
    private static String dotReportPath;

    /**
     * Default 14, overwritten by either offline_timeout or offline_custom_timeout from the module
     * settings.
     */
    private int offlineTimeOut = 14;
    /**
     * Default 28, overwritten by offline_kpi_timeout when that setting is present.
     */
    private int offlineKpiTimeOut = 28;

    private static String appKey;
    private static String appTag;
    private static String dataVersion;

    /**
     * Upload URL for queued events and for sdkInnerEventReport; static because the domain-check
     * callback rewrites it on a background result and the static getters expose it.
     */
    private static String endpoint;
    private String installSource;
    private String googlePlayAdId;

    /**
     * Created once by the first initSendManager call and reconfigured afterwards; while it is
     * null, queued-send paths either buffer in uninstallQueue or drop the event.
     */
    private static BiEventQueue sendBiManager;

    /**
     * True between startGameServer and onUserLogout; gates onStart/onStop session events and stops
     * startGameServer from opening a second session.
     */
    private static boolean isSessionStarted = false;

    private static final int OFFLINE_PACKAGE_COUNT = 20;
    private static final String URL_PATH = "log";
    /**
     * Set from the "debug" module setting; false until initialize reads it.
     */
    protected static boolean isTraceBiToRum = false;
    /**
     * User id recorded by onUserLogin and reset to an empty string by onUserLogout.
     */
    protected static String mUid = "";

    /**
     * Thread-safe holding area for messages produced while sendBiManager is still null;
     * sendUninstallEvent moves them into the real queue in arrival order.
     */
    private static LinkedBlockingQueue<String> uninstallQueue = new LinkedBlockingQueue();

    /**
     * Returns the eagerly created singleton; the static field below is set during class
     * initialization, so this never returns null.
     */
    public static CGBi getInstance() {
        return instance;
    }

    private static final CGBi instance = new CGBi();

    /**
     * Stored as given; getInstallSource returns it unless a media channel name overrides it.
     */
    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }


    /**
     * Reads the required keys bi_app_tag, bi_app_key and data_version first, so a missing one
     * throws before any endpoint is chosen and the module stays uninitialized. The exception is
     * caught and logged, not rethrown.
     */
    @Override
    public void initialize(JSONObject moduleSettings) throws Exception {

        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                    .build());

            //base setting
            appTag = moduleSettings.getString("bi_app_tag");
            // Persists the tag value under the storage key bi_app_key so it can be read from local
            // storage later.
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "bi_app_key", appTag);
            appKey = moduleSettings.getString("bi_app_key");
            dataVersion = moduleSettings.getString("data_version");

            // An explicit agent URL becomes the endpoint and creates the queue at once; a domain
            // list further down is then only used for the connectivity checker, which may still
            // replace this endpoint.
            if (moduleSettings.has("log_agent_url")) {
                endpoint = moduleSettings.getString("log_agent_url");
                initSendManager();
            }

            // offline_timeout and offline_custom_timeout both write offlineTimeOut; when both are
            // present, the later offline_custom_timeout value wins.
            if (moduleSettings.has("offline_timeout")) {
                offlineTimeOut = moduleSettings.getInt("offline_timeout");
            }

            // getBoolean throws on a non-boolean value, which aborts the rest of initialize
            // through the outer catch.
            if (moduleSettings.has("debug")) {
                isTraceBiToRum = moduleSettings.getBoolean("debug");
            }

            if (moduleSettings.has("offline_custom_timeout")) {
                offlineTimeOut = moduleSettings.getInt("offline_custom_timeout");
            }

            // Only the KPI timeout has a separate key; the custom and general timeouts share one
            // field.
            if (moduleSettings.has("offline_kpi_timeout")) {
                offlineKpiTimeOut = moduleSettings.getInt("offline_kpi_timeout");
            }
            //dot report
            dotReportHost = moduleSettings.optString("dot_report_url");
            // optString yields an empty string for an absent key, so sdkReportDot builds a URL
            // from whatever parts were configured.
            dotReportPath = moduleSettings.optString("dot_report_path");

            //initialize google play ad id
            initializeGooglePlayAdId();

            // Stays null when the key is absent; an absent or empty list takes the else branch,
            // which sets up the queue with the current endpoint.
            JSONArray domainArray = null;

            if (moduleSettings.has("mobile_domain_list")) {
                domainArray = moduleSettings.getJSONArray("mobile_domain_list");
            }
            // An empty JSON array is treated the same as no list.
            if (domainArray != null && domainArray.length() > 0) {

                List<String> domainList = new ArrayList<>();
                for (int i = 0; i < domainArray.length(); i++) {
                    domainList.add(domainArray.getString(i));
                }

                // Guards against a list whose length is positive but which added nothing; with the
                // loop above, a non-empty array always yields a non-empty list.
                if (domainList.size() > 0) {
                    // Without an explicit log_agent_url, the first listed domain plus the "log"
                    // path serves as the endpoint until the checker reports a reachable domain.
                    if (TextUtils.isEmpty(endpoint)) {
                        endpoint = StringUtils.supplementingSlash(domainList.get(0)) + URL_PATH;

                        initSendManager();
                    }

                    // Registered callback that may run repeatedly; on success it swaps the static
                    // endpoint to the reachable domain, and on error it keeps the current one.
                    CGDomainConnectivityInfo info = new CGDomainConnectivityInfo(domainList, CGNormalReportLog.BI_MODULE, new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError error, String availableDomain, String module) {
                            // An error is only logged; the existing endpoint stays in use and the
                            // queue is still reconfigured below.
                            if (error != null) {
                                String message = error.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "BI DomainConnectivityCheck error:" + message);
                            } else if (!TextUtils.isEmpty(availableDomain)) {
                                CGBi.endpoint = StringUtils.supplementingSlash(availableDomain) + URL_PATH;
                            }

                            // Re-runs initSendManager so the existing queue gets a config with the
                            // new endpoint via setConfig, and any messages buffered meanwhile are
                            // drained.
                            if (!TextUtils.isEmpty(CGBi.endpoint)) {
                                initSendManager();
                            }
                        }
                    });

                    // Sets the re-check interval before registration, so the checker sees it from
                    // the first run.
                    info.setIntervalTime(DOMAIN_CONNECTIVITY_INTERVAL);

                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(info);
                }
            } else {
                // Reached when there is no domain list; if log_agent_url already called
                // initSendManager, this second call takes the setConfig path, and if there was no
                // URL the queue is built with a null endpoint.
                initSendManager();
            }
        } catch (Exception e) {

            // Any failure leaves moduleInitialized as it was, so traceEvent(String, JSONObject)
            // keeps refusing events unless an earlier initSendManager call had already set it.
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("BI Module initialize failed")
                    .build());
        }
    }

    /**
     * Called whenever the endpoint is set or changed. It publishes the current credentials and
     * endpoint, creates the queue on first use or replaces its config, marks the module
     * initialized and flushes the pending messages.
     */
    private void initSendManager() {
        // Publishes a fresh snapshot of tag, key, data version and endpoint so other modules read
        // the same values the queue uses.
        BIDataInfo biDataInfo = new BIDataInfo(appTag, appKey, dataVersion, endpoint);
        RuntimeConstantsUtils.setBiDataInfo(biDataInfo);


        CGBiConfig.Builder builder = new CGBiConfig.Builder();
        builder.addAppId(appTag)
                .addAppKey(appKey)
                .addEndPoint(endpoint);
        // The queue object is created only once with the active context; later calls keep its
        // queued messages and only change where and how they are sent.
        if (sendBiManager == null) {
            sendBiManager = new BiEventQueue(ContextConstantUtils.getActiveContext(), builder.build());
        } else {
            sendBiManager.setConfig(builder.build());
        }
        // Set only here, so traceEvent(String, JSONObject) accepts events only after some
        // initSendManager call has run.
        moduleInitialized = true;
        // Must follow queue creation, because sendUninstallEvent does nothing while sendBiManager
        // is null.
        sendUninstallEvent();
    }

    /**
     * Moves every buffered message into the real queue in FIFO order, then starts a send only if
     * the network is up; otherwise the messages stay queued until netWorkConnection triggers a
     * flush.
     */
    private void sendUninstallEvent() {
        if (sendBiManager != null && !uninstallQueue.isEmpty()) {
            while (true) {
                // poll returns null once the queue is empty, which ends the loop even if other
                // threads add messages while it runs.
                String message = uninstallQueue.poll();
                if (message == null) {
                    break;
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("sendBiManager sendJsonObject = " + message)
                            .build());
                    sendBiManager.addQueue(message);
                }

            }
            if (SystemUtil.isNetworkConnected()) {
                sendBiManager.sendQueueFirst();
            }
        }
    }

    /**
     * Returns the install source unless the media channel flag is set and the stored channel name
     * is non-empty; for example, a stored name "abc" is returned in place of any install source.
     */
    public String getInstallSource() {

        // a configured media channel name takes precedence over the install source
        if (ContextConstantUtils.IS_MEDIA_CN) {
            Object media_channel_name = ContextConstantUtils.getNormalKV("media_channel_name");
            if (media_channel_name != null && !TextUtils.isEmpty(String.valueOf(media_channel_name))) {
                return String.valueOf(media_channel_name);
            }
        }

        return installSource;
    }

    /**
     * Tags the message with the event's EventTag name, for example Custom followed by the event's
     * string form with no separator. Unlike managerAddQueue, an event traced before the queue
     * exists is dropped rather than buffered.
     */
    public void traceEvent(BiBaseEvent event) {
        if (sendBiManager != null) {
            sendBiManager.addQueue(String.format(Locale.getDefault(), "%s%s", event.getEventTag().name(), event.toString()));
            if (SystemUtil.isNetworkConnected()) {
                sendBiManager.sendQueueFirst();
            }
        }
    }

    /**
     * Routes a named game event to a KPI or custom event. Before initialization the call is
     * refused: non-production builds show a toast on the current activity's UI thread, production
     * builds only log. params must be non-null because it is converted below.
     */
    public void traceEvent(final String event, JSONObject params) {
        if (!moduleInitialized) {
            if (!RuntimeConstantsUtils.isProduction()) {

                final Activity activity = ContextConstantUtils.getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "[CaltaNix error] bi module has not initialed", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .module(CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("[CaltaNix error] bi module has not initialed")
                        .build());
            }
            return;
        }
        // Converts the org.json params to a Gson object by round-tripping through its string form,
        // since the event classes take Gson JsonObjects.
        JsonObject properties = new JsonParser().parse(params.toString()).getAsJsonObject();

        // The new_user, session_start and session_end names build KPI events that take no
        // properties, so any params passed with them are not used.
        switch (event) {
            case "new_user":
                BiKpiNewUserEvent newUserEvent = new BiKpiNewUserEvent();
                newUserEvent.trace();
                break;
            case "session_start":
                BiKpiSessionStartEvent sessionStartEvent = new BiKpiSessionStartEvent();
                sessionStartEvent.trace();
                break;
            case "session_end":
                BiKpiSessionEndEvent sessionEndEvent = new BiKpiSessionEndEvent();
                sessionEndEvent.trace();
                break;
            // payment is kept as a custom event carrying its properties but tagged Core instead of
            // Custom.
            case "payment":
                BiCustomEvent paymentEvent = new BiCustomEvent(event, EventTag.Core, properties);
                paymentEvent.trace();
                break;
            // Any other name, including an empty string, becomes a Custom-tagged event with the
            // given properties.
            default:
                BiCustomEvent customEvent = new BiCustomEvent(event, EventTag.Custom, properties);
                customEvent.trace();
                break;
        }

    }

    /**
     * Static setter shared by startGameServer, onUserLogout and external callers; the log line
     * records the call but not the new value.
     */
    public static void setIsSessionStarted(boolean isSessionStarted) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setIsSessionStarted:")
                .build());

        CGBi.isSessionStarted = isSessionStarted;
    }

    /**
     * Logs the current flag on every read, so frequent lifecycle checks each produce a debug log
     * line.
     */
    public static boolean isIsSessionStarted() {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("isIsSessionStarted:" + isSessionStarted)
                .build());
        return isSessionStarted;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    public static String getBiServerUrl() {
        return endpoint;
    }

    /**
     * A new user always gets a fresh session id before the new-user KPI event is traced, so that
     * event belongs to the new session.
     */
    @Override
    public void onNewUser(String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onNewUser cgbi session started")
                .build());

        CGSDKBiSession.createSessionId("");

        BiKpiNewUserEvent newUserEvent = new BiKpiNewUserEvent();
        newUserEvent.trace();
    }

    /**
     * On login, records the uid, starts a fresh session, reports any pending short-link login and
     * a collection event carrying the privacy-manager id.
     */
    @Override
    public void onUserLogin(String uid) {
        mUid = uid;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onUserLogin cgbi session started")
                .build());
        // Replaces the session id at each login, so events after login are not attributed to the
        // previous user's session.
        CGSDKBiSession.createSessionId("");

        // Sender id and token are stored elsewhere when the app is opened from a short link; both
        // must be present for the short-link login event to be sent.
        String senderId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_SENDER_ID", null);
        String token = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_TOKEN", null);
        if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(token)) {
            HashMap<String, Object> attr = new HashMap<>();
            attr.put("sender_id", senderId);
            attr.put("token", token);
            attr.put("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
            // new_user is sent as "1" or "0"; the flag is then cleared so a later short-link
            // report for this user reads "0".
            attr.put("new_user", ContextConstantUtils.getCurrentUser().isIsNewUser() ? "1" : "0");
            ContextConstantUtils.getCurrentUser().setIsNewUser(false);
            CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.login_from_shortlink, attr);

            // Wiping both keys after reporting makes each stored short-link pair produce exactly
            // one login event.
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_SENDER_ID");
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_TOKEN");
        }

        // An empty id skips the sdk_collection report entirely; it is only logged, not retried.
        String faid = CGSPrivacyDataManager.getInstance().getFAID();
        if (TextUtils.isEmpty(faid)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport fail,because faid is null ")
                    .build());

        } else {
            HashMap<String, Object> attr = new HashMap<>();
            attr.put("faid", faid);
            sdkSingleEventReport(BiSingleEventName.sdk_collection, attr);
        }
    }


    /**
     * Opens a BI session once. It returns early while the started flag is set, ensures a session
     * id exists, then marks the session started, traces session start and reports the launch
     * referrer.
     */
    public static void startGameServer() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startGameServer");
        if (isIsSessionStarted()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("startGameServer return")
                    .build());
            return;
        }
        // Reuses an id created earlier, for example by onUserLogin, and creates one only if none
        // exists.
        if (TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            CGSDKBiSession.createSessionId("");
        }

        // Re-checked because createSessionId may still leave the id empty; in that case the flag
        // stays false and no start event is sent.
        if (!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("startGameServer sessionid!=null")
                    .build());
            setIsSessionStarted(true);
            BiKpiSessionStartEvent event = new BiKpiSessionStartEvent();
            event.trace();
            getInstance().reportReferrer();
        }
    }

    /**
     * Dispatches by channel bits. For example, 4 or 68 both have bit value 4 set and go to
     * traceEvent, -1 also goes there, and exactly 64 goes to self-attribution. 68 does not match
     * the equality test, so it gets no self-attribution report.
     */
    @Override
    public void onTraceData(String eventName, JSONObject eventArgs, int whichDataChannel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "[century game] CGBi onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.THINKINGGAME:%d", whichDataChannel, (whichDataChannel & 4)))
                .build());

        // bit 4 is the ThinkingGame channel, as logged above
        if ((whichDataChannel == -1) || (whichDataChannel & 4) != 0) {
            // A null argument is replaced with an empty object because traceEvent converts params
            // by calling toString on it.
            JSONObject paramsTmp = null == eventArgs ? new JSONObject() : eventArgs;
            traceEvent(eventName, paramsTmp);
        }
        // Self-attribution accepts a null eventArgs; sdkSelfAttributionEventReport checks for it.
        if (whichDataChannel == 64) {
            sdkSelfAttributionEventReport(eventName, BiSingleEventName.self_attribution_event, eventArgs);
        }
    }

    /**
     * Clears the uid, closes an open session with an end event, resets the flag, then clears the
     * session id.
     */
    @Override
    public void onUserLogout() {
        mUid = "";
        // The end event is traced while the session id is still set; clearSessionId runs after it.
        if (isIsSessionStarted()) {
            BiKpiSessionEndEvent event = new BiKpiSessionEndEvent();
            event.trace();
            setIsSessionStarted(false);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Session ended")
                .build());
        CGSDKBiSession.clearSessionId();

    }

    /**
     * A null failureInfo means success and builds a payment KPI event from the order; a non-null
     * one sends a payment-failure custom event instead.
     */
    @Override
    public void onPayment(String eventName, String cgTransactionId, String iapTransactionId, JSONObject orderDictionary, JSONObject failureInfo) {
        if (failureInfo == null) {


            try {

                JsonObject properties = new JsonObject();
                // real_amount, real_currency, title and product_type are required: getString
                // throws if any is missing, and the catch below then skips the event entirely.
                properties.addProperty("amount", orderDictionary.getString("real_amount"));
                properties.addProperty("currency", orderDictionary.getString("real_currency"));
                properties.addProperty("iap_product_id", eventName);
                properties.addProperty("iap_product_name", orderDictionary.getString("title"));
                properties.addProperty("iap_product_type", orderDictionary.getString("product_type"));
                properties.addProperty("transaction_id", cgTransactionId);

                // Optional order fields are added only when present, so the event omits these keys
                // rather than sending empty values.
                if (orderDictionary.has("transaction_id")) {
                    properties.addProperty("cg_transaction_id", orderDictionary.getString("transaction_id"));
                }

                if (orderDictionary.has("type")) {
                    properties.addProperty("payment_processor", orderDictionary.getString("type"));
                }

                // These fields always appear; missing order values become an empty string, and
                // is_test becomes 0.
                properties.addProperty("d_currency_received_type", orderDictionary.has("virtual_currency") ? orderDictionary.getString("virtual_currency") : "");
                properties.addProperty("m_currency_received", "");
                properties.addProperty("c_items_received", "");
                properties.addProperty("order_id", orderDictionary.has("orderId") ? orderDictionary.getString("orderId") : "");
                // getInt throws if is_test is present but not numeric, which also drops the whole
                // event.
                properties.addProperty("is_test", orderDictionary.has("is_test") ? orderDictionary.getInt("is_test") : 0);

                BiKpiPaymentEvent event = new BiKpiPaymentEvent(properties);
                event.trace();

            } catch (JSONException e) {
                // The failure is logged and the payment event is not traced.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .module(CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Failed to trace payment event")
                        .build());
                e.printStackTrace();
            }
        } else {
            // type stays null when failureInfo lacks a "type" key; the failure event is still
            // traced with a null type.
            String type = null;
            if (failureInfo != null) {
                try {
                    type = failureInfo.getString("type");
                    failureInfo.getString("error_original");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Most failure-event fields are passed as empty strings; only the product id, the
            // transaction id, the failure type and the raw failure JSON are filled in.
            BiPaymentFailCustomEvent paymentFailedEvent = new BiPaymentFailCustomEvent("", "", eventName, "",
                    "", cgTransactionId, type, "", "", "", failureInfo.toString());
            paymentFailedEvent.trace();
        }
    }

    /**
     * A foreground return emits a session-start KPI event, but only while a session id exists and
     * startGameServer has marked the session started.
     */
    @Override
    public void onStart() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CaltaNix Bi onStart");

        if (CGSDKBiSession.getSessionId() != null && isIsSessionStarted()) {

            BiKpiSessionStartEvent event = new BiKpiSessionStartEvent();
            event.trace();
        }
    }

    /**
     * Pairs with onStart: going to the background emits a session-end event under the same two
     * conditions, without clearing the flag or the id.
     */
    @Override
    public void onStop() {
        if (CGSDKBiSession.getSessionId() != null && isIsSessionStarted()) {
            BiKpiSessionEndEvent event = new BiKpiSessionEndEvent();
            event.trace();
        }

    }

    /**
     * Requires only a session id, not the started flag, so an existing id gets an end event on
     * destroy even when no session was started.
     */
    @Override
    public void onDestroy() {
        if (CGSDKBiSession.getSessionId() != null) {
            BiKpiSessionEndEvent event = new BiKpiSessionEndEvent();
            event.trace();
        }

    }

    /**
     * Fetches the advertising id once per process unless it is already known or the China flag is
     * set. The Play services call is made by reflection on a new thread because that call must not
     * run on the main thread.
     */
    private void initializeGooglePlayAdId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGBi initializeGooglePlayAdId")
                .build());

        // Outside this condition nothing runs, so in the China configuration the id comes only
        // from local storage in getGooglePlayAdId.
        if (googlePlayAdId == null && !ContextConstantUtils.IS_CHINA) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reflection throws if Play services is not available, which lands in the
                        // catch and leaves the field null.
                        Object adInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[]{Context.class}, ContextConstantUtils.getActiveContext());
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfo, "getId", null);
                        if (googlePlayAdId != null) {
                            // Saved so getGooglePlayAdId can return the last known id on later
                            // launches, before the background lookup finishes.
                            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                    .module(CGNormalReportLog.BI_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("Scaffold-gaid: " + googlePlayAdId)
                                    .build());
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .module(CGNormalReportLog.BI_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("BI googlePlayAdId: " + googlePlayAdId)
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .module(CGNormalReportLog.BI_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("Failed to retrieve Google Play advertising ID")
                                .build());
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Returns the in-memory id if known. Otherwise it starts a background lookup and returns the
     * id stored by an earlier run, which may be null.
     */
    public String getGooglePlayAdId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGBi getGooglePlayAdId")
                .build());

        // The lookup is asynchronous, so on this call the check below normally still sees null and
        // falls through to storage.
        if (googlePlayAdId == null) {
            initializeGooglePlayAdId();
        }

        if (googlePlayAdId != null) {
            return googlePlayAdId;
        }
        String adId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_GOOGLE_PLAY_AD_ID, null);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("get google play ad id from local = " + adId)
                .build());

        return adId;
    }

    /**
     * BI events are accepted without a logged-in user.
     */
    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Flushes the queue on every connectivity change, including a disconnect; the queue's send
     * handles the offline case.
     */
    @Override
    public void netWorkConnection(boolean connected) {
        super.netWorkConnection(connected);
        if (sendBiManager != null) {
            sendBiManager.sendQueueFirst();
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Storage key shared by the background lookup, which writes it, and getGooglePlayAdId, which
     * reads it.
     */
    public static final String KEY_GOOGLE_PLAY_AD_ID = "CG_BI_GOOGLE_PLAY_AD_ID";


    /**
     * Sends one event straight to the endpoint over HTTP, bypassing the queue, so it is not stored
     * offline or retried on failure. Invalid params JSON or a non-object value throws inside the
     * try and the event is silently not sent.
     */
    public void sdkInnerEventReport(String eventName, BiSingleEventName event, String eventParams) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs(String.format(Locale.getDefault(), " eventName:%s", event.name()))
                .build());
        try {

            // Starts empty when no params are given, so the event still carries the base
            // attributes.
            JsonObject object = new JsonObject();
            if (!TextUtils.isEmpty(eventParams)) {
                object = JsonParser.parseString(eventParams).getAsJsonObject();
            }
            BiBaseEvent customEvent = new BiCustomEvent(eventName, object);
            JsonObject result = customEvent.getAttributes();
            result.addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            result.addProperty("app_id", appTag);
            // The event time is the app live time, or the wall clock when that is zero or
            // negative; the same value goes into ts and into the signed timestamp query parameter.
            long time = SystemUtil.getAppLiveTime();
            if (time <= 0) {
                time = System.currentTimeMillis();
            }
            result.addProperty("ts", time);
            result.addProperty("event", eventName);
            // Missing session and user ids are sent as the string "unknown" instead of being
            // omitted.
            String sessionId = CGSDKBiSession.getSessionId();
            result.addProperty("session_id", TextUtils.isEmpty(sessionId) ? "unknown" : sessionId);
            // The user id comes from the most recent id saved in local storage, not from the
            // in-memory current user.
            String userId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            result.addProperty("user_id", TextUtils.isEmpty(userId) ? "unknown" : userId);
            JsonObject properties = customEvent.getProperties();
            properties.addProperty("game_lang", LanguageResourceUtils.getGameLanguageCode());
            result.add("properties", properties);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkInnerEventReport = " + result.toString())
                    .build());
            String tag = event.mtag;
            // The signature covers the event's tag, the timestamp string and the event's key
            // field; the server can only match it against the same timestamp sent in the URL.
            String signature = EncryptionUtils.makeSignature(tag, String.valueOf(time), event.mkey);
            // Example: with time 12345, tag T and signature S the URL is the endpoint plus
            // "?tag=T&timestamp=12345&num=1&signature=S"; num=1 because exactly one event is in
            // the body.
            String requestUrl = endpoint + "?tag=" + tag + "&timestamp=" + time + "&num=1&signature=" + signature;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE).module(CGNormalReportLog.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("sdkInnerEventReport sdk_collection events params, request url = " + requestUrl + " message = : " + result.toString()).build());

            // The JSON envelope is posted as the request body through the shared Volley request
            // queue.
            NetworkUtils.add(new CGStringRequest(requestUrl, result.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                    .module(CGNormalReportLog.BI_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("sdkInnerEventReport sdk_collection  events flushed success, request: " + response)
                                    .build());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request asks the connectivity checker to re-test the BI
                            // domains, which can move the endpoint through the callback registered
                            // in initialize.
                            CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.BI_MODULE);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                    .module(CGNormalReportLog.BI_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("sdkInnerEventReport sdk_collection events flushed, error: " + error.toString())
                                    .build());
                        }
                    }
            ));
        } catch (Exception e) {
            // Any build or parse failure is only printed; the caller gets no indication that
            // nothing was sent.
            e.printStackTrace();
        }
    }

    /**
     * Wraps the object as a Custom-tagged message; a null object is ignored.
     */
    public void sendJsonObject(JsonObject object) {
        if (object != null) {
            // Example: an object {"a":1} becomes the message Custom{"a":1}.
            String msg = String.format(Locale.getDefault(), "%s%s", EventTag.Custom.name(), object);
            managerAddQueue(msg);
        }
    }

    /**
     * Adds to the real queue when it exists and starts a send if online; otherwise buffers in
     * uninstallQueue until initSendManager drains it.
     */
    private void managerAddQueue(String msg) {
        if (sendBiManager != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sendBiManager sendJsonObject = " + msg)
                    .build());

            sendBiManager.addQueue(msg);
            if (SystemUtil.isNetworkConnected()) {
                sendBiManager.sendQueueFirst();
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("uninstallQueue sendJsonObject = " + msg)
                    .build());
            // LinkedBlockingQueue here is unbounded, so buffered messages accumulate until the
            // module is initialized.
            uninstallQueue.add(msg);
        }
    }

    /**
     * Tags the message with the enum name and also writes that name into the object's "event"
     * field, replacing any existing value; the passed object is changed in place.
     */
    public void sendJsonObject(BiSingleEventName biSingleEventName, JsonObject object) {
        if (object != null) {
            try {
                object.addProperty("event", biSingleEventName.name());
                // Example: cmp_user_commit with {"event":"cmp_user_commit"} becomes
                // cmp_user_commit{"event":"cmp_user_commit"}.
                String msg = String.format(Locale.getDefault(), "%s%s", biSingleEventName.name(), object);
                if (sendBiManager != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("sendBiManager sendJsonObject = " + msg)
                            .build());

                    sendBiManager.addQueue(msg);
                    if (SystemUtil.isNetworkConnected()) {
                        sendBiManager.sendQueueFirst();
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("uninstallQueue sendJsonObject = " + msg)
                            .build());
                    uninstallQueue.add(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nests the event's properties under "properties" in its attributes object and queues it with
     * the given tag; a null event is ignored.
     */
    public void sendBiCustomEvent(BiSingleEventName biSingleEventName, BiCustomEvent biCustomEvent) {
        if (biCustomEvent != null) {
            JsonObject jsonObject = biCustomEvent.getAttributes();
            jsonObject.add("properties", biCustomEvent.getProperties());
            sendJson(biSingleEventName, jsonObject);
        }
    }

    /**
     * Same buffering as sendJsonObject with a tag, but it leaves the object's "event" field as the
     * caller set it.
     */
    public void sendJson(BiSingleEventName biSingleEventName, JsonObject object) {
        if (object != null) {
            try {
                String msg = String.format(Locale.getDefault(), "%s%s", biSingleEventName.name(), object);
                if (sendBiManager != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("sendBiManager sendJsonObject = " + msg)
                            .build());

                    sendBiManager.addQueue(msg);
                    if (SystemUtil.isNetworkConnected()) {
                        sendBiManager.sendQueueFirst();
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("uninstallQueue sendJsonObject = " + msg)
                            .build());

                    uninstallQueue.add(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an attribution envelope for the named event, adds the attributes plus the distinct id
     * as properties, and queues it. When no queue exists the event is dropped, not buffered.
     */
    public void sdkSingleEventReport(BiSingleEventName event, HashMap<String, Object> attributes) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), " eventName:%s", event.name()))
                .build());
        try {
            // Falls back to wall-clock time when the app live time is zero or negative.
            long time = SystemUtil.getAppLiveTime();
            if (time <= 0) {
                time = System.currentTimeMillis();
            }
            JSONObject config = CGBiDataMsg.getBiAttributionData(event.name(), time);
            Activity activity = ContextConstantUtils.getCurrentActivity();
            // A null map yields an empty properties object, so sdk_distinct_id is still sent.
            JSONObject properties = attributes == null ? new JSONObject() : new JSONObject(attributes);
            properties.put("sdk_distinct_id", DeviceUtils.getDistinctId(activity));
            config.put("properties", properties);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport = " + config.toString())
                    .build());

            // Unlike sendJson, there is no uninstallQueue fallback here.
            if (sendBiManager != null) {
                String msg = String.format(Locale.getDefault(), "%s%s", event.name(), config.toString());
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(msg)
                        .build());
                sendBiManager.addQueue(msg);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.sendQueueFirst();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports the current activity's referrer as a launched_gpstore event; it returns without
     * sending when there is no current activity or no referrer.
     */
    public void reportReferrer() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return;
        }

        // Activity.getReferrer returns null when the launch carried no referrer information.
        Uri referrerUri = activity.getReferrer();
        if (referrerUri == null) {
            return;
        }

        String referrer = referrerUri.toString();

        // Same timestamp fallback as the other builders: wall-clock time when the app live time is
        // not positive.
        long time = SystemUtil.getAppLiveTime();
        if(time <= 0){
            time = System.currentTimeMillis();
        }

        JsonObject config = new JsonObject();
        String dataVersion = getDataVersion();
        config.addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
        config.addProperty("session_id", CGSDKBiSession.getSessionId());
        config.addProperty("app_id", getAppTag());
        config.addProperty("ts", time);
        config.addProperty("event", "launched_gpstore");

        // The user id goes in unchanged, so it may be null, unlike the "unknown" placeholder used
        // in sdkInnerEventReport.
        String fpid = ContextConstantUtils.getUserId();
        config.addProperty("user_id", fpid);

        JsonObject properties = new JsonObject();
        properties.addProperty("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        properties.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());
        properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
        properties.addProperty("data_from", "android_phone");
        properties.addProperty("gaid", StringUtils.convertNullToEmpty(CGSPrivacyDataManager.getInstance().getGoogleAdId()));
        String version = DeviceUtils.getGameVersionName(activity) + "." + DeviceUtils.getGameVersionCode(activity);
        properties.addProperty("app_version", version);
        properties.addProperty("os", DeviceUtils.getOsName());
        properties.addProperty("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
        properties.addProperty("lang", DeviceUtils.getLanguage(Locale.getDefault()));
        // install_ts has three sources: the stored creation time if it belongs to this user, else
        // the first install time, else now. Without any stored record it uses the first launch
        // time.
        long firstInstallTime = SystemUtil.getFirstInstallTime(activity);
        // The stored value is a JSON object holding fpid and created_ts; an empty string means
        // nothing was stored.
        String createdTS = LocalStorageUtils.retrieve(activity, "created_ts", "");
        if (!TextUtils.isEmpty(createdTS)) {
            JsonObject createdTsObject = JsonParser.parseString(createdTS).getAsJsonObject();
            // Example: stored fpid "u1" with created_ts 500 and current id "u1" gives install_ts
            // "500"; for any other id it falls back to the first install time.
            if (fpid != null && fpid.equals(createdTsObject.get("fpid").getAsString())) {
                properties.addProperty("install_ts", String.valueOf(createdTsObject.get("created_ts").getAsLong()));
            } else {
                // A first install time of zero or below is replaced by the current time.
                properties.addProperty("install_ts", firstInstallTime <= 0 ? String.valueOf(System.currentTimeMillis()) : String.valueOf(firstInstallTime));
            }
        } else {
            // In this branch install_ts is added as a number, while the other two branches add it
            // as a string.
            long firstLaunchTs = LocalStorageUtils.getFirstLaunchTs(activity);
            properties.addProperty("install_ts", firstLaunchTs);
        }
        properties.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(activity));
        properties.addProperty("log", referrer);
        config.add("properties", properties);
        // Goes through sendJsonObject, so the message is Custom-tagged and is buffered if the
        // queue does not exist yet.
        sendJsonObject(config);
    }


    /**
     * Reports a self-attribution event. Names rejected by CGBiDataMsg are logged as errors and not
     * sent, and params are filtered to the accepted keys.
     */
    private void sdkSelfAttributionEventReport(String eventName, BiSingleEventName biSingleEventName, JSONObject params) {
        // The check runs before any building, so a rejected name costs only the error log.
        if (!CGBiDataMsg.isAvailableSelfAttributionEventName(eventName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format(Locale.getDefault(), "[error] eventName:%s sdkSelfAttributionEventReport fail", eventName))
                    .build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "sdkSelfAttributionEventReport eventName:%s", eventName))
                .build());

        try {

            long time = SystemUtil.getAppLiveTime();
            if (time <= 0) {
                time = System.currentTimeMillis();
            }
            // The envelope carries the caller's event name, while the message tag below is the
            // biSingleEventName enum name.
            JSONObject config = CGBiDataMsg.getBiAttributionData(eventName, time);
            JSONObject properties = new JSONObject();
            Activity activity = ContextConstantUtils.getCurrentActivity();
            properties.put("sdk_distinct_id", DeviceUtils.getDistinctId(activity));
            // A null params object leaves out the "param" key entirely.
            if (params != null) {
                JSONObject availableParams = CGBiDataMsg.getAvailableParams(params);
                // Compares key counts to detect dropped params; for example 5 given and 3 accepted
                // logs a warning that lists both sets.
                if (params.length() != availableParams.length()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.w)
                            .logs(String.format(Locale.getDefault(), "[warning] eventName:%s sdkSelfAttributionEventReport lost some params. \n original params:%s.\n send params:%s", eventName, params.toString(), availableParams.toString()))
                            .build());
                }
                // Only a non-empty filtered set is attached.
                if (availableParams != null && availableParams.length() > 0) {
                    properties.put("param", availableParams);
                }
            }
            properties.put("ip", "");
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());

            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());

            // If a creation time is stored, install_ts is the earlier of it and the first install
            // time. Example: install 5000 and created 3000 give 3000.
            String createdTS = LocalStorageUtils.retrieve(activity, "created_ts", "");
            if (!TextUtils.isEmpty(createdTS)) {
                JSONObject createdTSObject = new JSONObject(createdTS);
                long created_ts = Long.parseLong(createdTSObject.getString("created_ts"));
                properties.put("install_ts", Math.min(firstInstallTime, created_ts));
            } else {
                properties.put("install_ts", firstInstallTime);
            }

            config.put("properties", properties);
            // Example: the self_attribution_event tag followed by the envelope JSON.
            String msg = String.format(Locale.getDefault(), "%s%s", biSingleEventName.name(), config.toString());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport = " + msg)
                    .build());

            // As in sdkSingleEventReport, the event is dropped when no queue exists.
            if (sendBiManager != null) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(msg)
                        .build());
                sendBiManager.addQueue(msg);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.sendQueueFirst();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Short-link install report through the queued attribution path.
     */
    public void installedFromShortLink(HashMap<String, Object> attr) {
        sdkSingleEventReport(BiSingleEventName.installed_from_shortlink, attr);
    }

    /**
     * result must be valid JSON: it is parsed into the "properties" field, and a parse error
     * propagates to the caller because there is no catch here.
     */
    public void sendCMPData(String result) {
        BiBaseEvent customEvent = new BiBaseEvent(result, EventTag.Custom);
        JsonObject sendData = customEvent.getAttributes();
        // Sent with sendJsonObject, so "event" is set to cmp_user_commit and the message is
        // buffered until initialization if needed.
        sendData.add("properties", JsonParser.parseString(result));
        sendJsonObject(BiSingleEventName.cmp_user_commit, sendData);
    }

    public void sendUMPData(String result) {
        BiBaseEvent customEvent = new BiBaseEvent(result, EventTag.Custom);
        JsonObject sendData = customEvent.getAttributes();
        sendData.add("properties", JsonParser.parseString(result));
        sendJsonObject(BiSingleEventName.ump_user_commit, sendData);
    }


    public void sendAcceptedPrivacyData(String result) {
        BiBaseEvent customEvent = new BiBaseEvent(result, EventTag.Custom);
        JsonObject sendData = customEvent.getAttributes();
        sendData.add("properties", JsonParser.parseString(result));
        sendJsonObject(BiSingleEventName.accepted_privacy_v, sendData);
    }


    /**
     * Like sendCMPData, but "event" is set to the caller's eventName and sendJson keeps it, while
     * the tag stays cgsid_button_click.
     */
    public void sendCGSIDDPClick(String eventName, String result) {
        BiBaseEvent customEvent = new BiBaseEvent(result, EventTag.Custom);
        JsonObject sendData = customEvent.getAttributes();
        sendData.add("properties", JsonParser.parseString(result));
        sendData.addProperty("event", eventName);
        sendJson(BiSingleEventName.cgsid_button_click, sendData);
    }

    /**
     * Queued counterpart of sendEventToCollection: it adds game_lang to the params and sends the
     * event under the sdk_collection tag. Malformed params throw to the caller.
     */
    public void sendEventToSDKCollection(String eventName, String eventParams) {

        JsonObject eventParamsJo = new JsonObject();

        if (!TextUtils.isEmpty(eventParams)) {
            eventParamsJo = JsonParser.parseString(eventParams).getAsJsonObject();
        }

        eventParamsJo.addProperty("game_lang", LanguageResourceUtils.getGameLanguageCode());

        final BiCustomEvent build = new BiCustomEvent(eventName, eventParamsJo);

        sendBiCustomEvent(BiSingleEventName.sdk_collection, build);
    }

    /**
     * Queued short-link login report; loginFromShortLinkInner sends the same event directly over
     * HTTP.
     */
    public void loginFromShortLink(HashMap<String, Object> attr) {
        sdkSingleEventReport(BiSingleEventName.login_from_shortlink, attr);
    }

    /**
     * Uses the enum name as the event name, so the body's event field and the signed tag refer to
     * the same event.
     */
    public void loginFromShortLinkInner(String eventParams) {

        sdkInnerEventReport(BiSingleEventName.login_from_shortlink.name(), BiSingleEventName.login_from_shortlink, eventParams);
    }

    public void installedFromShortLinkInner(String eventParams) {
        sdkInnerEventReport(BiSingleEventName.installed_from_shortlink.name(), BiSingleEventName.installed_from_shortlink, eventParams);
    }

    /**
     * Direct-send counterpart of sendEventToSDKCollection: nothing is queued, so with no endpoint
     * the event is simply discarded.
     */
    public void sendEventToCollection(String eventName, String eventParams) {
        // the endpoint stays empty until the module has been initialized
        if (TextUtils.isEmpty(endpoint)) {
            return;
        }
        sdkInnerEventReport(eventName, BiSingleEventName.sdk_collection, eventParams);
    }

    /**
     * Returns the event's flat properties JSON with data_version, app_id, user_id and session_id
     * added, or null if params cannot be parsed as a JSON object.
     */
    public String getBiBaseDataProperties(String eventParams) {
        String result = null;
        try {

            JsonObject object = new JsonObject();
            if (!TextUtils.isEmpty(eventParams)) {
                object = JsonParser.parseString(eventParams).getAsJsonObject();
            }
            BiBaseEvent customEvent = new BiCustomEvent("", object);
            customEvent.getProperties().addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            customEvent.getProperties().addProperty("app_id", appTag);
            String userId = ContextConstantUtils.getUserId();
            customEvent.getProperties().addProperty("user_id", TextUtils.isEmpty(userId) ? "unknown" : userId);
            String sessionId = CGSDKBiSession.getSessionId();
            // An empty session id becomes an empty string here, unlike the "unknown" placeholder
            // in sdkInnerEventReport.
            customEvent.getProperties().addProperty("session_id", TextUtils.isEmpty(sessionId) ? "" : sessionId);
            result = customEvent.getProperties().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the attributes JSON with the properties nested under "properties"; session_id and ts
     * are not added here. Returns null on a parse failure.
     */
    public String getBiBaseData(String eventParams) {
        String result = null;
        try {

            JsonObject object = new JsonObject();
            if (!TextUtils.isEmpty(eventParams)) {
                object = JsonParser.parseString(eventParams).getAsJsonObject();
            }
            BiBaseEvent customEvent = new BiCustomEvent("", object);
            JsonObject attributes = customEvent.getAttributes();
            attributes.addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            attributes.addProperty("app_id", appTag);
            String userId = ContextConstantUtils.getUserId();
            attributes.addProperty("user_id", TextUtils.isEmpty(userId) ? "unknown" : userId);
            // Added after the base fields, so the nested properties are the event's own, without
            // the base values that getBiBaseDataProperties adds.
            attributes.add("properties", customEvent.getProperties());

            result = attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a standalone report to the dot-report URL with game, user, OS and SDK fields plus data
     * serialized as a string; it does not use the BI queue. data must be non-null.
     */
    public void sdkReportDot(String serviceName, JsonObject data) {

        HashMap<String, String> param = new HashMap<>();
        param.put("game_id", ContextConstantUtils.getGameId());
        param.put("fpid", ContextConstantUtils.getUserId());
        // report_type and service_name both carry the given service name.
        param.put("report_type", serviceName);
        param.put("service_name", serviceName);
        param.put("os", DeviceUtils.getOsName());
        param.put("sdk_version", ContextConstantUtils.getSdkVersion());
        param.put("data", data.toString());

        // Plain concatenation: empty settings give an empty URL, so the host must end where the
        // path begins.
        final String url = dotReportHost + dotReportPath;

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("[SDK-Report] request url = " + url + ", eventParams:" + data).build());
        // The result is only logged on success or failure; there is no retry.
        CGURLRequestUtils.CGJsonRequest(url, param, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE).logLevel(CGLog.LogLevel.d).logs("[SDK-Report] request response = " + jsonObject).build());
            }

            @Override
            public void onFail(CGError e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE).logLevel(CGLog.LogLevel.e).logs("[SDK-Report] request Error = " + e.toJsonString()).build());
            }
        });
    }
}
