/*
 * Configures and runs the push-notification module as one shared instance. initialize reads a JSON
 * config and sets the register URL, either from an explicit key or from the first mobile domain
 * plus "register". A domain that later passes the connectivity check can replace that URL.
 * initialize also builds one helper per listed adapter by reflection, and the module's lifecycle
 * calls are forwarded to every built helper. A single static listener receives push events: a push
 * saved before the listener exists is replayed once when it registers, and the listener is cleared
 * on destroy. isHelperEnabled reports true only after initialize has finished without an
 * exception.
 */
package com.caltanix.sdk.caffeine;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CGCaffeine Entry
 */
public class CGCaffeine extends BaseModule {

    private final static String LOG_TAG = CGCaffeine.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "8.0.0.0", 0);

    private static final String URL_PATH = "register";
    private String registerUrl;

    /**
     * Static, so it outlives any one caller. It is set by registerPushNotificationListener and
     * reset to null in onDestroy.
     */
    private static OnReceivePushNotificationListener notificationListener = null;

    /**
     * Keys are lowercased adapter names. The map is filled in initialize, and onStart and
     * onUserLogin walk it in HashMap order, which is unspecified.
     */
    private Map<String, BaseCaffeineHelper> caffeineHelpers = new HashMap<>();

    private static final CGCaffeine instance = new CGCaffeine();

    private static CGLogUtil mLogUtil = new CGLogUtil("caffeine", LOG_TAG);

    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    public static CGCaffeine getInstance() {
        return instance;
    }

    private CGCaffeine() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).
                logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // Any exception in this block is caught, including a missing "adapters" key or an unknown
        // adapter class. In that case moduleInitialized stays false, but helpers already added and
        // a registerUrl already set are kept.
        try {
            /* register to server */
            if(config.has("caffeine_server_url"))
                registerUrl = config.getString("caffeine_server_url");

            // mobile domain list
            if(config.has("mobile_domain_list")){
                JSONArray jsonArray = config.getJSONArray("mobile_domain_list");
                List<String> domainList = new ArrayList<>();
                for(int i = 0; i < jsonArray.length(); i++){
                    domainList.add(jsonArray.getString(i));
                }

                if(domainList.size() > 0) {
                    // An explicit caffeine_server_url takes precedence. With a list [d1, d2] and
                    // no such key, the URL is d1 passed through supplementingSlash, followed by
                    // "register".
                    if (TextUtils.isEmpty(registerUrl)) {
                        registerUrl = StringUtils.supplementingSlash(domainList.get(0));
                        registerUrl += URL_PATH;
                    }

                    CGDomainConnectivityInfo domainInfo = new CGDomainConnectivityInfo(domainList, CGNormalReportLog.CAFFEINE_MODULE, new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError error, String availableDomain, String customData) {
                            if (error != null) {
                                String error_desc = error.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Caffeine DomainConnectivityCheck error:" + error_desc);
                            } else if (!TextUtils.isEmpty(availableDomain)) {
                                // Whenever the checker calls back with a non-empty domain,
                                // registerUrl is overwritten, even if caffeine_server_url was
                                // given. On an error the previous value stays and the error is
                                // only logged.
                                registerUrl = StringUtils.supplementingSlash(availableDomain) + URL_PATH;
                            }
                        }
                    });
                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(domainInfo);
                }
            }

            // initialize helpers
            JSONArray adapters = config.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i++) {
                // Lowercasing with ROOT makes the config lookup and the map key agree. For
                // example, "Google" becomes "google" and reads config.google. If that sub-object
                // is absent, the helper gets an empty JSONObject.
                String adapterName = adapters.getString(i).toLowerCase(Locale.ROOT);
                JSONObject adapterConfig = new JSONObject();
                if (config.has(adapterName)) {
                    adapterConfig = config.getJSONObject(adapterName);
                }
                BaseCaffeineHelper helper = getHelper(adapterName);
                // The helper is stored only after its own initialize succeeds. If one adapter
                // throws, later adapters are not built.
                helper.initialize(adapterConfig);
                caffeineHelpers.put(adapterName, helper);
            }
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).
                    logs("Enabled helpers: " + caffeineHelpers.keySet()).build());
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).
                    logs("Caffeine module initialize failed").build());
        }
    }

    public static void registerPushNotificationListener(OnReceivePushNotificationListener l) {
        // A current activity is required, because it supplies both the package name and the
        // storage context.
        Activity context = ContextConstantUtils.getCurrentActivity();
        // fetch saved push
        String log_title = context.getPackageName() + "_push";
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("read notification: " + log_title).build());
        final String pushUuid = LocalStorageUtils.retrieve(context, log_title, null);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("read saved_push: " + pushUuid).build());
        // A push saved before any listener existed is delivered at once as channel "google" with
        // isForeground false. It is then wiped so it is delivered only once. The listener field is
        // assigned after this replay.
        if (pushUuid != null) {
            l.onReceivePushNotification("google", false, pushUuid);
            LocalStorageUtils.wipe(context, log_title);
        }
        notificationListener = l;
    }

    @Override
    public boolean isHelperEnabled(String adapterId) {
        // Returns false before initialize succeeds, even for an adapter that is in the map.
        return isModuleInitialized() && caffeineHelpers.containsKey(adapterId);
    }

    /**
     * For adapterId "google" this resolves com.caltanix.sdk.caffeine.google.CGGoogleHelper and
     * calls its static getInstance. An empty id throws StringIndexOutOfBoundsException at
     * charAt(0).
     */
    private BaseCaffeineHelper getHelper(String adapterId) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The id is lowercased again here, this time with the default locale, before the class
        // name is built.
        String lowerCaseAdapterId = adapterId.toLowerCase(Locale.getDefault());
        Object helper = ReflectionUtils.invokeStaticMethod(String.format(Locale.getDefault(), "com.caltanix.sdk.caffeine.%s.CG%c%sHelper",
                lowerCaseAdapterId,
                Character.toUpperCase(lowerCaseAdapterId.charAt(0)),
                lowerCaseAdapterId.substring(1)), "getInstance", null);
        return (BaseCaffeineHelper) helper;
    }

    @Override
    public void onStart() {
        // Forwards the start event to each helper built during initialize. Nothing is forwarded if
        // initialization failed before any helper was added.
        for (Map.Entry<String, BaseCaffeineHelper> entry : caffeineHelpers.entrySet()) {
            entry.getValue().onStart();
        }
    }

    @Override
    public void onUserLogin(String uuid) {
        for (Map.Entry<String, BaseCaffeineHelper> entry : caffeineHelpers.entrySet()) {
            entry.getValue().onUserLogin(uuid);
        }
    }

    /**
     * The value can change after initialize whenever the connectivity callback runs. It is null if
     * neither the server URL nor a domain list was configured.
     */
    public String getRegisterUrl() {
        return registerUrl;
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 11334 are handled. The current notification-enabled state
        // of the device is then passed to the listener, if one is registered.
        if (requestCode == 11334) {
            if (notificationListener != null) {
                boolean ongoing = DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity());
                notificationListener.onNotificationAuthorizationStatus(ongoing);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static listener stops later authorization results from being delivered. A
        // later registerPushNotificationListener call is needed to receive events again.
        notificationListener = null;
    }

    public String getPushEventReportUrl() {
        // The BI endpoint is preferred. The URL from CGUrlConfigHolder is used when that endpoint
        // is null or empty.
        String pushEventPingbackUrl = CGBi.getInstance().getEndpoint();
        if (TextUtils.isEmpty(pushEventPingbackUrl)) {
            pushEventPingbackUrl = CGUrlConfigHolder.getPushEventReportUrl();
        }
        return  pushEventPingbackUrl;
    }

    public interface OnReceivePushNotificationListener extends Proguard {
        void onPushRegisterReady(boolean firstPush, String pushContent);

        void onReceivePushNotification(String channel, boolean isForeground, String uuid);

        void onPushNotificationClickBack(String uuid);

        void onNotificationAuthorizationStatus(boolean ongoing);
    }
}
