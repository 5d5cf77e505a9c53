/*
 * Static entry point that sets up the SDK and manages its lifecycle for one game process. preInit
 * runs once: it reads the app's manifest metadata and the bundled encrypted options, registers a
 * network receiver, and initializes helper modules from a cached config. onCreate records the
 * launch activity and registers lifecycle callbacks that forward start, resume, pause, stop and
 * destroy to CGDataControl and the media manager. install decrypts the game id and key, then
 * chooses the online, offline or media path; each path loads a config and ends in
 * initModulesFromConfig. Calls made before an install flag is set wait in pendingJobs and run on
 * the UI thread once installation finishes.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.media.CGCnMediaCoreManager;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.CheckDDCommonJsonParamsUtil;
import com.caltanix.sdk.utils.ConfigUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LibIOUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SplashUtils;
import com.caltanix.sdk.utils.SuperDialog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.caltanix.sdk.utils.anrwatchdog.ANRWatchDog;
import com.caltanix.sdk.utils.view.UIUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields and methods are static, so the process holds a single SDK state. Every method reads
 * and writes the shared flags directly rather than through an instance.
 */
public class CGSdk {
    private final static String TAG = "CGSdk";

    /**
     * Created and registered on the Application context by registerNetworkReceiver. The destroy
     * callback tries to unregister it and ignores any failure.
     */
    private static NetWorkCallBackImp netWorkCallBackImp;
    private static IntentFilter netWorkIntentFilter;
    /**
     * Main-looper handler, created only once. A message with what 0 is the delayed network
     * recheck: onNetWorkChange schedules it, and going online or destroying the launch activity
     * removes it.
     */
    private static Handler mHandlerCallBack;
    /**
     * Volatile because the network receiver and the install path can run on different threads.
     * updateNetworkState sets it. install and installOffline read it to decide whether to save
     * their arguments and defer.
     */
    private static volatile boolean isNetWorkStatus;
    /**
     * Holds the decrypted pro config that installOffline stores. installOnline passes it to
     * ConfigUtils.loadConfig when offline mode is on and no network is available.
     */
    private static String onLineConfig;
    /**
     * Becomes true the first time SystemUtil.isNetWorkAvailable flips. It is private and nothing
     * here sets it false, so after the first flip every onNetWorkChange forwards the new state to
     * CGDataControl.
     */
    private static boolean networkChanged;

    /**
     * Package-level access to runPendingJobs, so other SDK classes can drain the queue, for
     * example after they set a current activity.
     */
    static void flushJobQueue() {
        runPendingJobs();
    }

    /**
     * Drains pendingJobs onto the UI thread of the current activity, one job at a time, until poll
     * returns null. With no current activity the loop body never runs, so the jobs stay queued for
     * a later drain.
     */
    private static void runPendingJobs() {
        Activity current = ContextConstantUtils.getCurrentActivity();
        while (current != null) {
            JobQueue.Job job = pendingJobs.poll();//队列取值
            if (job == null) { // 队列取完值时
                break;
            }
            // runOnUiThread runs the job at once when called on the UI thread and posts it
            // otherwise. Jobs drained from a background thread therefore run later, in posting
            // order.
            current.runOnUiThread(job);
        }
    }
    /**
     * Runs a job at once on the calling thread when either install flag is set; otherwise it
     * queues the job for initModulesFromConfig to drain. A null job is ignored. Lifecycle calls
     * that arrive before install therefore reach CGDataControl only after it is ready.
     */
    private static void runOrQueueJob(JobQueue.Job job) {
        if (job != null) {
            if (isSdkInstalled() || isSdkProInstalled()) {
                job.run();
            } else {
                pendingJobs.add(job);//job入队
            }
        }
    }

    /**
     * Job buffer shared by runOrQueueJob, which adds to it, and runPendingJobs, which polls from
     * it.
     */
    private static final JobQueue pendingJobs = new JobQueue();

    // Core module logger, switched on outside production.
    private static CGLogUtil logUtil = new CGLogUtil("core", TAG);

    /**
     * Process-wide callbacks that react only when the activity's class name equals
     * launchActivityName; for other activities they just log. onCreate registers them, and the
     * launch activity's own destroy unregisters them.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityCreated()").build());
            // Runs for every created activity, unlike the other callbacks, which check for the
            // launch activity first.
            CGCnMediaCoreManager.onCreate();
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityStarted(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityStarted()").build());
            // launchActivityName is empty when onCreate has not run or when SystemUtil found no
            // launcher, so every callback then takes the logging branch. Each start of the launch
            // activity creates a fresh BI session id; the stop job clears it.
            if (!TextUtils.isEmpty(launchActivityName) && launchActivityName.equals(activity.getClass().getName())) {
                CGSDKBiSession.createSessionId("");
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CGSdk onStart intent action =  " + activity.getIntent().getAction()).build());

                // Queued rather than called, so a start that happens before install completes
                // still reaches CGDataControl once a flag is set.
                runOrQueueJob(new JobQueue.Job() {
                    @Override
                    public void run() {
                        CGDataControl.onStart();
                    }
                });
                // The media manager is called directly, without queuing, so it sees lifecycle
                // events even before install.
                CGCnMediaCoreManager.onStart();
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityResumed()：return").build());
            }
        }

        @Override

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivitySaveInstanceState()").build());
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityDestroyed(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityDestroyed()：" + (activity == null ? "null" : activity.getClass().getName())).build());
            // Tear-down order for the launch activity: flush and clear the API log map, queue the
            // data-control destroy, drop the receiver, clear the current activity, unregister
            // these callbacks, cancel the recheck, and notify media last.
            if (!TextUtils.isEmpty(launchActivityName) && launchActivityName.equals(activity.getClass().getName())) {
                JSONObject currentMap = LogUtil.getLogMap();
                if (currentMap != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("send api process test broadcast apiTestPrint mapcount123:" + currentMap.length()).build());
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("apiTestPrint:" + currentMap.toString()).build());
                    LogUtil.clearLogSet();
                }
                runOrQueueJob(new JobQueue.Job() {
                    @Override
                    public void run() {
                        CGDataControl.onDestroy();
                    }
                });
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered for that context. The catch swallows that and any other failure, so
                // the rest of the tear-down still runs.
                try {
                    if (netWorkCallBackImp != null) {
                        activity.unregisterReceiver(netWorkCallBackImp);
                    }
                } catch (Exception e) {
                }
                // Clearing the current activity lets a later onCreate pass its early-return guard
                // and set everything up again. It also makes runPendingJobs drain nothing until
                // another activity is set.
                ContextConstantUtils.setCurrentActivity(null);

                // Unregistering here keeps a fresh onCreate from adding a second copy of these
                // callbacks, which would send every event twice.
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                // Removes a pending five-minute recheck, so no recheck broadcast is sent after the
                // launch activity is gone.
                if (mHandlerCallBack != null && mHandlerCallBack.hasMessages(0)) {
                    mHandlerCallBack.removeMessages(0);
                }
                CGCnMediaCoreManager.onDestroy();
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityDestroyed()：return").build());
            }
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityStopped(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityStopped()：" + (activity == null ? "null" : activity.getClass().getName())).build());

            if (!TextUtils.isEmpty(launchActivityName) && launchActivityName.equals(activity.getClass().getName())) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onStop()").build());
                // The stop job clears the session id after CGDataControl.onStop runs. The start
                // callback creates it again, so each visible period has its own id.
                runOrQueueJob(new JobQueue.Job() {
                    @Override
                    public void run() {
                        CGDataControl.onStop();
                        CGSDKBiSession.clearSessionId();
                    }
                });
                CGCnMediaCoreManager.onStop();
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityStopped()：return").build());
            }
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityPaused(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityPaused()").build());

            // Inverted form of the launch-activity check; non-launch activities return before the
            // foreground flag changes.
            if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityPaused()：return").build());
                return;
            }
            // The foreground flag is cleared at once, not in the queued job, so it is correct even
            // while CGDataControl is not yet installed.
            ContextConstantUtils.setIsAppInForeground(false);
            runOrQueueJob(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onPause();
                }
            });
            CGCnMediaCoreManager.onPause();
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityResumed(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityResumed()").build());

            if (!TextUtils.isEmpty(launchActivityName) && launchActivityName.equals(activity.getClass().getName())) {
                Intent intent = activity.getIntent();
                String action = intent.getAction();
                LogUtil.terminal(LogUtil.LogType.d,null,TAG, String.format("onActivityResumed URI action:%s", action));
                // Only VIEW intents are inspected for a deep link. Other actions go straight to
                // refreshing the current activity.
                if (Intent.ACTION_VIEW.equals(action)) {
                    LogUtil.terminal(LogUtil.LogType.d,null,TAG, "Intent.ACTION_VIEW.equals(action)");
                    Uri uri = intent.getData();
                    if (uri != null) {
                        // getScheme() can return null for a relative URI, so the constant is compared first.
                        // The check only runs on a non-null uri.
                        if ("cgweb".equals(uri.getScheme())) {
                            // A copy of the launch intent is stored, so later changes to the
                            // activity's intent do not alter what ContextConstantUtils.onNewIntent
                            // holds.
                            ContextConstantUtils.onNewIntent = (Intent) intent.clone();
                        }
                        LogUtil.terminal(LogUtil.LogType.d,null,TAG, String.format("onActivityResumed URI scheme:%s,host:%s,", uri.getScheme(),uri.getHost()));
                        // The webcode query parameter is read only to log it; it is null when
                        // absent.
                        String payload = uri.getQueryParameter("webcode");
                        LogUtil.terminal(LogUtil.LogType.d,null,TAG, String.format("onActivityResumed URI payload:%s,", payload));
                    } else {
                        LogUtil.terminal(LogUtil.LogType.d,null,TAG, "uri == null");
                    }
                }

                // Reset on every resume, so after another activity has been on top the current
                // activity points at the launch activity again. runPendingJobs and UI posts depend
                // on this.
                ContextConstantUtils.setCurrentActivity(activity);
                ContextConstantUtils.setIsAppInForeground(true);
                runOrQueueJob(new JobQueue.Job() {
                    @Override
                    public void run() {
                        CGDataControl.onResume();
                    }
                });
                CGCnMediaCoreManager.onResume();
                return;
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityResumed()：return").build());
        }


    };
    /**
     * Class name of the launcher activity, set in onCreate. Every lifecycle callback compares
     * against it to ignore other activities.
     */
    private static String launchActivityName;


