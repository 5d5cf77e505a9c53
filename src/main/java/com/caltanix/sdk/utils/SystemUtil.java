package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Device, network and app state, and a few system actions, for the SDK and the Unity wrappers.
 * Methods without a context argument use the current activity, or the active context when no
 * activity is set.
 */
public class SystemUtil implements Proguard {

    private static final String TAG = "SystemUtil";

    /**
     * Timeout of one reachability probe made by {@link #ping}, in ms.
     */
    public static final int PING_TIMEOUT_MS = 3000;

    /**
     * Port probed when the host text carries none.
     */
    public static final int DEFAULT_PORT = 443;

    /**
     * Whether the device has a network connection, as last reported by the SDK's network watch
     * ({@code CGSdk.updateNetworkState}). True until the first report.
     */
    public static volatile boolean isNetWorkAvailable = true;

    private static volatile String carrierName = "";
    private static volatile String webAgent;
    private static volatile long serverTimeMs = 0L;
    private static volatile long serverTimeElapsedMs = 0L;

    /**
     * Threads are created on demand and idle ones are reused, with no limit on concurrent probes.
     * Daemon threads do not keep the process alive.
     */
    private static final ExecutorService PING_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CGSystemUtil-ping");
            thread.setDaemon(true);
            return thread;
        }
    });

    private SystemUtil() {
    }

    /**
     * Game languages the SDK has string tables for. Each has the language code the SDK uses in
     * resource paths and requests: the two-letter code, except Chinese ("zh_CN", "zh_TW") and
     * Indonesian ("in", Android's code).
     */
    public enum CGLanguage implements Proguard {
        English("en"),
        German("de"),
        French("fr"),
        Spanish("es"),
        Italian("it"),
        Portuguese("pt"),
        Russian("ru"),
        Turkish("tr"),
        Japanese("ja"),
        Korean("ko"),
        SimplifiedChinese("zh_CN"),
        TraditionalChinese("zh_TW"),
        Thai("th"),
        Indonesian("in"),
        Vietnamese("vi"),
        Arabic("ar");

        private final String code;

        CGLanguage(String code) {
            this.code = code;
        }

        /**
         * @return the language code, e.g. "de" or "zh_CN"
         */
        public String getCode() {
            return code;
        }
    }

    /**
     * @param language a game language; null gives null
     * @return its language code, e.g. "zh_TW"
     */
    public static String getLanguageCode(CGLanguage language) {
        return language == null ? null : language.getCode();
    }

    /**
     * @return the device language in the same code form: the two-letter code, or "zh_CN" /
     *         "zh_TW" for Chinese (see {@link DeviceUtils#getLanguage})
     */
    public static String getLanguageCode() {
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    /**
     * The current activity is preferred, and the active context is the fallback when no activity
     * is set.
     */
    private static Context context() {
        Context context = ContextConstantUtils.getCurrentActivity();
        return context != null ? context : ContextConstantUtils.getActiveContext();
    }

    // region network

    /**
     * @return whether the device has a connected network now
     */
    public static boolean isNetworkConnected() {
        return getNetworkState(context()) != 0;
    }

    /**
     * @param context any context; null gives 0
     * @return 0 no connection, 1 Wi-Fi, 2 cellular, 3 another transport (Ethernet, VPN ...)
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkState(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return 0;
            }
            // The connected check uses the legacy NetworkInfo. Transport details come from
            // NetworkCapabilities when they are available.
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null) {
                // The first matching transport wins: a network reporting both Wi-Fi and cellular
                // counts as Wi-Fi.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return 1;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return 2;
                }
                return 3;
            }
            // This is only reached when no capabilities could be read. The legacy type is used in
            // that case.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
                case ConnectivityManager.TYPE_MOBILE:
                    return 2;
                default:
                    return 3;
            }
        } catch (Exception e) {
            // For example, a missing network state permission can throw here. The result is then
            // reported as "no connection".
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "getNetworkState: " + e);
            return 0;
        }
    }

    /**
     * @param context any context
     * @return "none", "wifi", "mobile" or "other", after {@link #getNetworkState}
     */
    public static String getNetworkType(Context context) {
        switch (getNetworkState(context)) {
            case 0:
                return "none";
            case 1:
                return "wifi";
            case 2:
                return "mobile";
            default:
                return "other";
        }
    }

    /**
     * Opens a TCP connection to the host and closes it at once. A host text of the form
     * "name:port" (the authority part of a URL) is probed on its own port instead of
     * {@code port}.
     *
     * @param host      a host name or IP, optionally with ":port"
     * @param port      the port to probe when the host carries none
     * @param timeoutMs the connect timeout in ms (0 or less: {@link #PING_TIMEOUT_MS})
     * @return whether the connection succeeded; blocks up to the timeout, so call it off the main
     *         thread
     */
    public static boolean checkDomainConnectivity(String host, int port, long timeoutMs) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String name = host;
        int probePort = port;
        int colon = host.lastIndexOf(':');
        // The host text is split only when it has exactly one colon that is not at the start.
        // "example.com:8443" probes port 8443, while an IPv6 literal such as "::1" is kept whole
        // and probed on port.
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                // A non-numeric suffix leaves the text unsplit. An out-of-range port such as 70000
                // parses, but InetSocketAddress rejects it, and the catch below turns that into
                // false.
                probePort = Integer.parseInt(host.substring(colon + 1));
                name = host.substring(0, colon);
            } catch (NumberFormatException ignored) {
                // not a port: keep the text as the host
            }
        }
        // The long timeout is clamped into the int range, and 0 or a negative value becomes
        // PING_TIMEOUT_MS. For example, 0 gives 3000.
        int timeout = timeoutMs > 0 ? (int) Math.min(timeoutMs, Integer.MAX_VALUE) : PING_TIMEOUT_MS;
        try (Socket socket = new Socket()) {
            // InetSocketAddress resolves the name in its constructor, so the DNS lookup is not
            // bounded by the connect timeout.
            socket.connect(new InetSocketAddress(name, probePort), timeout);
            return true;
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.DOMAIN_CONNECTIVITY_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("checkDomainConnectivity")
                    .logs(String.format(Locale.ROOT, "%s:%d unreachable: %s", name, probePort, e))
                    .build());
            return false;
        }
    }

    /**
     * Answer of {@link #ping}.
     */
    public interface pingCallBack {
        /**
         * @param reachable whether the host answered
         */
        void connect(boolean reachable);
    }

    /**
     * Checks on a background thread whether the host takes a TCP connection (on its own port
     * when the text is "name:port", else {@value #DEFAULT_PORT}, within
     * {@value #PING_TIMEOUT_MS} ms), then answers on that thread. The answer never comes on the
     * calling thread, so a caller may wait for it.
     *
     * @param callback receives the result
     * @param host     the host, e.g. the authority part of a URL
     */
    public static void ping(final pingCallBack callback, final String host) {
        PING_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A ":port" in the host text overrides DEFAULT_PORT.
                boolean reachable = checkDomainConnectivity(host, DEFAULT_PORT, PING_TIMEOUT_MS);
                // A null callback still runs the probe; only the answer is dropped.
                if (callback != null) {
                    callback.connect(reachable);
                }
            }
        });
    }

    // endregion

    // region time and app info

    /**
     * Records the server time just received, so {@link #getAppLiveTime} can follow it.
     *
     * @param serverTime the server's wall-clock time in ms (or the local time when the server
     *                   gave none)
     */
    public static void saveApkOpenTime(long serverTime) {
        // The monotonic clock is recorded, which includes sleep and is unaffected by changes to
        // the device clock. It is written before the server time.
        serverTimeElapsedMs = SystemClock.elapsedRealtime();
        serverTimeMs = serverTime;
    }

    /**
     * @return the current time in ms on the server's clock: the last recorded server time plus the
     *         time elapsed since; the local wall clock before any server time is recorded
     */
    public static long getAppLiveTime() {
        // A recorded time of 0 or less counts as "none recorded".
        if (serverTimeMs <= 0L) {
            return System.currentTimeMillis();
        }
        // Example: a server time of 1,000,000 recorded at elapsed 50,000, read again at elapsed
        // 53,000, gives 1,003,000.
        return serverTimeMs + (SystemClock.elapsedRealtime() - serverTimeElapsedMs);
    }

    /**
     * @return ms since the device booted, sleep included
     */
    public static long getBootTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * @param context any context of the app
     * @return the app's first install time in wall-clock ms, or 0 when unknown
     */
    public static long getFirstInstallTime(Context context) {
        if (context == null) {
            return 0L;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    /**
     * @param packageName an app's package name
     * @return that app's version name, or "" when it is not installed
     */
    public static String getAppVersion(String packageName) {
        Context context = context();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @param packageName an app's package name
     * @return whether that app is installed (and visible to this app)
     */
    public static boolean isAppInstall(String packageName) {
        Context context = context();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @param activity the launch activity
     * @return the class name of the app's launcher activity, or the given activity's class name
     *         when the app has no launcher entry
     */
    public static String getLaunchActivityName(Activity activity) {
        if (activity == null) {
            return null;
        }
        // getLaunchIntentForPackage returns null when the app has no launcher entry.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            return launch.getComponent().getClassName();
        }
        return activity.getClass().getName();
    }

    /**
     * @param key the name of an {@code <application>} meta-data entry
     * @return its value as text, or null when absent
     */
    public static String getMetaData(String key) {
        // Unlike context(), this method prefers the active context. Any context of the app reads
        // the same application meta-data.
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            context = context();
        }
        if (context == null || key == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // Meta-data values stored as numbers or booleans come back as their text; for example,
            // an integer 10 gives "10".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The WebView user agent, read once and then kept (the first read may be slow, so the SDK
     * makes it at start-up). Falls back to the system HTTP agent.
     *
     * @return the user agent, or "" when none can be read
     */
    public static String getWebAgent() {
        // This is not synchronized. Concurrent first calls may each read the agent, and the last
        // value written is kept.
        if (webAgent == null) {
            String agent = null;
            Context context = context();
            if (context != null) {
                try {
                    agent = WebSettings.getDefaultUserAgent(context);
                } catch (Throwable e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, "getWebAgent: " + e);
                }
            }
            if (TextUtils.isEmpty(agent)) {
                // The default of "" means webAgent is never null after the first call.
                agent = System.getProperty("http.agent", "");
            }
            webAgent = agent;
        }
        return webAgent;
    }

    /**
     * @return the network operator name last recorded by the SDK, or ""
     */
    public static String getCarryName() {
        return carrierName;
    }

    /**
     * @param name the network operator name
     */
    public static void setCarryName(String name) {
        carrierName = name == null ? "" : name;
    }

    // endregion

    // region hardware and screen

    private static Intent batteryIntent() {
        Context context = context();
        if (context == null) {
            return null;
        }
        // Registering a null receiver returns the last sticky battery broadcast without
        // registering anything, so there is nothing to unregister.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * @return the battery charge from 0.0 to 1.0 (1.0 full), or -1 when unknown
     */
    public static float getBatteryStatus() {
        Intent battery = batteryIntent();
        if (battery == null) {
            return -1f;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Guards against missing extras and division by zero. Example: level 45 with scale 100
        // gives 0.45.
        if (level < 0 || scale <= 0) {
            return -1f;
        }
        return level / (float) scale;
    }

    /**
     * @return whether the battery is charging or full on a charger
     */
    public static boolean isCharging() {
        Intent battery = batteryIntent();
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * @return the screen brightness from 0.0 to 1.0: the game window's own setting when it has
     *         one, else the system setting; -1 when unknown
     */
    public static float getScreenBrightness() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null && activity.getWindow() != null) {
            float own = activity.getWindow().getAttributes().screenBrightness;
            // A negative value, BRIGHTNESS_OVERRIDE_NONE, means the window has no setting of its
            // own.
            if (own >= 0f) {
                return own;
            }
        }
        Context context = context();
        if (context == null) {
            return -1f;
        }
        try {
            int value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // The system setting runs from 0 to 255 and is clamped into 0..1. For example, 128
            // gives about 0.50.
            return Math.max(0f, Math.min(1f, value / 255f));
        } catch (Settings.SettingNotFoundException e) {
            return -1f;
        }
    }

    /**
     * Sets the game window's brightness (not the system setting), on the UI thread.
     *
     * @param brightness 0.0 to 1.0 (1.0 brightest); a negative value returns to the system
     *                   brightness
     */
    public static void setScreenBritness(final float brightness) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                if (window == null) {
                    return;
                }
                WindowManager.LayoutParams params = window.getAttributes();
                // Values above 1 are capped, so 1.5 becomes 1.0. Negative values clear the window
                // override.
                params.screenBrightness = brightness < 0f ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        : Math.min(1f, brightness);
                // The copied attributes take effect only once they are set back on the window.
                window.setAttributes(params);
            }
        });
    }

    /**
     * @return {width, height} of the display in pixels, or null without a context
     */
    public static int[] getDisplay() {
        Context context = context();
        if (context == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * @param streamType an {@link AudioManager} stream, e.g. {@link AudioManager#STREAM_SYSTEM} (1)
     * @return the stream's current volume index, or -1 when unknown
     */
    public static int getCurrentVolume(int streamType) {
        Context context = context();
        AudioManager audio = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            return -1;
        }
        try {
            return audio.getStreamVolume(streamType);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @return whether wired, USB or Bluetooth headphones are connected
     */
    public static boolean isEarphonePlugin() {
        Context context = context();
        AudioManager audio = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            return false;
        }
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Hides the navigation and status bars (immersive sticky: a swipe shows them for a moment).
     *
     * @param activity the game activity
     */
    @SuppressWarnings("deprecation")
    public static void hideBottomUIMenu(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View decor = activity.getWindow().getDecorView();
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        });
    }

    // endregion

    // region actions

    /**
     * Opens this app's page in the Play Store app, or in the browser when the store is missing.
     */
    public static void gotoGooglePlay() {
        Context context = context();
        if (context == null) {
            return;
        }
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // This pins the intent to the Play Store app. When that app is missing, the start throws
        // ActivityNotFoundException and the browser URL is used instead.
        intent.setPackage("com.android.vending");
        // Starting an activity from a context that is not an activity requires NEW_TASK; without
        // it the start throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (!(context instanceof Activity)) {
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException e2) {
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, "gotoGooglePlay: no store or browser");
            }
        }
    }

    /**
     * Closes the game: finishes its activities and ends the process.
     */
    public static void exitGame() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            // Finishes this activity and the ones below it in the task that share its affinity.
            activity.finishAffinity();
        }
        // The process is killed right away, so the finished activities may not get their onDestroy
        // calls.
        Process.killProcess(Process.myPid());
    }

    /**
     * Shows the page in a dialog with a web view over the game; the back key closes it.
     *
     * @param activity the game activity
     * @param url      the page URL
     */
    public static void showWebViewDialog(final Activity activity, final String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                // A plain WebViewClient keeps link navigation inside the web view instead of
                // handing it to a browser.
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(url);
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(webView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Cancelable, so the back key closes the dialog.
                dialog.setCancelable(true);
                dialog.show();
            }
        });
    }

    // endregion
}
