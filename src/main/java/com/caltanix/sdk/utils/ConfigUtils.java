/*
 * Loads the SDK's configuration set, keeps it in a static JSONObject, and caches it in local
 * storage under a hash of game id, environment, config version and game version. The no-argument
 * loadConfig first serves a matching cached set. It then asks a CDN for a host list
 * (requestProConfig), lets the domain connectivity checker pick a reachable host, and posts a
 * signed request (loadRemoteConfig); the reply is decoded, stored and handed to the listener. When
 * the CDN path fails, remoteConfigtrybackup pings the primary host and may switch to the backup
 * endpoint. The CDN reply also supplies the country-to-acc map, the cg-seid header and the gateway
 * setup. After the first remote config, a main-looper handler re-requests server time every five
 * minutes.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGOptions;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.cdnconfig.CdnConfigManager;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.networkutils.LaunchTimeoutNetworkUtils;
import com.caltanix.sdk.network.setup.GatewayNetworkSetup;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; all state lives in static fields shared by the request callbacks, so each
 * field holds whatever the most recent callback wrote.
 */
public class ConfigUtils {
    private static final String LOG_TAG = ConfigUtils.class.getSimpleName();
    /**
     * Storage key for the hash that identifies which game, environment and version the cached
     * config belongs to.
     */
    private static final String KEY_CONFIG_META_ID = "config_meta_id";
    /**
     * Storage key for the cached config JSON text; it is written together with the meta ID in
     * loadRemoteConfig's success branch.
     */
    private static final String KEY_CONFIG = "config_set";
    /**
     * Set on every loadConfig call before any request, and saved next to the config when a remote
     * load succeeds, so the cache is tied to the inputs current at load time.
     */
    private static String configMetaID;
    /**
     * Null until some load path succeeds; afterwards it is replaced by the cached, bundled or
     * remote set, whichever path ran last.
     */
    private static JSONObject configSet;
    /**
     * Appended to the CDN's fpcs "source" value before hashing into the cg-seid value.
     */
    private static final String SALT = "7CPsU5puEk";
    /**
     * 5 * 60 * 1000 = 300000 ms, so server time is re-fetched every five minutes.
     */
    private static final long CALIBRATE_INTERVAL = 5 * 60 * 1000;
    /**
     * Bound to the main looper, so handleCalibrate is always started from the main thread; message
     * what 0 is the only message used.
     */
    private static TimerHandler mTimerHandler = new TimerHandler(Looper.getMainLooper());