    /**
     * Marks the launch as opened from a push when the launch intent's extras hold the key
     * google.sent_time. initModulesFromConfig later reads the stored push_reback_open flag and
     * resets it to false. A null intent or null extras leave the flag untouched.
     */
    private static void checkGooglePushOpen(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null){
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null){
            return;
        }
        if (bundle.keySet().contains("google.sent_time")){
            LocalStorageUtils.save(activity,"push_reback_open",Boolean.TRUE);
        }else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("not google push").build());
        }
    }


    /**
     * Runs setup only when no current activity is recorded, so repeated calls do nothing until the
     * launch activity's destroy clears it. The current activity and launchActivityName are set
     * before the callbacks are registered, because the callbacks compare against that name.
     */
    public static void onCreate(final Activity activity, Bundle savedInstanceState) {
        Activity contextActivity = ContextConstantUtils.getCurrentActivity();
        if (contextActivity != null) {
            return;
        }
        ContextConstantUtils.setCurrentActivity(activity);
        launchActivityName = SystemUtil.getLaunchActivityName(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        //try display splash
        SplashUtils.tryFlash();
        //sdk check intent
        handleSdkCheckIntent(activity);
        SystemUtil.getWebAgent();
        checkGooglePushOpen(activity);
        setBytedanceActivity(activity);

        // IS_MEDIA_CN comes from manifest metadata in setBaseParam, so this forwarding depends on
        // preInit or preInitWithCNMedia having run first.
        if (ContextConstantUtils.IS_MEDIA_CN){
            CGCnMediaCoreManager.onActivityCreate(activity);
        }
    }

    /**
     * Reads the cached config_set JSON, which may be null, and passes it to each helper
     * initializer. Each initializer prefers a value in that cached config and otherwise decrypts
     * its bundled option. Firebase setup runs only outside China.
     */
    private static void applyStoredConfig(Context application) {
        String packageName = application.getPackageName();
        String configJson = LocalStorageUtils.retrieve(application, "config_set", null);
        preInitMinorPrivacy(packageName, configJson);
        setIPList(packageName, configJson);
        preInitRum(packageName, configJson);
        initGatewayConfig();
        preInitTga(packageName, configJson);
        initHelpshift(packageName, configJson);
        initSmarthelp(packageName, configJson);
        initAdjust(packageName, configJson);
        if (!ContextConstantUtils.IS_CHINA){
            initFirebase(application);
        }
    }

    /**
     * getDataString returns null when the launch intent has no data URI; the null check stops the
     * prefix test from failing then.
     */
    private static void handleSdkCheckIntent(Activity activity) {
        String dataStr = activity.getIntent().getDataString();
        LogUtil.terminal(LogUtil.LogType.e, null, TAG, "datastr:" + dataStr);
        if (dataStr != null && dataStr.startsWith("sdk_check_settings")) {
            VerificationUtils.staticCheckStart(dataStr, activity);
        }
    }


    /**
     * Treats the active network as usable only when one exists and reports available. On a usable
     * network it records a carrier name, falling back to the SIM operator name when the network
     * operator name is empty, then reports true to onNetWorkChange; otherwise it reports false. A
     * failure while reading the carrier is printed and does not block the state update.
     */
    protected static void updateNetworkState(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String networkOperName = tm.getNetworkOperatorName();
                    if ( TextUtils.isEmpty(networkOperName)){
                        networkOperName =tm.getSimOperatorName();
                    }
                    SystemUtil.setCarryName(networkOperName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("network_change:onAvailed").build());
            isNetWorkStatus = true;
            onNetWorkChange(true);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("network_change:Lost").build());
            isNetWorkStatus = true;
            onNetWorkChange(false);
        }

    }


    /**
     * Creates the recheck handler only once, then builds the filter and receiver. The filter has
     * two actions: system connectivity changes and the SDK's own recheck action. The handler's
     * broadcast therefore reaches this same receiver.
     */
    private static void registerNetworkReceiver(final Application application) {
        if (mHandlerCallBack == null) {
            //延迟重新检测网络
            mHandlerCallBack = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // The recheck is sent as a broadcast, not a direct call, so it goes through
                    // the same receiver path as a real connectivity change.
                    Intent intent = new Intent(NetWorkCallBackImp.ACTION_NETWORK_RECHECK);
                    if (application != null) {
                        application.sendBroadcast(intent);
                    }
                }
            };
        }
        netWorkIntentFilter = new IntentFilter();
        netWorkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netWorkIntentFilter.addAction(NetWorkCallBackImp.ACTION_NETWORK_RECHECK);
        netWorkCallBackImp = new NetWorkCallBackImp();
        // From API 33 the overload with RECEIVER_NOT_EXPORTED is used, so broadcasts from other
        // apps cannot reach this receiver; older levels use the two-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(netWorkCallBackImp, netWorkIntentFilter);
        } else {
            application.registerReceiver(netWorkCallBackImp, netWorkIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        Log.e(TAG, "registerReceiver");
    }

    /**
     * Records availability only when it changes. When offline, it schedules a recheck. When
     * online, it reloads the config after a pro install, or runs a deferred install, then cancels
     * the recheck and checks domain connectivity. CGDataControl is told only after some real
     * change has happened.
     */
    protected static void onNetWorkChange(boolean netWorkState) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("netWorkChange").build());

        if (SystemUtil.isNetWorkAvailable != netWorkState) {
            SystemUtil.isNetWorkAvailable = netWorkState;
            networkChanged = true;
        }
        if (!netWorkState) {
            // mHandlerCallBack is non-null here because preInit calls registerNetworkReceiver
            // before updateNetworkState. The delay is 1000 × 60 × 5 = 300000 ms, five minutes.
            // Each offline report queues another message.
            CGSdk.mHandlerCallBack.sendEmptyMessageDelayed(0, 1000 * 60 * 5);
            //网络切换到离线，安装Pro链路配置
            if (pendingNetChange) {
                // The flag is cleared before install runs, so install cannot start the same
                // deferred install a second time through this path.
                pendingNetChange = false;
                install(savedSettings, savedListener);
            }
        } else {
            // After an offline pro install has set sdkProInstalled, regaining network loads the
            // remote config. It calls initModulesFromConfig with false, which sets sdkInstalled,
            // clears sdkProInstalled and calls pendingInstallListener.onSuccess a second time.
            if (isSdkProInstalled()) {
                ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onError(final CGError error) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                        pendingInstallListener.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject config) {
                        initModulesFromConfig(config, pendingInstallListener, false);
                    }
                });
            } else if (pendingNetChange) {
                pendingNetChange = false;
                install(savedSettings, savedListener);
            }
            if (mHandlerCallBack != null && mHandlerCallBack.hasMessages(0)) {
                mHandlerCallBack.removeMessages(0);
            }
            // Runs on every online report, not only on a change, so domain checks repeat whenever
            // the receiver fires while connected.
            CGDomainConnectivityChecker.getInstance().networkSwitchingDomainConnectivity();
        }
        if (networkChanged){
            CGDataControl.onNetWorkConnect(netWorkState);
        }
    }


    /**
     * Runs only when the bundled RUM option is non-null. If the cached config has a rum key, that
     * plain JSON string is used: it is initialized when non-empty and the method returns.
     * Otherwise the option is JSON keyed by environment, and that entry is decrypted with the
     * package key. For example, the cached config {"rum":""} sets isCfg but leaves the string
     * empty, so only the null log runs.
     */
    public static void preInitRum(String packageName, String cfgStr) {
        try {
            String rumStr = CGOptions.getInstance().getRum();
            if (rumStr != null) {
                boolean isCfg = false;
                if (!TextUtils.isEmpty(cfgStr)) {
                    JSONObject cfgJson = new JSONObject(cfgStr);
                    if (cfgJson.has("rum")) {
                        rumStr = cfgJson.optString("rum", "");
                        isCfg = true;
                        if (!TextUtils.isEmpty(rumStr)) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("rumConfig is rumString:" + rumStr).build());
                            CGRum.getInstance().initialize(new JSONObject(rumStr));
                        }
                    }
                }
                if (!TextUtils.isEmpty(rumStr)) {
                    if (isCfg) {
                        return;
                    }
                    // getEnvironment returns production or sandbox, as set in
                    // readEnvironmentConfig, so only that entry of the option object is decrypted.
                    rumStr = DeviceUtils.decryptAES(new JSONObject(rumStr).getString(RuntimeConstantsUtils.getEnvironment()), String.format("%s..", packageName));
                    // A decrypted {} means no config for this environment, and RUM is not
                    // initialized.
                    if (!TextUtils.isEmpty(rumStr) && !"{}".equals(rumStr)) {
                        CGRum.getInstance().initialize(new JSONObject(rumStr));
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("rumConfig is :" + rumStr).build());
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("rumConfig is null").build());
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("RUM install exception:" + e.getMessage()).build());
        }
    }

    /**
     * Cached config wins only when the marketing adapters text contains the quoted name
     * thinkinggame. The quotes mean it must be a whole JSON string item, such as ["thinkinggame"].
     * The bundled option is decrypted as one string, not per environment, and an empty or {}
     * result skips initialization.
     */
    public static void preInitTga(String packageName, String cfgStr) {
        try {
            String tgaStr = CGOptions.getInstance().getTga();
            if (tgaStr != null) {
                boolean isCfg = false;
                if (!TextUtils.isEmpty(cfgStr)) {
                    JSONObject cfgJson = new JSONObject(cfgStr);
                    if (cfgJson.has("marketing")) {
                        JSONObject adjustJson = cfgJson.getJSONObject("marketing");
                        if (adjustJson.has("adapters") && adjustJson.getString("adapters").contains("\"thinkinggame\"")) {
                            tgaStr = adjustJson.getString("thinkinggame");
                            isCfg = true;
                        }
                    }
                }

                if (!TextUtils.isEmpty(tgaStr) && !"{}".equals(tgaStr)) {
                    if (!isCfg) {
                        tgaStr = DeviceUtils.decryptAES(tgaStr, String.format("%s..", packageName));
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs(LogUtil.getJsonFormate(tgaStr, "tgaString is :" + tgaStr)).build());
                    // The helper is reached by class name through reflection, so this class
                    // compiles without the marketing module.
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper", "initialize", new Class[]{JSONObject.class}, new JSONObject(tgaStr));
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("tgaConfig is null").build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("thinkinggame install exception:" + e.getMessage()).build());
        }

    }

    /**
     * Domain checker flags from the cached config are always applied first. The IP list itself
     * always comes from the bundled option, decrypted with the package key and parsed with Gson. A
     * JSON array or any non-object is logged and not registered. Any exception, including a
     * malformed cached config, is logged and ends the method.
     */
    public static void setIPList(String packageName, String cfgStr) {
        try {
            if (!TextUtils.isEmpty(cfgStr)) {
                JSONObject cfgJson = new JSONObject(cfgStr);
                setDomainConnectivityParams(cfgJson);
            }
            String ipList = CGOptions.getInstance().getIPInfo();
            if (ipList != null) {
                if (!TextUtils.isEmpty(ipList)) {
                    ipList = DeviceUtils.decryptAES(ipList, String.format("%s..", packageName));
                    if (!TextUtils.isEmpty(ipList) && !"{}".equals(ipList)) {
                        JsonElement jsonElement = JsonParser.parseString(ipList);
                        if (jsonElement.isJsonObject()) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            CGDomainConnectivityChecker.getInstance().registerIPList(jsonObject);
                        }else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("setIPList JSONArray 格式错误！").build());
                        }
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("setIPList is :" + ipList).build());
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("IPList install exception:" + e.getMessage()).build());
        }

    }

    /**
     * Runs only when the bundled option is non-empty. It uses compliancesuite.minor_privacy from
     * the cached config when that object exists; otherwise it decrypts the environment entry of
     * the bundled option. Missing keys read as null through opt calls. A parse failure is logged
     * rather than thrown.
     */
    public static void preInitMinorPrivacy(String packageName, String cfgStr) {
        try {
            String minorPrivacy = CGOptions.getInstance().getMinorPrivacy();
            if (!TextUtils.isEmpty(minorPrivacy)) {
                JSONObject minor_privacy = null;
                if (!TextUtils.isEmpty(cfgStr)) {
                    JSONObject compliancesuite = new JSONObject(cfgStr).optJSONObject("compliancesuite");
                    if (compliancesuite != null) {
                        minor_privacy = compliancesuite.optJSONObject("minor_privacy");
                    }
                }

                // optJSONObject returns null both when the key is missing and when its value is
                // not an object, so either case falls back to the bundled option.
                if (minor_privacy == null) {
                    String env = new JSONObject(minorPrivacy).optString(RuntimeConstantsUtils.getEnvironment());
                    minor_privacy = new JSONObject(DeviceUtils.decryptAES(env, String.format("%s..", packageName)));
                }
                LogUtil.terminal(LogUtil.LogType.d,null,TAG,"preInitMinorPrivacy is :"+ minor_privacy);
                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.compliancesuite.minorprivacy.CGMinorprivacyHelper", "initialize", new Class[]{JSONObject.class}, minor_privacy);
            }else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("preInitMinorPrivacy is null").build());
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("preInitMinorPrivacy exception:" + e.getMessage()).build());
        }

    }

    private static void initGatewayConfig() {
        String pathGateway = "CGSDK_gateway_config";
        // Reads from the active context rather than the application passed to applyStoredConfig.
        // An empty default leaves the gateway host unchanged.
        String umbraGateway = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), pathGateway, "");
        if (!TextUtils.isEmpty(umbraGateway)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, TAG).logLevel(CGLog.LogLevel.d).logs("requestProConfig " + "umbra_gateway").build());
            ConfigUtils.setUmbraGatewayHost(umbraGateway);
        }
    }

    public static void initGatewayNetworkManager(Context application, String appid, String secret) {
    }

    /**
     * China only. The channel is read with a fallback literal and recorded as the BI install
     * source before the reflective initialize. The last argument is true outside production.
     */
    public static void initBugly(Context application) {
        if (ContextConstantUtils.IS_CHINA) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("start initBugly: " + ContextConstantUtils.IS_CHINA).build());
            String bugly_id = CGOptions.getInstance().getBugly_id();
            String channel = ChannelUtil.getChannel(application, "funplus");
            CGBi.getInstance().setInstallSource(channel);
            ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bugly.CGBuglyHelper", "initialize",
                    new Class[]{Context.class, String.class, String.class, boolean.class},
                    application, bugly_id, channel, !RuntimeConstantsUtils.isProduction());
        }
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void setConfigEndpointBackup(String host) {
        RuntimeConstantsUtils.setConfigEndpointBackup(host);
    }

    /**
     * Must run after readEnvironmentConfig, because it picks domains.<environment> from the
     * decrypted constants. Any failure is printed, and the URL holder is left as it was.
     */
    private static void setUrlConfig(Context context) {
        try {
            String domainConfigCipherText = DeviceUtils.decryptAES(CGOptions.getInstance().getConstants(),
                    getPackageKey(context));

            String domainConfigStr = new JSONObject(domainConfigCipherText).getJSONObject("domains").getString(RuntimeConstantsUtils.getEnvironment());

            Log.e(TAG, "setUrlConfig: ");
            CGUrlConfigHolder.initFromJson(domainConfigStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the decryption key used across this class: the package name followed by two dots. For
     * example, com.example.game gives com.example.game... Media builds may override the name with
     * a configured package name when that name is non-empty and differs.
     */
    private static String getPackageKey(Context context) {
        String packageName = context.getPackageName();
        if (ContextConstantUtils.IS_MEDIA_CN) {
            String customPackageName = CGOptions.getInstance().getPackageName();
            if (!TextUtils.isEmpty(customPackageName) && !packageName.equals(customPackageName)) {
                packageName = customPackageName;
            }
        }
        return String.format("%s..", packageName);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserLogin(final String userID) {
        CGDataControl.logUserLogin(userID);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logNewUser(final String userID) {
        CGDataControl.logNewUser(userID);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserInfoUpdate(final UserInfo userInfo) {
        // Media builds forward the user info to the media manager first; CGDataControl is always
        // told.
        if (ContextConstantUtils.IS_MEDIA_CN) {
            CGCnMediaCoreManager.updateUserInfo(userInfo);
        }

        CGDataControl.logUserInfoUpdate(userInfo);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserLogout() {
        CGDataControl.logUserLogout();
    }

    //region Lifecycle
    public static void onApplicationCreate(Application application) {

        Log.d(TAG, "onApplicationCreate: ");

        //For global
        List<String> globalClass = new ArrayList<>(Arrays.asList(ModuleClassNames.GLOBAL));
        //For China Mainland or overseas
        globalClass.addAll(ContextConstantUtils.IS_CHINA ? Arrays.asList(ModuleClassNames.CHINA) : Arrays.asList(ModuleClassNames.OVERSEAS));
        // Calls onCreate(Context) by reflection on every class in the global list plus either the
        // China or the overseas list, chosen by IS_CHINA. IS_CHINA must already be set, which
        // preInit does through setBaseParam.
        for (String moduleClassName : globalClass) {
            ReflectionUtils.invokeInstanceMethod(moduleClassName, "onCreate", new Class[]{Context.class}, application);
        }

    }

    public static void onNewIntent(Activity activity, Intent intent) {
        CGCnMediaCoreManager.onNewIntent(activity, intent);
    }

    /**
     * Queued, so a referrer that arrives before install is delivered to CGDataControl once
     * installation completes.
     */
    public static void onInstallReferrerReceiver(final Context context, final Intent intent) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onInstallReferrerReceiver()").build());
        runOrQueueJob(new JobQueue.Job() {
            @Override
            public void run() {

                CGDataControl.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityResult()").build());
        // The given activity becomes current, so queued jobs and later UI posts target it. The
        // media manager gets the result at once; CGDataControl and the photo helper get it through
        // the job queue.
        ContextConstantUtils.setCurrentActivity(activity);

        CGCnMediaCoreManager.onActivityResult(requestCode, resultCode, data);
        runOrQueueJob(new JobQueue.Job() {
            @Override
            public void run() {
                CGDataControl.onActivityResult(requestCode, resultCode, data);
                PhotoUtil.getInstance().reqeustPhoto(requestCode, data);
            }
        });
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Not queued: the result goes to CGDataControl whether or not the SDK is installed.
        CGDataControl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //endregion

    //region Custom Event
    public static void traceData(final String name, final JSONObject event, final int placement) {
        // Passed straight through without queuing, so events sent before install reach
        // CGDataControl as they are.
        CGDataControl.traceData(name, event, placement);
    }

    //endregion Custom Event

    //region SDK Initialization
    private static void readEnvironmentConfig(ApplicationInfo applicationInfo) {
        // Bundle.getBoolean returns false for a missing key, so a manifest without
        // dd_sdk_environment_production runs in sandbox. A value of true gives the environment
        // string production.
        boolean production = applicationInfo.metaData.getBoolean("dd_sdk_environment_production");
        String enviromentStr = production ? "production" : "sandbox";

        RuntimeConstantsUtils.setProduction(production);
        RuntimeConstantsUtils.setEnvironment(enviromentStr);
    }

    private static void readUnitySdkVersion(ApplicationInfo applicationInfo) {
        // Null when the manifest has no dd_sdk_unity_version entry.
        String unitySdkVersion = applicationInfo.metaData.getString("dd_sdk_unity_version");
        ContextConstantUtils.setUnitySdkVersion(unitySdkVersion);
    }

    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    public static boolean isSdkProInstalled() {
        return sdkProInstalled;
    }

    /**
     * Both start false. Every write in this class sets one of them true and the other false, so at
     * most one is true. runOrQueueJob treats either one as installed.
     */
    private static boolean sdkInstalled;
    private static boolean sdkProInstalled;

    /**
     * Listener kept by installOffline, so onNetWorkChange can report the result of a later config
     * reload.
     */
    private static OnInstallSdkListener pendingInstallListener;
    /**
     * Set by installOffline when it defers for lack of network. onNetWorkChange clears it and
     * calls install again with the saved arguments.
     */
    private static boolean pendingNetChange;

    /**
     * Saved by install only when isNetWorkStatus is false; these are the arguments a deferred
     * install is retried with.
     */
    private static OnInstallSdkListener savedListener;
    private static CGSettings savedSettings;

    @ApiAnnotation(clazz = "CGSdk")
    public static void install(CGSettings settings, final OnInstallSdkListener listener) {
        LogUtil.terminal(LogUtil.LogType.d,null,TAG,"start sdk install ");
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (ContextConstantUtils.IS_CHINA && !LocalStorageUtils.getPrivacyAgreementStatus(activity)) {
            listener.onError(CGError.CGNotAgreeingUserPrivacy);
            return;
        }
        // preInit runs its body only the first time, so calling install again does not re-register
        // receivers.
        preInit(activity.getApplication());
        CGError error = CGError.ErrorUnspecific;
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("install-start").eTag("install-start-" + ContextConstantUtils.IS_CHINA).logs("start sdk install").build());

            if (!isNetWorkStatus) {
                savedListener = listener;
                savedSettings = settings;
            }

            String packageName = activity.getPackageName();
            if (ContextConstantUtils.IS_MEDIA_CN) {
                String customPackageName = CGOptions.getInstance().getPackageName();
                if (!TextUtils.isEmpty(customPackageName) && !packageName.equals(customPackageName)) {
                    packageName = customPackageName;
                }
            }
            LogUtil.terminal(LogUtil.LogType.d,null,TAG,"finally packagename : " + packageName);
            String cipherText = CGOptions.getInstance().getSecret_android_game();
            String key = String.format("%s..", packageName);

            // The decrypted game config must hold game_id and game_key. A missing key throws
            // JSONException, which the catch treats as an unspecific error.
            String config = DeviceUtils.decryptAES(cipherText, key);
            JSONObject jsonObject = new JSONObject(config);
            String gameId = jsonObject.getString("game_id");
            String gameKey = jsonObject.getString("game_key");

            String proConfigCipherText = RuntimeConstantsUtils.isProduction() ?
                    CGOptions.getInstance().getSecret_android_production() :
                    CGOptions.getInstance().getSecret_android_sandbox();
            String proConfigStr = DeviceUtils.decryptAES(proConfigCipherText, String.format("%s..", packageName));
            JSONObject proConfigJson = new JSONObject(proConfigStr);
            // The key name is built from the environment: in production it is
            // proConfig_android_production, in sandbox proConfig_android_sandbox.
            String proConfig = proConfigJson.getString(String.format("proConfig_android_%s", RuntimeConstantsUtils.getEnvironment()));
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).methodName("install").eTag("install-call").currentState(TextUtils.isEmpty(proConfig) ? "online" : "offline").logs("gameType:" + (TextUtils.isEmpty(proConfig) ? "online" : "offline")).build());
            if (TextUtils.isEmpty(proConfig)){
                if (ContextConstantUtils.IS_MEDIA_CN) {
                    LogUtil.terminal(LogUtil.LogType.d,null,TAG,"IsMediaCN : true");
                    installCnMedia(activity, gameId, gameKey, settings, listener);
                }else {
                    installOnline(activity, gameId, gameKey, settings, listener);
                }
            }else {
                installOffline(activity, gameId, gameKey, settings, listener, proConfig);
            }
            return;

        }catch (Exception exception) {
            CGNormalReportLog.Builder builder;
            // IOException becomes ConfigFileNotExistError. The listed decryption exceptions become
            // ConfigFileParsingfailure, with the message attached. Anything else, JSON errors
            // included, keeps ErrorUnspecific, with the message attached.
            if (exception instanceof IOException) {
                error = CGError.ConfigFileNotExistError;
                builder = new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs(error.toJsonString());
            } else if (exception instanceof UnsupportedEncodingException
                    || exception instanceof NoSuchAlgorithmException
                    || exception instanceof NoSuchPaddingException
                    || exception instanceof InvalidKeyException
                    || exception instanceof BadPaddingException
                    || exception instanceof IllegalBlockSizeException) {
                error = CGError.ConfigFileParsingfailure;
                error.setExtra(exception.getLocalizedMessage());
                builder = new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("install").eTag("sdk-exception").eventParams(settings.toString()).errorCode(error.getErrCode()).logs(exception.toString());
            } else {
                error.setExtra(exception.getLocalizedMessage());
                builder = new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("install").eTag("sdk-exception").eventParams(settings.toString()).errorCode(error.getErrCode()).logs(exception.toString());

            }
            LogUtil.terminal(builder.build());
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).errorCode(error.getErrCode()).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").logs("install sdk-exception:" + error.toJsonString()).build());

            listener.onError(error);
        }
    }


    /**
     * China only. Passes the launch activity to the marketing helper by reflection, so the helper
     * can work without a compile-time dependency.
     */
    private static void setBytedanceActivity(Activity activity) {
        if (ContextConstantUtils.IS_CHINA){
            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.bytedancedatalink.CGBytedanceDatalinkHelper", "setActivity", new Class[]{Activity.class}, activity);
        }
    }

    /**
     * Initializes the Firebase app statically by reflection, then tells the analytics helper,
     * again by reflection. applyStoredConfig calls this only outside China.
     */
    private static void initFirebase(Context context) {
        ReflectionUtils.invokeStaticMethod("com.google.firebase.FirebaseApp", "initializeApp", new Class[]{Context.class}, context);
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper", "inited",  new Class[]{ Context.class }, context);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void setDebug(boolean debug) {
        LogUtil.setIsDebug(debug);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void startGameServer() {
        // Reflective static call with no parameter types, so the BI module is called without a
        // direct dependency.
        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.CGBi", "startGameServer", null);
    }

    /**
     * Switches the process to offline mode before anything else, and keeps the listener and pro
     * config for later use. If isNetWorkStatus is already set, it continues through installOnline
     * at once; otherwise it sets pendingNetChange, so the next network report retries install.
     */
    private static void installOffline(final Activity activity, final String gameid, final String gamekey, final CGSettings settings, final CGSdk.OnInstallSdkListener listener, final String proConfig) {

        ContextConstantUtils.setIsOffLineMode(true);
        if (TextUtils.isEmpty(proConfig)) {
            listener.onError(CGError.ProConfigEmptyError);
            return;
        }

        //1.解析Proconfig
        //2.离线状态初始化
        pendingInstallListener = listener;
        onLineConfig = proConfig;
        if (isNetWorkStatus) {
            installOnline(activity, gameid, gamekey, settings, pendingInstallListener);
        } else {
            pendingNetChange = true;
        }
    }

    /**
     * Throws when listener is null. If sdkInstalled is already set, it calls onSuccess at once and
     * does nothing more; sdkProInstalled alone does not count. Otherwise it sets the constants and
     * then takes one of three config paths: media, offline without network, or remote.
     */
    private static void installOnline(final Activity activity, final String gameid, final String gamekey, final CGSettings Settings, final CGSdk.OnInstallSdkListener listener) {

        if (listener == null) {
            throw new RuntimeException("exception:caltanix listener is null");
        }
        // The extra permissions are requested at most once per call, before any install state is
        // checked, and only when setExtraPermission stored a non-empty list.
        if (extraPermission != null && extraPermission.size() > 0) {
            PermissionUtil.requestPermission(activity, extraPermission);
        }
        if (isSdkInstalled()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CGSdk.install() is called more than once, please check your codes.").build());
            listener.onSuccess();
        } else {
            ContextConstantUtils.initialize(activity, gameid, gamekey);
            RuntimeConstantsUtils.update(Settings);
            LocalStorageUtils.saveFirstLaunchIfNeed(activity);
            Log.d(TAG, "netWorkChange isOffLineMode()" + ContextConstantUtils.isOffLineMode() + "SystemUtil.isNetWorkAvailable in：" + SystemUtil.isNetWorkAvailable);
            if (ContextConstantUtils.IS_MEDIA_CN) {
                Log.d(TAG, "IsMediaCN : true");
                CGCnMediaCoreManager.initialize(new CGCallback() {
                    @Override
                    public void onError(CGError error) {
                        LogUtil.terminal(LogUtil.LogType.e,null, TAG, "CGCnMediaCore initialize fail:"+error.toJsonString());
                        listener.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject dictionary) {
                        LogUtil.terminal(LogUtil.LogType.e,null, TAG, String.format("CGCnMediaCore.initialize success channelid:%d,channelname:%s", CGCnMediaCoreManager.getChannelId(),CGCnMediaCoreManager.getChannelName()));

                        ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                            @Override
                            public void onError(final CGError error) {
                                VerificationUtils.FunctionSendToPc("result", "Failed to install CaltaNix SDK：" + error.toJsonString(), 0);
                                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                                listener.onError(error);
                            }

                            @Override
                            public void onSuccess(JSONObject config) {
                                initModulesFromConfig(config, listener, false);
                            }
                        });
                    }
                });
            }else if (ContextConstantUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
                Log.d(TAG, "netWorkChange isOffLineMode() && !SystemUtil.isNetWorkAvailable in");
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("network_change!!!" + "NetworkUtils.isNetWorkAvailable").build());
                // Offline without network loads the stored pro config instead of a remote one. A
                // missing sdk_inited key leaves isFirstInstall true. "sdk_inited": false also
                // gives true, which leads to the pro install state. "sdk_inited": true gives
                // false, which leads to the normal installed state.
                ConfigUtils.loadConfig(onLineConfig, new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onError(final CGError error) {

                        VerificationUtils.FunctionSendToPc("result", "offline Failed to install CaltaNix SDK:" + error.toJsonString(), 0);
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());

                        Activity contextActivity = ContextConstantUtils.getCurrentActivity();
                        // This error callback posts the listener call to the UI thread; the other
                        // paths call the listener on whatever thread delivers the callback.
                        contextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(error);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(JSONObject config) {
                        VerificationUtils.FunctionSendToPc("result", "offline Success to Pro Install CaltaNix SDK", 1);
                        boolean isFirstInstall = true;
                        if (config.has("sdk_inited")) {
                            try {
                                isFirstInstall = !config.getBoolean("sdk_inited");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        initModulesFromConfig(config, listener, isFirstInstall);
                    }
                });
            } else {
                Log.d(TAG, "netWorkChange out");
                ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onError(final CGError error) {
                        VerificationUtils.FunctionSendToPc("result", "Failed to install CaltaNix SDK：" + error.toJsonString(), 0);
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                        listener.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject config) {
                        initModulesFromConfig(config, listener, false);
                    }
                });
            }
        }

    }

    /**
     * Same preparation as installOnline, but returns after the already-installed onSuccess. The
     * config loads only after the media manager initializes successfully, and a media failure goes
     * straight to the listener.
     */
    private static void installCnMedia(final Activity activity, final String gameid, final String gamekey, CGSettings Settings, final CGSdk.OnInstallSdkListener listener) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CGSdk.installMedia() is called.").build());

        if (listener == null) {
            throw new RuntimeException("exception:caltanix listener is null");
        }
        if (extraPermission != null && extraPermission.size() > 0) {
            PermissionUtil.requestPermission(activity, extraPermission);
        }
        if (isSdkInstalled()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CGSdk.install() is called more than once, please check your codes.").build());
            listener.onSuccess();
            return;
        }
        ContextConstantUtils.initialize(activity, gameid, gamekey);
        RuntimeConstantsUtils.update(Settings);
        LocalStorageUtils.saveFirstLaunchIfNeed(activity);
        Log.d(TAG, "netWorkChange isOffLineMode()" + ContextConstantUtils.isOffLineMode() + "SystemUtil.isNetWorkAvailable in：" + SystemUtil.isNetWorkAvailable);

        CGCnMediaCoreManager.initialize(new CGCallback() {
            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e,null, TAG, "CGCnMediaCore initialize fail:"+error.toJsonString());
                listener.onError(error);
            }

            @Override
            public void onSuccess(JSONObject dictionary) {
                LogUtil.terminal(LogUtil.LogType.e,null, TAG, String.format("CGCnMediaCore.initialize success channelid:%d,channelname:%s", CGCnMediaCoreManager.getChannelId(),CGCnMediaCoreManager.getChannelName()));

                ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onError(final CGError error) {
                        VerificationUtils.FunctionSendToPc("result", "Failed to install CaltaNix SDK：" + error.toJsonString(), 0);
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                        listener.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject config) {
                        initModulesFromConfig(config, listener, false);
                    }
                });
            }
        });
    }

    /**
     * Permissions that installOnline and installCnMedia request; null until setExtraPermission
     * stores a list.
     */
    private static ArrayList<String> extraPermission;

    public static void setExtraPermission(Context unityContext, ArrayList<String> permission) {
        // Runtime permission requests apply only from API level 23, so lower targets keep the
        // previous value and only log.
        if (unityContext.getApplicationInfo().targetSdkVersion >= 23) {
            extraPermission = permission;
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("requestExtraPermission system version or targetsdkversion low 23").build());
        }
    }

    /**
     * Applies the device settings under config, then sets up every module named in modules, marks
     * the SDK installed and drains queued jobs. isInitSdk selects the pro state, in which
     * sdkProInstalled is set; otherwise sdkInstalled is set. Any parse error outside the
     * per-module try reports SdkNotInstall to the listener.
     */
    private static void initModulesFromConfig(JSONObject config, final OnInstallSdkListener listener, final boolean isInitSdk) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("modulesInitFormConfig start").build());

        try {
            if (config.has("config")) {
                JSONObject androidJsonObject = config.getJSONObject("config");
                if (androidJsonObject.has("android_update_guid")) {
                    if (androidJsonObject.getBoolean("android_update_guid")) {
                        DeviceUtils.updateGuid(ContextConstantUtils.getCurrentContext());
                    }
                }
                if (androidJsonObject.has("log_white_list")) {
                    JSONArray logWhiteListArray = androidJsonObject.getJSONArray("log_white_list");
                    String androidId = DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext());
                    String gameVersionName = DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity());
                    LogUtil.setInWhileList(false);
                    String arrayStr = logWhiteListArray.toString();
                    // Matches quoted items in the whitelist's JSON text. For example, the list
                    // ["1.2.0"] with game version 1.2.0 contains the text "1.2.0" in quotes and
                    // matches. The quotes also keep version 1.2 from matching inside "1.2.0". The
                    // all or ALL entry matches every device.
                    if (arrayStr.contains("\"all\"") || arrayStr.contains("\"ALL\"") ||
                            (!TextUtils.isEmpty(androidId) && arrayStr.contains(String.format("\"%s\"", androidId))) ||
                            (!TextUtils.isEmpty(gameVersionName) && arrayStr.contains(String.format("\"%s\"", gameVersionName)))) {
                        LogUtil.setInWhileList(true);
                    }
                }

                if (androidJsonObject.has("is_open_anr_watchdog")){
                    boolean isOpenAnrWatchdog = androidJsonObject.getBoolean("is_open_anr_watchdog");
                    // The ANR switch is always stored. The duration and interval are stored only
                    // when the switch is on and each key is present.
                    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),ANRWatchDog.KEY_ISOPENANRWATCHDOG,isOpenAnrWatchdog);
                    if (isOpenAnrWatchdog) {
                        if (androidJsonObject.has("anr_duration")){
                            int anr_duration = androidJsonObject.getInt("anr_duration");
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),ANRWatchDog.KEY_DURATION, anr_duration);
                        }
                        if (androidJsonObject.has("anr_timeout_interval")){
                            int anr_timeout_interval = androidJsonObject.getInt("anr_timeout_interval");
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),ANRWatchDog.KEY_TIMEOUTINTERVAL, anr_timeout_interval);
                        }
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG,CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.w).methodName("anrWatchDogConfig").eTag("install-call").logs(androidJsonObject.toString()).build());
                }
                if (androidJsonObject.has("publishing_mode")){
                    ContextConstantUtils.IS_VERSION_SIGNATURE = androidJsonObject.getBoolean("publishing_mode");
                }
            }
            JSONArray modulesJson = config.getJSONArray("modules");
            VerificationUtils.FunctionSendToPc("modules_list", modulesJson.toString(), 0);
            for (int i = 0, size = modulesJson.length(); i < size; i++) {
                final String moduleName = modulesJson.getString(i);
                // This lookup sits outside the per-module try, so a module listed without a
                // matching object fails the whole method with SdkNotInstall.
                final JSONObject moduleConfig = config.getJSONObject(moduleName);
                try {
                    final BaseModule module = CGDataControl.getModuleByName(moduleName);
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs(module.getModuleName() + "mode has config").build());

                    // Modules that need no login are initialized on the UI thread and marked
                    // enabled only if initialize succeeds. The others are kept with their config
                    // as pending for later.
                    if (!module.isUserLoginRequired()) {
                        Activity activity = ContextConstantUtils.getCurrentActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    module.initialize(moduleConfig);
                                    CGDataControl.putEnabledModule(moduleName, module);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        CGDataControl.putPendingModules(moduleName, moduleConfig);
                    }

                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs(moduleName + " module init fail，check config again" + " - ClassNotFoundException").build());
                }
            }

            boolean isPushReBackOpen = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getCurrentActivity(), "push_reback_open", false);

            if (isPushReBackOpen) {
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG,CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("modulesInitFormConfig").eTag("install-call").logs("pushOpen:"+ isPushReBackOpen).build());
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("push back open").build());

                    // The push flag is wiped and rewritten as false, so only the first install
                    // after a push-opened launch sees it.
                    LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "push_reback_open");
                    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "push_reback_open", Boolean.FALSE);
                    LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getCurrentActivity(), "push_reback_open", false);
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG,CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("modulesInitFormConfig").eTag("sdk-exception").logs(String.format("tag:%s,%s",TAG,e.getMessage())).build());
                }
            }
            CGDataControl.onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("install-success").eTag("install-success" + ContextConstantUtils.IS_CHINA).logs("install-success").build());
            Activity activity = ContextConstantUtils.getCurrentActivity();
            // The final step runs on the UI thread. In the pro state the listener is called before
            // the queue drains. In the normal state the queue drains first, and the version check
            // runs only here. A normal install when sdkInstalled is already set changes nothing
            // and only logs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInitSdk) {
                        sdkProInstalled = true;
                        sdkInstalled = false;
                        VerificationUtils.FunctionSendToPc("result", "Success to Install CaltaNix SDK", 1);
                        listener.onSuccess();
                        runPendingJobs();
                        if (ContextConstantUtils.IS_CHINA) {
                            CGBi.getInstance().sdkInnerEventReport("game_start", BiSingleEventName.self_attribution_event, new JSONObject().toString());
                        }
                        return;
                    } else {
                        if (!isSdkInstalled()) {
                            sdkProInstalled = false;
                            sdkInstalled = true;
                            runPendingJobs();
                            VerificationUtils.FunctionSendToPc("result", "Success to Install CaltaNix SDK", 1);
                            listener.onSuccess();
                            checkGameVersion(config);
                            if (ContextConstantUtils.IS_CHINA) {
                                CGBi.getInstance().sdkInnerEventReport("game_start", BiSingleEventName.self_attribution_event, new JSONObject().toString());
                            }
                        }
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("modulesInitFormConfig").eTag("install-success").currentState(SystemUtil.isNetWorkAvailable ? "online" : "offline").logs(String.format("CaltaNix SDK version:%s Enabled modules: %s Pending modules: %s", ContextConstantUtils.getSdkVersion(), CGDataControl.getEnabledModules().keySet(), CGDataControl.getPendingModules().keySet())).build());
                }
            });

            // Runs on the calling thread right after the post, so the config can be cached before
            // the UI runnable runs.
            ContextConstantUtils.setNormalKV("core_fpcs_config",config);
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("The configuration document is not in a well format.").build());
            e.printStackTrace();
            listener.onError(CGError.SdkNotInstall);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).errorCode(CGError.SdkNotInstall.getErrCode()).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").logs("The configuration error， sdk-exception:" + CGError.SdkNotInstall.toJsonString()).build());
        }
    }

    /**
     * Outside production it only checks the common params strictly and returns. In production the
     * SDK passes when verified_sdk_version contains the quoted item all or the quoted SDK version;
     * a missing array fails. The game passes when verified_version contains all or the quoted game
     * version. Each failure shows one alert and stops.
     */
    private static void checkGameVersion(JSONObject config) {
        // Production.name() lowercased is production, the same string readEnvironmentConfig
        // stores, so only production builds reach the version checks.
        if (!RuntimeConstantsUtils.getEnvironment().equals(CGSettings.EnviromentType.Production.name().toLowerCase(Locale.getDefault()))) {
            CheckDDCommonJsonParamsUtil.checkDDCommonParams(config, true);
            return;
        }
        try {
            String versionName = DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity());
            String sdkVersion = ContextConstantUtils.getSdkVersion();

            JSONObject configDict = config.getJSONObject("config");
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkGameVersion").eTag("checkGameVersion").eventParams(configDict.toString()).logs(String.format("Game versionName: %s\nCaltaNix SDK version: %s\nCaltaNix SDK configDict: %s", versionName, sdkVersion, configDict.toString())).build());
            JSONArray versionString = configDict.optJSONArray("verified_sdk_version");
            boolean sdkIsChecking = true;
            if (versionString != null) {
                sdkIsChecking = !(versionString.toString().contains("\"all\"") || versionString.toString().contains(String.format("\"%s\"", sdkVersion)));
            }
            CheckDDCommonJsonParamsUtil.checkDDCommonParams(config, sdkIsChecking);
            if (sdkIsChecking) {
                showVersionAlert("CaltaNix SDK");
                return;
            }
            if (!configDict.has("verified_version")) {
                showVersionAlert("Game");
                return;
            }

            JSONArray gameVersionCheckedList = configDict.getJSONArray("verified_version");
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Game Version:" + String.format("\"%s\"", versionName)).build());
            if (!(gameVersionCheckedList.toString().contains("all") || gameVersionCheckedList.toString().contains(String.format("\"%s\"", versionName)))) {
                showVersionAlert("Game");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("The configuration error" + e.getMessage()).build());
        }
    }

    /**
     * Does nothing when no activity is current. The dialog's click listener is empty, so the alert
     * only warns and blocks nothing.
     */
    private static void showVersionAlert(final String key) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SuperDialog.onDialogClickListener callback = new SuperDialog.onDialogClickListener() {
                        @Override
                        public void click(boolean isLeft, int position) {
                        }
                    };

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CaltaNix SDK showVersionAlter!!!! ").build());
                    SuperDialog superDialog = new SuperDialog(ContextConstantUtils.getCurrentActivity());

                    String message = "[caltanix] " + key + " current version is under development. please contact the platform group to modify the status after the test is passed.";
                    superDialog.setTitle("warning").setContent(message).setListener(callback).show();
                }
            });
        }
    }
    //endregion

    //region Third Party

    @ApiAnnotation(clazz = "CGSdk")
    public static void reportExceptionToCrashlytics(Exception exception) {

        // The crash report is sent only when the static getInstance call returns an object;
        // failures in recordException are printed.
        Object crashlyticsSingleton = ReflectionUtils.invokeStaticMethod("com.google.firebase.crashlytics.FirebaseCrashlytics", "getInstance", null);
        if (crashlyticsSingleton != null) {
            try {
                ReflectionUtils.invokeInstanceMethod(crashlyticsSingleton, "recordException", new Class[]{Exception.class}, exception);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fills the global flags from the bundled options. A string flag is true only when it equals
     * "true"; null or any other value gives false. It then reads is_cn_media from the manifest and
     * decrypts the game id and key into ContextConstantUtils. Each step has its own catch, so a
     * missing metaData bundle does not stop the decryption.
     */
    public static void setBaseParam() {
        Context context = ContextConstantUtils.getActiveContext();
        ContextConstantUtils.IS_OFFLINE_GAMES = "true".equals(CGOptions.getInstance().getIs_offline_games());
        ContextConstantUtils.IS_CHINA = "true".equals(CGOptions.getInstance().getIsChina());
        // The message for a repeated call is set once per process, in Chinese for China builds and
        // in English otherwise.
        CGError.CGFunctionExecuting.setExtra(ContextConstantUtils.IS_CHINA ? "正在处理中，请勿重复操作" : "Your request is being processed, please wait");
        ContextConstantUtils.TGA_ENCRYPTION_INFO = CGOptions.getInstance().getTgaEncryptionInfo();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            ContextConstantUtils.IS_MEDIA_CN = appInfo.metaData.getBoolean("is_cn_media");
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("set IS_MEDIA_CN exception:" + e.getMessage()).build());
        }
        try {
            String packageName = context.getPackageName();
            if (ContextConstantUtils.IS_MEDIA_CN) {
                String customPackageName = CGOptions.getInstance().getPackageName();
                if (!TextUtils.isEmpty(customPackageName) && !packageName.equals(customPackageName)) {
                    packageName = customPackageName;
                }
            }
            String cipherText = CGOptions.getInstance().getSecret_android_game();
            String key = String.format("%s..", packageName);

            String config = DeviceUtils.decryptAES(cipherText, key);
            JSONObject jsonObject = new JSONObject(config);

            String gameId = jsonObject.getString("game_id");
            String gameKey = jsonObject.getString("game_key");
            ContextConstantUtils.gameId = gameId;
            ContextConstantUtils.gameKey = gameKey;
            String cmpCodeId = CGOptions.getInstance().getCmpCodeId();
            // Stores an empty string instead of null, so readers of cmp_code_id always get a
            // string.
            ContextConstantUtils.setNormalKV("cmp_code_id",TextUtils.isEmpty(cmpCodeId)?"":cmpCodeId);
            VerificationUtils.checkOpenDebug();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the environment before setUrlConfig, which picks the domains of that environment.
     * Logging is switched on only outside production.
     */
    public static void preSetRuntimeParam(Application application) {
        try {
            ApplicationInfo applicationInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            readEnvironmentConfig(applicationInfo);
            readUnitySdkVersion(applicationInfo);
            setUrlConfig(application);
            boolean isDebug = !RuntimeConstantsUtils.isProduction();
            LogUtil.setLOG(isDebug);
            logUtil.setLog(isDebug);
            DeviceUtils.resetGameVersionInfo(application);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("setmEnvironment install exception:" + e.getMessage()).build());
        }
    }

    /**
     * Cached config wins when the adapters text of the support section contains helpshift.
     * Otherwise the bundled option is decrypted. An empty or {} result stops quietly; otherwise
     * the helper's getInstance is fetched by reflection and then initialized.
     */
    private static void initHelpshift(String packageName, String cfgStr) {
        try {
            String hsInfo = CGOptions.getInstance().getHelpshift();
            if (!TextUtils.isEmpty(hsInfo)) {
                String hsConfig = null;
                if (!TextUtils.isEmpty(cfgStr)) {
                    JSONObject cfgJson = new JSONObject(cfgStr);
                    if (cfgJson.has("support")) {
                        JSONObject helpshift = cfgJson.getJSONObject("support");
                        if (helpshift.has("adapters") && helpshift.getString("adapters").contains("helpshift")) {
                            hsConfig = helpshift.getString("helpshift");
                        }
                    }
                }
                if (TextUtils.isEmpty(hsConfig)) {
                    hsConfig = DeviceUtils.decryptAES(hsInfo, String.format("%s..", packageName));
                }
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, LogUtil.getJsonFormate(hsConfig, "HsString is :" + hsConfig));
                if ("{}".equals(hsConfig) || TextUtils.isEmpty(hsConfig)) {
                    return;
                }
                Object hsHelper = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper", "getInstance", null);
                if (hsHelper != null) {
                    ReflectionUtils.invokeInstanceMethod(hsHelper, "initialize", new Class[]{JSONObject.class}, new JSONObject(hsConfig));
                }
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("HsString is null").build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("HS install exception:" + e.getMessage()).build());
        }
    }

    /**
     * Like initHelpshift, but optJSONObject tolerates a support value that is not an object, and
     * the bundled option is JSON keyed by environment before decryption. An empty bundled option
     * skips without logging.
     */
    private static void initSmarthelp(String packageName, String cfgStr) {
        try {
            String smarthelpInfo = CGOptions.getInstance().getSmarthelp();
            if (!TextUtils.isEmpty(smarthelpInfo)) {
                String smarthelpConfig = null;
                if (!TextUtils.isEmpty(cfgStr)) {
                    JSONObject cfgJson = new JSONObject(cfgStr);
                    if (cfgJson.has("support")) {
                        JSONObject helpshift = cfgJson.optJSONObject("support");
                        if (helpshift != null){
                            if ( helpshift.has("adapters") && helpshift.getString("adapters").contains("smarthelp")) {
                                smarthelpConfig = helpshift.optString("smarthelp");
                            }
                        }
                    }
                }

                if (TextUtils.isEmpty(smarthelpConfig)) {
                    JSONObject jsonObject = new JSONObject(smarthelpInfo);
                    String sh = jsonObject.getString(RuntimeConstantsUtils.getEnvironment());
                    smarthelpConfig = DeviceUtils.decryptAES(sh, String.format("%s..", packageName));
                }
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, LogUtil.getJsonFormate(smarthelpConfig, "smarthelp config is :" + smarthelpConfig));
                if ("{}".equals(smarthelpConfig) || TextUtils.isEmpty(smarthelpConfig)) {
                    return;
                }

                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.support.smarthelp.CGSmarthelpHelper", "initialize", new Class[]{JSONObject.class}, new JSONObject(smarthelpConfig));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("smarthelp install exception:" + e.getMessage()).build());
        }

    }

    /**
     * Cached config wins when the adapters text of the marketing section contains adjust. The
     * match is unquoted, so any adapter text containing that substring counts. Otherwise the
     * bundled option is decrypted, and an empty or {} result stops before the helper is looked up.
     */
    private static void initAdjust(String packageName, String cfgStr) {
        try {
            String adjustInfo = CGOptions.getInstance().getAdjust();//允许为空
            if (!TextUtils.isEmpty(adjustInfo)) {
                String adjustConfig = null;
                if (!TextUtils.isEmpty(cfgStr)) {
                    JSONObject cfgJson = new JSONObject(cfgStr);
                    if (cfgJson.has("marketing")) {
                        JSONObject adjustJson = cfgJson.getJSONObject("marketing");
                        if (adjustJson.has("adapters") && adjustJson.getString("adapters").contains("adjust")) {
                            adjustConfig = adjustJson.getString("adjust");
                        }
                    }
                }
                if (TextUtils.isEmpty(adjustConfig)) {
                    adjustConfig = DeviceUtils.decryptAES(adjustInfo, String.format("%s..", packageName));
                }
                LogUtil.terminal(LogUtil.LogType.d,null,TAG,LogUtil.getJsonFormate(adjustConfig,"adjustString is :"+adjustConfig));
                if ("{}".equals(adjustConfig) || TextUtils.isEmpty(adjustConfig)) {
                    return;
                }
                Object adjustHelper = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper","getInstance",null);
                if (adjustHelper != null) {
                    // 调用实例的方法
                    ReflectionUtils.invokeInstanceMethod(adjustHelper, "initialize", new Class[]{JSONObject.class}, new JSONObject(adjustConfig));
                }
            }else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("adjustString is null").build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("adjustString install exception:" + e.getMessage()).build());
        }
    }

    public static void preInit(Application application) {
        // isPreInited starts true and is set false inside, so only the first call runs the body.
        // setBaseParam comes first because the steps after it read IS_CHINA and IS_MEDIA_CN.
        // registerNetworkReceiver must come before updateNetworkState, since an offline report
        // uses mHandlerCallBack.
        if (isPreInited.get()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("preInitInApplication").build());
            //1.给全局变量赋值 2.网络变化监听注册
            setBaseParam();
            UIUtils.setScaleFactor(application);
            isPreInited.set(false);
            preSetRuntimeParam(application);
            registerNetworkReceiver(application);
            updateNetworkState(application);
            ConfigUtils.handleCalibrate();
            initBugly(application);
            applyStoredConfig(application);
            onApplicationCreate(application);

            boolean is_agree;
            is_agree = LocalStorageUtils.getPrivacyAgreementStatus(application);
            // The OS library loads only for China builds whose user has already agreed to privacy.
            if (is_agree && ContextConstantUtils.IS_CHINA) {
                LogUtil.terminal(LogUtil.LogType.e,null, "CGSDKChinaApplication", "invoke loadOsLibrary start");
                ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.cn.oaid.CGOaidMge", "loadOsLibrary", new Class[]{Context.class}, application);
                LogUtil.terminal(LogUtil.LogType.e,null, "CGSDKChinaApplication", "invoke loadOsLibrary end");
            }

        }
    }
    /**
     * True means preInit has not run yet; preInit clears it on its first call.
     */
    private static final AtomicBoolean isPreInited = new AtomicBoolean(true);

    public static void preInitWithCNMedia(Application application,boolean needPreInit) {
        // Always runs setBaseParam, even when preInit also runs it, so
        // ContextConstantUtils.gameKey is set before the asset is decrypted with it.
        setBaseParam();
        if (needPreInit){
            preInit(application);
        }

        try {
            // Reads ddSetting.config from assets, base64-decodes and decrypts it with the game
            // key, then stores init.channel under the media settings key. A missing asset, a
            // missing init object or bad content is printed and skipped, and the media manager
            // still initializes. Its errors are only logged.
            InputStream is = application.getAssets().open("ddSetting.config");
            String encodeDecode = LibIOUtils.toString(is, "UTF-8");
            String decodecontent = DeviceUtils.cnMediaDecryptAES(EncryptionUtils.base64Decode(encodeDecode),ContextConstantUtils.gameKey);
            LogUtil.terminal(LogUtil.LogType.d,null,TAG,"decodecontent = " + decodecontent);
            JSONObject jsonObject = new JSONObject(decodecontent);
            LogUtil.terminal(LogUtil.LogType.d,null,TAG,"jsonObject = " + jsonObject.toString());
            JSONObject mediaConfig = jsonObject.optJSONObject("init").optJSONObject("channel");
            LogUtil.terminal(LogUtil.LogType.d,null,TAG,"mediaConfig = " + mediaConfig.toString());
            ContextConstantUtils.setNormalKV(CGCnMediaCoreManager.MEDIA_SETTINGS_CONFIG,mediaConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CGCnMediaCoreManager.initialize(new CGCallback() {
            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e,null, TAG, "CGCnMediaCore initialize fail:"+error.toJsonString());
            }

            @Override
            public void onSuccess(JSONObject dictionary) {
                LogUtil.terminal(LogUtil.LogType.e,null, TAG, String.format("CGCnMediaCore.initialize success channelid:%d,channelname:%s",CGCnMediaCoreManager.getChannelId(),CGCnMediaCoreManager.getChannelName()));
            }
        });
    }

    /**
     * onSuccess can be called more than once for one install. It runs again when install is
     * repeated after sdkInstalled is set, and when an offline pro install is followed by a config
     * reload once the network returns.
     */
    public interface OnInstallSdkListener extends Proguard {
        //region Methods
        /**
         * Called when SDK installation succeeds.
         */
        void onSuccess();

        /**
         * Called when SDK installation fails. 'error' contains the error message.
         */
        void onError(CGError error);
        //endregion
    }

    public static void setGameUserData(GameUserData gameUserData) {
        CGCnMediaCoreManager.setCnMediaGameUserData(gameUserData);
    }

    public static void callMediaExitUI(CGCallback responseCallback) {
        CGCnMediaCoreManager.callMediaExitUI(responseCallback);
    }
    /**
     * Each checker flag is set only when its key exists in the config object. optBoolean returns
     * false for a value that is not a boolean. A config value that is not an object throws
     * JSONException to the caller.
     */
    public static void setDomainConnectivityParams(JSONObject cfgJson) throws JSONException {
        if (cfgJson.has("config")){
            JSONObject configDict = cfgJson.getJSONObject("config");
            if (configDict.has("mobile_domain_checker_debug")) {
                boolean mobileDomainCheckerDebug = configDict.optBoolean("mobile_domain_checker_debug", false);
                CGDomainConnectivityChecker.getInstance().setMobileDomainCheckerDebug(mobileDomainCheckerDebug);
            }
            if (configDict.has("mobile_open_ip_check")) {
                boolean mobileOpenIpCheck = configDict.optBoolean("mobile_open_ip_check", false);
                CGDomainConnectivityChecker.getInstance().setMobileOpenIpCheck(mobileOpenIpCheck);
            }
        }
    }

    /**
     * Three cases: media China builds ask the media manager, other China builds return the fixed
     * id 8, and builds outside China return 0.
     */
    public static int getCnMediaChannelId() {
        if ( ContextConstantUtils.IS_CHINA){
            if (ContextConstantUtils.IS_MEDIA_CN){
                return CGCnMediaCoreManager.getChannelId();
            }else {
                return 8;//非媒体包默认渠道id
            }
        }else {
            return 0;
        }
    }

    public static String getVersionInfo(Context context) {
        try {
            // getIdentifier returns 0 when the fp_versionInfo string is missing, getString then
            // throws, and the method returns null.
            return context.getString(context.getResources().getIdentifier("fp_versionInfo", "string", context.getPackageName()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    public static void setGameLanguage(SystemUtil.CGLanguage language){
        // The language is stored first, so CGDataControl already sees the new setting when it is
        // notified.
        LanguageResourceUtils.setGameLanguage(language);

        CGDataControl.onGameLanguageChange(language);

    }
}
