package com.caltanix.lottie;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LibIOUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Lottie splash. The server config names the animation ({@code config.lottie_splash_all_url});
 * {@link #cacheLottieSplash(String)} downloads it for the next start, and
 * {@link #showLottieSplash()} covers the current activity for the animation's length. The
 * animation is not rendered: a plain placeholder view stands in for its art. Results go to the
 * registered listener with status 1 (splashing), 2 (finished) or 3 (failed).
 */
public class LottieHelp implements Proguard {
    private static final String TAG = "LottieHelp";
    private static final int SPLASHING = 1;
    private static final int SPLASH_SUCCESS = 2;
    private static final int SPLASH_FAIL = 3;
    private static final String CACHE_DIR = "cg_lottie";
    private static final String CACHE_FILE = "lottie_splash.json";
    private static final String KEY_CACHED_URL = "lottie_splash_url";
    private static final long DEFAULT_MILLIS = 3000L;
    private static final long MAX_MILLIS = 10000L;
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Told how the splash went.
     */
    public interface OnLottieSplashFinishedListener {
        /**
         * @param status 1 splashing, 2 finished, 3 failed.
         * @param error  null unless failed.
         */
        void OnSplashResult(int status, CGError error);
    }

    private static final LottieHelp INSTANCE = new LottieHelp();
    /**
     * Volatile because the listener may be set from one thread and read in report() from another.
     */
    private volatile OnLottieSplashFinishedListener listener;

    private LottieHelp() {
    }

    /** @return the single instance. */
    public static LottieHelp getInstance() {
        return INSTANCE;
    }

    /** @param l the listener for later results; replaces the previous one. */
    public void registerLottieSplashListener(OnLottieSplashFinishedListener l) {
        listener = l;
    }

    /**
     * Downloads the animation on a background thread unless the one from this URL is cached
     * already. A download that is not a Lottie JSON document is dropped.
     */
    public void cacheLottieSplash(final String url) {
        final Context context = ContextConstantUtils.getActiveContext();
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Skips the download only when the stored URL matches and the file is still there, since
        // the cache directory can be cleared on its own.
        if (url.equals(LocalStorageUtils.retrieve(context, KEY_CACHED_URL, null)) && cacheFile(context).isFile()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = download(url);
                    // Run only as a check. A body that is not a JSON object throws here and
                    // nothing is written.
                    parseMillis(body);
                    File dir = cacheFile(context).getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    // Written to a temporary file and then renamed, so a reader never sees a
                    // half-written splash.
                    File tmp = new File(dir, CACHE_FILE + ".tmp");
                    try (OutputStream os = new FileOutputStream(tmp)) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    if (!tmp.renameTo(cacheFile(context))) {
                        throw new IOException("cannot move " + tmp);
                    }
                    // The URL is saved only after the file is in place. A failed download leaves
                    // the earlier URL and file as they were.
                    LocalStorageUtils.save(context, KEY_CACHED_URL, url);
                    log(CGLog.LogLevel.d, "cached lottie splash from " + url);
                } catch (IOException | JSONException e) {
                    // Failures are only logged; the listener is not told, and the next call tries
                    // again.
                    log(CGLog.LogLevel.e, "cacheLottieSplash failed: " + e);
                }
            }
        }, "lottie-splash-cache").start();
    }

    /**
     * Shows the cached splash over the current activity. Call on the UI thread. Without a cached
     * animation or an activity the listener gets status 3.
     */
    public void showLottieSplash() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        File cached = activity == null ? null : cacheFile(activity);
        if (cached == null || !cached.isFile()) {
            report(SPLASH_FAIL, CGError.LottieSplashLoadFail);
            return;
        }
        long millis;
        try {
            millis = parseMillis(LibIOUtils.toString(new FileInputStream(cached), "UTF-8"));
        } catch (IOException | JSONException e) {
            log(CGLog.LogLevel.e, "cached splash unreadable: " + e);
            report(SPLASH_FAIL, CGError.LottieSplashLoadFail);
            return;
        }
        try {
            final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            final View placeholder = new View(activity);
            placeholder.setBackgroundColor(Color.BLACK);
            // Clickable, so touches stop at the cover and do not reach the game beneath.
            placeholder.setClickable(true);
            decor.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Status 1 goes out once the cover is up, and status 2 once it is removed.
            report(SPLASHING, null);
            placeholder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    decor.removeView(placeholder);
                    report(SPLASH_SUCCESS, null);
                }
            }, millis);
        } catch (RuntimeException e) {
            log(CGLog.LogLevel.e, "showLottieSplash failed: " + e);
            report(SPLASH_FAIL, CGError.LottieSplashUnknow);
        }
    }

    /**
     * @return the animation's length from its frame rate ("fr") and in/out frames ("ip", "op"),
     * bounded to 10 s; 3 s when they are missing.
     * @throws JSONException when the text is not a JSON object.
     */
    private static long parseMillis(String json) throws JSONException {
        JSONObject animation = new JSONObject(json);
        double frameRate = animation.optDouble("fr", 0);
        double frames = animation.optDouble("op", 0) - animation.optDouble("ip", 0);
        // Written as !(x > 0) so that NaN also falls back to 3 s.
        if (!(frameRate > 0) || !(frames > 0)) {
            return DEFAULT_MILLIS;
        }
        // For example, fr 30, ip 0 and op 90 give 3000 ms. With op 600 the result would be 20000,
        // which is capped at 10000.
        return Math.min(MAX_MILLIS, (long) (frames / frameRate * 1000));
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any code but 200 fails, even another 2xx.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return LibIOUtils.toString(connection.getInputStream(), "UTF-8");
        } finally {
            // Disconnects on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * In a directory of its own: Volley's disk caches, rooted in the cache directory itself, delete
     * every file there that is not one of their entries.
     */
    private static File cacheFile(Context context) {
        return new File(new File(context.getCacheDir(), CACHE_DIR), CACHE_FILE);
    }

    private void report(int status, CGError error) {
        // Read once, so a listener replaced between the check and the call cannot be null here.
        OnLottieSplashFinishedListener l = listener;
        if (l != null) {
            l.OnSplashResult(status, error);
        }
    }

    private static void log(CGLog.LogLevel level, String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(level).logs(message).build());
    }
}