    /**
     * Any message triggers a calibration; because handleCalibrate queues the next message itself,
     * one message starts a repeating five-minute chain.
     */
    static class TimerHandler extends Handler {
        public TimerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleCalibrate();
        }
    }

    /**
     * Hashes the four inputs joined by dashes, e.g. "g1-sandbox-4.0-1.2.0"; changing any of them,
     * such as a game upgrade, yields a new ID and invalidates the cache.
     */
    private static String getConfigMetaID(String gameId, String env, String version, String gameVersion) {
        return DeviceUtils.md5(String.format("%s-%s-%s-%s", gameId, env, version, gameVersion));
    }

    /**
     * Callback for config loads; depending on the path taken, it may be called more than once for
     * a single load.
     */
    public interface OnLoadConfigListener {
        void onSuccess(JSONObject config);

        void onError(CGError error);
    }

    /**
     * Returns null until a load succeeds; callers get the shared object itself and see later
     * replacements only by calling again.
     */
    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * Serves the cached set immediately when its meta ID matches, then always starts the CDN host
     * lookup. While the SDK is not installed, the listener can therefore get onSuccess with the
     * cached set and later a second result from the remote load.
     */
    public static synchronized void loadConfig(final OnLoadConfigListener listener) {
        try {
            String localMetaID = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_CONFIG, null);
            // Uses the current activity both for storage and for the game version, so a current
            // activity must be available before this is called.
            configMetaID = getConfigMetaID(ContextConstantUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(), RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity()));
            // A cache hit needs both stored values present and the stored ID equal to the freshly
            // computed one; otherwise the cache is ignored here.
            if (null != configMetaID
                    && null != localMetaID
                    && null != localConfig
                    && configMetaID.equals(localMetaID)) {
                configSet = new JSONObject(localConfig);
                // Records the local clock as the open time; the remote path later overwrites it
                // with the server's "ts" when one is returned.
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);

                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("load config from cache success").build());

            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("loadRemoteConfig").build());
            }
            // Copied into ContextConstantUtils whether or not the cache was used, as long as the
            // option is non-empty.
            String webconfig = CGOptions.getInstance().getWeb();
            if (!TextUtils.isEmpty(webconfig)) {
                ContextConstantUtils.setDdcommonWebConfig(webconfig);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Default language resources are set before any network work, so they are in place even if
        // every request fails.
        LanguageResourceUtils.setDefaultResource();
        // Starts with the primary CDN URL (false); requestProConfig retries once on the backup URL
        // itself, and only its final failure reaches remoteConfigtrybackup.
        requestProConfig(new ProConfigListener() {
            @Override
            public void failure() {
                remoteConfigtrybackup(listener);
            }

            @Override
            public void success(JSONArray host) {
                // A null or empty host array is treated the same as a CDN failure and goes to the
                // backup path.
                if (host != null && host.length() > 0) {
                    List<String> hosts = new ArrayList<>();
                    for (int i = 0, len = host.length(); i < len; i++) {
                        // Entries that are missing or null become empty strings and are still
                        // added to the candidate list.
                        String domain = host.optString(i, "");
                        hosts.add(domain);
                    }
                    // The checker gets the hosts under the "fpcs" tag and reports back one chosen
                    // URL, or an error.
                    CGDomainConnectivityInfo configInfo = new CGDomainConnectivityInfo(hosts, "fpcs", new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(final CGError error, String url, String requestDomain) {
                            // The result is moved to the UI thread of the current activity before
                            // the listener or endpoint is touched.
                            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A connectivity error is reported to the listener only while
                                    // the SDK is not installed; after installation it is just
                                    // logged.
                                    if (error != null) {
                                        String errorString = error.toJsonString();
                                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Fpcs DomainConnectivityCheck error:" + errorString);
                                        if (!CGSdk.isSdkInstalled()) {
                                            listener.onError(CGError.FailedToConnectToConfigServer);
                                        }
                                        return;
                                    }
                                    // An empty URL with no error ends the flow without calling the
                                    // listener.
                                    if (TextUtils.isEmpty(url)) {
                                        return;
                                    }
                                    // loadRemoteConfig reads this endpoint unless the backup flag
                                    // has been set earlier.
                                    RuntimeConstantsUtils.setConfigEndpoint(url);
                                    // 加载 Config
                                    loadRemoteConfig(listener);
                                }
                            });
                        }
                    });
                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(configInfo);
                } else {
                    remoteConfigtrybackup(listener);
                }
            }
        }, false);
    }

    /**
     * Variant that falls back to a bundled config string instead of a remote request. If a backup
     * endpoint exists, it first pings the primary host and blocks on the class monitor until the
     * ping callback calls notifyAll. wait() releases the monitor held by this synchronized method,
     * which lets the callback enter its synchronized block.
     */
    public static synchronized void loadConfig(String productionConfig, final OnLoadConfigListener listener) {
        try {
            LanguageResourceUtils.setDefaultResource();
            // 加载
            String localMetaID = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_CONFIG, null);
            configMetaID = getConfigMetaID(ContextConstantUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(), RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity()));
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                final String url = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] u = url.split("/");
                if (u.length > 0) {
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean ispring) {
                            if (!ispring) {
                                RuntimeConstantsUtils.setUseBackup(true);
                                String line = "use backup url as for net is unavailable";
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.e)
                                        .methodName("loadConfig")
                                        .eTag("install-fpcs-use-backupurl")
                                        .errorCode(CGError.FailedToConnectToConfigServer.getErrCode())
                                        .eventParams(url)
                                        .logs(line)
                                        .build());
                            }

                            synchronized (ConfigUtils.class) {
                                ConfigUtils.class.notifyAll();
                            }
                        }
                    }, u[2]);

                    // An interrupt is only printed; the method then continues with whatever backup
                    // flag the ping left.
                    try {
                        synchronized (ConfigUtils.class) {
                            ConfigUtils.class.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Same cache-hit rule as the other loadConfig; a hit is flagged sdk_inited true, the
            // bundled fallback false.
            if (null != configMetaID
                    && null != localMetaID
                    && null != localConfig
                    && configMetaID.equals(localMetaID)) {
                configSet = new JSONObject(localConfig);
                configSet.put("sdk_inited", true);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);

                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("load config from cache success").build());

            } else {
                // Rejects a bundled config whose text mentions the other environment, checked by
                // plain substring search of the whole string.
                if (RuntimeConstantsUtils.getEnvironment().equals("production") && productionConfig.contains("sandbox")) {
                    listener.onError(CGError.ProConfigWrongEnviroment);
                    return;
                }
                if (RuntimeConstantsUtils.getEnvironment().equals("sandbox") && productionConfig.contains("production")) {
                    listener.onError(CGError.ProConfigWrongEnviroment);
                    return;
                }
                // A null or non-JSON productionConfig throws here and ends in the catch below as
                // ProConfigEmptyError.
                configSet = new JSONObject(productionConfig);
                configSet.put("sdk_inited", false);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);

                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("load pro config from success").build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(CGError.ProConfigEmptyError);
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(LogUtil.getJsonFormate(CGError.ProConfigEmptyError.toJsonString(),"ProConfigEmptyError:"))
                    .build());
        }
    }

    /**
     * Posts the game identifiers, signed with makeSignature, to the chosen config endpoint. It
     * stores the decoded set, notifies the listener only while the SDK is not installed, and on
     * network failure falls back to any cached config.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("loadRemoteConfig start").build());

        final Activity activity = ContextConstantUtils.getCurrentActivity();
        // Captured once so the response handler compares against the version that was actually
        // requested.
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("version", configVersion);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        String version = DeviceUtils.getGameVersionName(activity);
        // Empty versions and versions that fail the isMoreDigitVersion check are sent as "0.0.1";
        // the meta ID, however, still uses the raw version name.
        if (TextUtils.isEmpty(version) || (!LibStringUtil.isMoreDigitVersion(version))) {
            version = "0.0.1";
        }
        params.put("game_version", version);
        // The same Android ID value is sent under both android_id and device_id.
        params.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        params.put("device", RuntimeConstantsUtils.getPlatform());
        params.put("service_name", "request_config");
        params.put("device_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .methodName("loadRemoteConfig")
                .eTag("install-fpcs-request")
                .eventParams(params.toString())
                .logs(LogUtil.getJsonFormate(params.toString(),"Request for game config, parameters: "))
                .build());
        // The backup flag is set only by a failed ping in loadConfig(String, ...) or
        // remoteConfigtrybackup; otherwise the environment's primary endpoint is used.
        String configUrl = RuntimeConstantsUtils.isUseBackup() ? RuntimeConstantsUtils.getConfigEndpointBackup() : RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("Request for game config, url: " + configUrl)
                .build());
        CGJsonRequest request = new CGJsonRequest(
                Request.Method.POST,
                configUrl, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Read before anything else, so a reply without "status" throws and is
                            // reported as FailedToParseConfig.
                            int status = response.getInt("status");
                            // When country_code is present, "ip" must also be present; getString
                            // throws without it, and the whole reply is then treated as a parse
                            // failure.
                            if (response.has("country_code")) {
                                String countryCode = response.getString("country_code");
                                String ip = response.getString("ip");
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs(
                                                String.format(
                                                        Locale.getDefault(),
                                                        "[fetchCountryCode] Fpcs response, country_code = %s",
                                                        countryCode
                                                )
                                        )
                                        .build());
                                ContextConstantUtils.country_code = countryCode;
                                CountryInfo.getInstance().setIp(ip);
                                // Maps the country through the acc table from the CDN reply; if
                                // requestProConfig has not stored that table yet, acc is left
                                // unchanged.
                                setAcc(countryCode);
                            }
                            if (TextUtils.isEmpty(ContextConstantUtils.country_code)) {
                                String line = "[fetchCountryCode] Fpcs hasn't counturyCode info";
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logType(CGLog.LogType.rum)
                                        .logs(line)
                                        .build());
                            }
                            
                            // Broadcast country code info
                            CountryInfo.getInstance().onFetchCountryCodeResult(ContextConstantUtils.country_code);

                            if (status == 1) {
                                // Only these two versions take the encrypted path with "ts", "idx"
                                // and decryption; any other version reads config_set as a plain
                                // JSON object.
                                if (configVersion == "4.0" || configVersion == "3.0") {
                                    String configSetStr = response.getString("config_set");
                                    ContextConstantUtils.fpcsFileName = response.has("idx") ? response.getString("idx") : "";
                                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                            .logLevel(CGLog.LogLevel.d)
                                            .logs("idx:" + ContextConstantUtils.fpcsFileName)
                                            .build());
                                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                            .logLevel(CGLog.LogLevel.d)
                                            .logs("cipher:" + configSetStr)
                                            .build());
                                    // getLong throws if "ts" is missing, which fails the whole
                                    // load; a non-positive value falls back to the local clock and
                                    // skips calibration.
                                    long serverTime = response.getLong("ts");
                                    SystemUtil.saveApkOpenTime(serverTime > 0 ? serverTime : System.currentTimeMillis());
                                    if (serverTime > 0) {
                                        // Invoked by reflection, so the calibration takes effect
                                        // only if that helper class is present in the app.
                                        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper", "calibrateTime", new Class[]{long.class}, serverTime);
                                    }
                                    // hasMessages keeps repeated config loads from starting a
                                    // second five-minute calibration chain.
                                    if (mTimerHandler != null && !mTimerHandler.hasMessages(0)) {
                                        mTimerHandler.sendEmptyMessageDelayed(0, CALIBRATE_INTERVAL);
                                    }

                                    // The config_set string is decrypted with the game key, and
                                    // the result must be JSON text or the parse below throws.
                                    String configStr = DeviceUtils.decryptAES(configSetStr, ContextConstantUtils.getGameKey());
                                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("loadRemoteConfig")
                                            .eTag("install-fpcs-request")
                                            .eventParams(params.toString())
                                            .logs("config response" + configStr)
                                            .build());
                                    configSet = new JSONObject(configStr);
                                } else {
                                    configSet = response.getJSONObject("config_set");
                                }

                                // A "tool" entry is handed to ContextConstantUtils before the set
                                // is cached.
                                if (configSet != null && configSet.has("tool")) {
                                    JSONObject toolsConfig = configSet.getJSONObject("tool");
                                    if (toolsConfig != null) {
                                        ContextConstantUtils.setFpcsToolsConfig(toolsConfig);
                                    }
                                }
                                // The config is written before the meta ID, and both use the hash
                                // computed in the most recent loadConfig call.
                                LocalStorageUtils.save(activity, KEY_CONFIG, configSet.toString());
                                LocalStorageUtils.save(activity, KEY_CONFIG_META_ID, configMetaID);

                                // After installation a remote refresh only updates the cache and
                                // static field, without calling the listener.
                                if (!CGSdk.isSdkInstalled()) {
                                    listener.onSuccess(configSet);
                                }

                                // Splash caching has its own try, so a failure there cannot turn a
                                // successful config load into an error.
                                try {
                                    String lottieSplashUrl = optLottieSplashUrl(configSet);
                                    if (!TextUtils.isEmpty(lottieSplashUrl)) {
                                        // Both calls go through reflection, so they do nothing
                                        // when the optional animation helper is missing or returns
                                        // null.
                                        Object lottieHelpSo = ReflectionUtils.invokeStaticMethod("com.caltanix.lottie.LottieHelp", "getInstance", null);
                                        if (lottieHelpSo != null) {
                                            ReflectionUtils.invokeInstanceMethod(lottieHelpSo, "cacheLottieSplash", new Class[]{String.class}, lottieSplashUrl);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // Any status other than 1 counts as an invalid request; the full
                                // reply is logged and configSet is left as it was.
                                String configStr = response.toString();
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("loadRemoteConfig")
                                        .eTag("install-fpcs-request")
                                        .eventParams(params.toString())
                                        .errorCode(CGError.InvalidConfigRequestData.getErrCode())
                                        .logs(LogUtil.getJsonFormate(configStr,"Invalid configuration response: "))
                                        .build());

                                if (!CGSdk.isSdkInstalled()) {
                                    listener.onError(CGError.InvalidConfigRequestData);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("loadRemoteConfig")
                                    .eTag("sdk-exception")
                                    .eventParams(params.toString())
                                    .errorCode(CGError.FailedToParseConfig.getErrCode())
                                    .logs("configuration request exception: " + e.getMessage())
                                    .build());


                            if (!CGSdk.isSdkInstalled()) {
                                listener.onError(CGError.FailedToParseConfig);
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("loadRemoteConfig")
                        .logs("loadRemoteConfig exception: " + error.getMessage())
                        .build());

                String localConfig = LocalStorageUtils.retrieve(activity, KEY_CONFIG, null);

                // With no stored config at all, the failure is reported as
                // FailedToConnectToConfigServer.
                if (null != localConfig) {
                    try {
                        configSet = new JSONObject(localConfig);
                        if (!CGSdk.isSdkInstalled()) {
                            listener.onSuccess(configSet);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("loadRemoteConfig")
                                .eTag("sdk-exception")
                                .eventParams(params.toString())
                                .errorCode(CGError.FailedToParseConfig.getErrCode())
                                .logs("load config from local cache" + localConfig)
                                .build());

                        if (!CGSdk.isSdkInstalled()) {
                            listener.onError(CGError.FailedToParseConfig);
                        }
                    }
                } else {

                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("loadRemoteConfig")
                            .eTag("sdk-exception")
                            .eventParams(params.toString())
                            .errorCode(CGError.FailedToConnectToConfigServer.getErrCode())
                            .logs("Can neither load config from server nor load config from local cache")
                            .build());

                    if (!CGSdk.isSdkInstalled()) {
                        listener.onError(CGError.FailedToConnectToConfigServer);
                    }
                }
            }
        });

        // Tags the request with the core module name, for use by the network layer.
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGNormalReportLog.CORE_MODULE;
        request.setNetworkExtendedParameters(networkExtendedParameters);

        // The Auth value is computed from the same params map that is posted, so any change to
        // params after this line would not be covered.
        request.setAuth(makeSignature(params));
        // 20000 ms timeout with one retry, so one call can take roughly two timeouts before the
        // error listener runs.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        20000,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued through the launch-time network helper instead of the plain NetworkUtils queue
        // used for calibration.
        LaunchTimeoutNetworkUtils.add(request);
    }

    /**
     * Sorts the keys in natural String order with a TreeSet, appends each value followed by "#",
     * then the game key, and MD5-hashes the result. For {b:"2", a:"1"} and key K, the hashed text
     * is "1#2#K". A null value is appended as "null".
     */
    public static String makeSignature(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        Set<String> keySet = new TreeSet<String>(params.keySet());
        for (String key : keySet) {
            String value = params.get(key);
            sb.append(value).append("#");
        }
        sb.append(ContextConstantUtils.getGameKey());
        return "FP " + ContextConstantUtils.getGameId() + ":" + DeviceUtils.md5(sb.toString());
    }

    /**
     * Returns config.config.lottie_splash_all_url, or "" when the config, the nested object or the
     * key is missing or empty.
     */
    private static String optLottieSplashUrl(JSONObject config) {
        if (config == null) {
            return "";
        }
        String url = "";
        if (config.has("config")) {
            JSONObject fpcsLottieConfig = config.optJSONObject("config");
            if (fpcsLottieConfig != null && fpcsLottieConfig.has("lottie_splash_all_url")) {
                url = fpcsLottieConfig.optString("lottie_splash_all_url", "");
                if (!TextUtils.isEmpty(url)) {//有动态的url
                    return url;
                }
            }
        }

        return url;
    }

    /**
     * Reports the CDN result: success carries the fpcs host array, and failure covers a missing
     * reply, missing hosts and network errors.
     */
    public interface ProConfigListener {
        void success(JSONArray host);

        void failure();
    }


    /**
     * Used when the CDN gives no usable hosts. If a backup endpoint exists, it pings the primary
     * host and waits on the class monitor until the callback notifies, setting the backup flag
     * when the ping fails. It then always calls loadRemoteConfig.
     */
    private static synchronized void remoteConfigtrybackup(final OnLoadConfigListener listener) {
        final String configurl = RuntimeConstantsUtils.getConfigEndpointBackup();
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("configbackup:" + configurl)
                .build());
        // With no backup endpoint configured, the ping is skipped and the request goes to the
        // primary endpoint.
        if (!TextUtils.isEmpty(configurl)) {
            String urlString = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
            // As in loadConfig, index 2 of the split URL is taken as the host.
            String[] u = urlString.split("/");
            if (u.length > 0) {
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean ispring) {
                        if (!ispring) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("connect:" + ispring)
                                    .build());
                            RuntimeConstantsUtils.setUseBackup(true);
                        }

                        synchronized (ConfigUtils.class) {
                            ConfigUtils.class.notifyAll();
                        }
                    }
                }, u[2]);
                // wait() releases the monitor this synchronized method holds, so the ping callback
                // can enter its synchronized block and call notifyAll.
                try {
                    synchronized (ConfigUtils.class) {
                        ConfigUtils.class.wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        loadRemoteConfig(listener);
    }

    /**
     * Fetches the CDN bootstrap JSON from the primary or backup URL. It reports the fpcs host list
     * first, then stores the acc map, gateway setting and the full reply for other modules. A
     * failure on the primary URL retries once with isbackup true; a failure on the backup URL
     * calls failure().
     */
    public static void requestProConfig(final ProConfigListener listener, final boolean isbackup) {
        String cdn_config_url = getFPCSCdnUrl(isbackup);
        Map<String, String> params = new HashMap<>();
        params.put("service_name", "cdn_request");
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("requestProConfig start")
                .build());
        CGJsonRequest request = new CGJsonRequest(
                Request.Method.GET,
                cdn_config_url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null reply goes straight to failure without trying the backup URL.
                        if (response == null) {
                            listener.failure();
                            return;
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, response.toString());
                        try {
                            // 加载 cgseid
                            if (response.has("fpcs")) {
                                JSONObject cgseid_json = response.getJSONObject("fpcs");
                                if (cgseid_json != null && cgseid_json.has("source")) {
                                    String cgseid = DeviceUtils.md5(String.format("%s%s", cgseid_json.getString("source"), SALT));
                                    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "cg_seid", cgseid);

                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("cg-seid", DeviceUtils.md5(String.format("%s%s", cgseid_json.getString("source"), SALT)));
                                    ContextConstantUtils.setRequestHeaderHM(headers);
                                }
                                // The listener is called before acc, gateway and cache data below
                                // are stored, so code it triggers synchronously cannot rely on
                                // them yet.
                                if (cgseid_json != null && cgseid_json.has("host")) {
                                    listener.success(cgseid_json.getJSONArray("host"));
                                } else {
                                    listener.failure();
                                }
                            } else {
                                listener.failure();
                            }
                            // Stored for setAcc; it is only read when a config reply carries a
                            // country code.
                            if (response.has("acc")) {
                                accJson = response.getJSONObject("acc");
                            }
                            if (response.has("umbra_gateway")) {
                                LogUtil.terminal(
                                        new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                                .logLevel(CGLog.LogLevel.d)
                                                .logs("requestProConfig umbra_gateway")
                                                .build());
                                // The raw gateway string is saved, and setUmbraGatewayHost then
                                // configures the network with the decrypted gateway taken from
                                // CGOptions.
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_gateway_config", response.optString("umbra_gateway"));
                                setUmbraGatewayHost(response.optString("umbra_gateway"));
                            }
                            LanguageResourceUtils.requestResourceMd5();

                            // The whole reply is shared under this key and also kept in the CDN
                            // config manager's memory cache.
                            ContextConstantUtils.setNormalKV("core_fpcs_cdn_config", response);

                            CdnConfigManager.getInstance().setMemoryCache(response);

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (!isbackup) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs("requestProConfig backup:")
                                        .build());
                                requestProConfig(listener, true);
                            } else {
                                listener.failure();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("requestProConfig error:" + error.getMessage())
                        .build());
                // Only the primary attempt falls back, so the recursion stops after at most two
                // requests.
                if (!isbackup) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("requestProConfig backup:")
                            .build());
                    requestProConfig(listener, true);
                } else {
                    listener.failure();
                }
            }
        });

        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGNormalReportLog.CORE_MODULE;
        request.setNetworkExtendedParameters(networkExtendedParameters);

        // Short 2500 ms timeout with two retries for the bootstrap request.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        2500,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        LaunchTimeoutNetworkUtils.add(request);
    }

    /**
     * true selects the backup CDN URL and false the primary one; both come from CGUrlConfigHolder.
     */
    public static String getFPCSCdnUrl(final boolean isbackup) {
        return isbackup ? CGUrlConfigHolder.getFpcsBackupDomainUrl() : CGUrlConfigHolder.getFpcsDomainUrl();
    }

    /**
     * Keeps this default until setAcc finds a mapping; getAcc returns it as is.
     */
    private static String acc = "APA";
    /**
     * The "acc" object from the CDN reply, mapping country codes to acc values with a "default"
     * entry; null until a CDN reply contains it.
     */
    private static JSONObject accJson = null;

    /**
     * Looks up the country code, or "default" when the code is absent, and pushes the result to
     * ContextConstantUtils. If the table is missing "default", getString throws, the exception is
     * printed, and acc stays unchanged.
     */
    private static void setAcc(final String countryCode) {
        try {
            if (accJson != null) {
                if (accJson.has(countryCode)) {
                    acc = accJson.getString(countryCode);
                } else {
                    acc = accJson.getString("default");
                }
                ContextConstantUtils.setAcc(acc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches server time and passes a positive "ts" to the calibration helper. Called from the
     * handler, whose message has already been taken off the queue, so hasMessages is false and the
     * next run is always queued, giving a repeat every five minutes.
     */
    public static void handleCalibrate() {
        String curTimestampRequestUrl = CGUrlConfigHolder.getCurrentTimestampRequestUrl();
        final String finalCalibrate_url = curTimestampRequestUrl;
        CGJsonRequest jsonRequest = new CGJsonRequest(
                Request.Method.GET,
                finalCalibrate_url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "ts" throws and is only printed; the open time is then
                            // left unchanged.
                            long ct = response.getLong("ts");
                            SystemUtil.saveApkOpenTime(ct > 0 ? ct : System.currentTimeMillis());
                            if (ct > 0) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs(String.format("current calibrate Url: %s ;current calibrate time: %s", finalCalibrate_url, ct))
                                        .build());
                                ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper", "calibrateTime", new Class[]{long.class}, ct);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("time calibrate error!")
                                .build());
                    }
                }
        );
        // Failures are only logged; the rescheduling below still runs, so a failed request is
        // retried at the next interval.
        jsonRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        2500,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(jsonRequest);
        // mTimeHandler can not be null, yet add a commonsense protect for this.
        if (mTimerHandler != null && !mTimerHandler.hasMessages(0)) {
            mTimerHandler.sendEmptyMessageDelayed(0, CALIBRATE_INTERVAL);
        }
    }

    public static String getAcc() {
        return acc;
    }

    /**
     * Reads the gateway JSON from CGOptions, takes the entry for the current environment, and
     * decrypts it with the key "<package name>..", e.g. "com.example.game..". It returns an empty
     * object when the option is empty, and throws on malformed JSON or a failed decryption.
     */
    public static JSONObject getGatewayJson() throws Exception {
        String encryptedGatewayStr = CGOptions.getInstance().getUmbraGateway();
        JSONObject gatewayJsonObj = new JSONObject();
        if (!TextUtils.isEmpty(encryptedGatewayStr)) {
            String pkgName = ContextConstantUtils.getActiveContext().getPackageName();
            String env = RuntimeConstantsUtils.getEnvironment();
            String pVal = String.format("%s..", pkgName);
            JSONObject umbraGatewatJson = new JSONObject(encryptedGatewayStr);
            // optString returns "" when the environment key is missing, and that empty string is
            // then passed to decryptAES.
            String decryptKey = umbraGatewatJson.optString(env);
            String gatewayStr = DeviceUtils.decryptAES(decryptKey, pVal);
            gatewayJsonObj = new JSONObject(gatewayStr);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getGatewayJson is :" + gatewayJsonObj);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("getGatewayJson is null").build());
        }
        return gatewayJsonObj;
    }

    /**
     * The argument is passed through to GatewayNetworkSetup, but the decrypted JSON comes from
     * CGOptions through getGatewayJson, not from the argument. Any exception, including one from
     * that decryption, is logged and the setup is skipped.
     */
    public static void setUmbraGatewayHost(String encryptedGatewayStr) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logType(CGLog.LogType.rum)
                    .methodName("setUmbraGatewayHost")
                    .logs("setUmbraGatewayHost :" + encryptedGatewayStr)
                    .build());

            if (TextUtils.isEmpty(encryptedGatewayStr)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .methodName("setUmbraGatewayHost")
                        .logs("umbraGatewayStr == null")
                        .build());
                return;
            }
            JSONObject json = getGatewayJson();
            GatewayNetworkSetup.setUpNetwork(
                    ContextConstantUtils.getActiveContext(), encryptedGatewayStr, json, LogUtil.isLOG());
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .methodName("setUmbraGatewayHost")
                    .logs("setUmbraGatewayHost Exception:" + e.getMessage())
                    .build());
        }
    }
}
