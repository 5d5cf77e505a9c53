package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.info.CGThermalStateInfo;

import org.json.JSONObject;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device and app facts, device ids, hashing, the settings cipher and the thermal state.
 * Methods that take a context accept null and then return an empty value.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /**
     * LocalStorage key of the SDK's per-install distinct id.
     */
    public static final String KEY_DISTINCT_ID = "sdk_distinct_id";

    /**
     * LocalStorage key of the passport guest id (also written by the account module).
     */
    public static final String KEY_GUID = "guid";

    /**
     * Request code used to open the notification settings; the result comes back to
     * {@code onActivityResult} with it.
     */
    public static final int REQUEST_CODE_NOTIFICATION_SETTINGS = 11334;

    /**
     * This must match how the stored values were encrypted; any other mode or padding fails with
     * BadPaddingException or gives garbage text.
     */
    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Read lazily by the getters; null and -1 mean not read yet, so a failed read is tried again
     * on the next call.
     */
    private static volatile String gameVersionName;
    private static volatile int gameVersionCode = -1;

    private DeviceUtils() {
    }

    // region ids and hashing

    /**
     * @return a new random UUID, e.g. "3f2b...-..."
     */
    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * @param text the text (null is taken as "")
     * @return the lower-case hex MD5 of its UTF-8 bytes (32 characters)
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            // An empty separator makes toHex use lower case, e.g. 16 bytes give 32 characters.
            return toHex(digest, "");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must provide, so this is not expected to happen.
            throw new IllegalStateException("MD5 unavailable", e);
        }
    }

    /**
     * Signature of a log-collection upload; the same as
     * {@link EncryptionUtils#makeSignature(String, String, String)}.
     */
    public static String makeSignature(String tag, String timestamp, String key) {
        return EncryptionUtils.makeSignature(tag, timestamp, key);
    }

    /**
     * Decrypts one of the SDK's settings values: the game's string resources
     * ({@code secret_android_game}, {@code constants}, {@code rum} entries ...), decrypted with
     * the key string {@code "<packageName>.."}, and the server's {@code config_set}, decrypted with
     * the game key.
     *
     * <p>Scheme (no IV, no salt):
     * <ul>
     *   <li>AES key: the 16-byte MD5 digest of the key string's UTF-8 bytes (AES-128);</li>
     *   <li>cipher: AES/ECB/PKCS5Padding (the mode of {@code network.crypto.CryptoService});</li>
     *   <li>input: the cipher bytes in standard Base64 (RFC 4648 alphabet with "=" padding; line
     *       breaks and spaces are ignored);</li>
     *   <li>output: the plain bytes read as UTF-8 (normally a JSON text).</li>
     * </ul>
     * The same value can be made with
     * {@code printf '%s' "$PLAIN" | openssl enc -aes-128-ecb -K "$(printf '%s' "$KEY" | md5sum | cut -c1-32)" -base64 -A}.
     *
     * @param cipherText the Base64 cipher text
     * @param key        the key string, e.g. "com.example.game.."
     * @return the plain text
     * @throws GeneralSecurityException when the text is missing or not Base64
     *                                  ({@link IllegalBlockSizeException}), the key is missing
     *                                  ({@link InvalidKeyException}) or the key does not fit the
     *                                  text ({@code BadPaddingException})
     */
    public static String decryptAES(String cipherText, String key) throws GeneralSecurityException {
        if (cipherText == null) {
            throw new IllegalBlockSizeException("no cipher text");
        }
        byte[] cipherBytes;
        try {
            // A Base64 error is rethrown as a GeneralSecurityException, so callers need only one
            // catch for every failure.
            cipherBytes = Base64.decode(cipherText.trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IllegalBlockSizeException("cipher text is not Base64");
        }
        return cnMediaDecryptAES(cipherBytes, key);
    }

    /**
     * {@link #decryptAES} for cipher bytes already Base64-decoded (the CN media settings asset,
     * decrypted with the game key): AES-128 key = MD5 of the key string's UTF-8 bytes,
     * AES/ECB/PKCS5Padding, UTF-8 output.
     *
     * @param cipherBytes the cipher bytes
     * @param key         the key string
     * @return the plain text
     * @throws GeneralSecurityException as {@link #decryptAES}
     */
    public static String cnMediaDecryptAES(byte[] cipherBytes, String key) throws GeneralSecurityException {
        if (cipherBytes == null) {
            throw new IllegalBlockSizeException("no cipher bytes");
        }
        if (key == null) {
            throw new InvalidKeyException("no key");
        }
        SecretKeySpec aesKey = new SecretKeySpec(
                MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        // A wrong key usually fails here with BadPaddingException; when its padding happens to
        // check out, it returns garbage instead.
        return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
    }

    /**
     * @return the device's Android id ({@link Settings.Secure#ANDROID_ID}), or null
     */
    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The SDK's id for this install: a random UUID made on first use and kept in LocalStorage
     * ({@value #KEY_DISTINCT_ID}).
     *
     * @return the id, or "" without a context
     */
    public static String getDistinctId(Context context) {
        if (context == null) {
            return "";
        }
        String id = LocalStorageUtils.retrieve(context, KEY_DISTINCT_ID, null);
        // An empty stored id counts as none and is replaced.
        if (TextUtils.isEmpty(id)) {
            id = createUuid();
            LocalStorageUtils.save(context, KEY_DISTINCT_ID, id);
        }
        return id;
    }

    /**
     * The passport guest id ({@value #KEY_GUID}). When none is stored, the device's own is made
     * and kept: md5(Android id + MAC address when readable), the same value as the
     * {@code origin_guid} request parameter.
     *
     * @return the guest id, or "" without a context
     */
    public static String retrieveOrCreateGuid(Context context) {
        if (context == null) {
            return "";
        }
        String guid = LocalStorageUtils.retrieve(context, KEY_GUID, null);
        // The stored value wins; the device-derived id is only made once and is never recomputed.
        if (TextUtils.isEmpty(guid)) {
            String androidId = getAndroidId(context);
            String mac = getMacAddress(context);
            // A missing part counts as "", e.g. Android id "abc" with no MAC gives md5("abc").
            guid = md5((androidId == null ? "" : androidId) + (mac == null ? "" : mac));
            LocalStorageUtils.save(context, KEY_GUID, guid);
        }
        return guid;
    }

    /**
     * Replaces the stored guest id with a new one, md5(Android id + current time), as the server
     * config asks with {@code android_update_guid}; the next guest login gets a new account.
     */
    public static void updateGuid(Context context) {
        if (context == null) {
            return;
        }
        String androidId = getAndroidId(context);
        // The current time makes each call give a new id, even on the same device.
        LocalStorageUtils.save(context, KEY_GUID, md5((androidId == null ? "" : androidId) + System.currentTimeMillis()));
    }

    /**
     * @return the Wi-Fi MAC address ("aa:bb:..."), or null when the system hides it (Android 10+
     *         and most Android 6+ devices)
     */
    public static String getMacAddress(Context context) {
        try {
            // Any exception here, such as a SecurityException, ends in the catch below as null.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null || address.length == 0) {
                return null;
            }
            // toHex with a separator writes upper case, so "AA:BB:..." becomes "aa:bb:...".
            String mac = toHex(address, ":").toLowerCase(Locale.ROOT);
            // This fixed address is what the system reports when it hides the real one, so it
            // counts as unreadable.
            return "02:00:00:00:00:00".equals(mac) ? null : mac;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the SHA-1 of the app's first signing certificate as upper-case hex pairs joined by
     *         ":", or "" when unknown
     */
    @SuppressWarnings("deprecation")
    public static String getSHA1Signature(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures = null;
            // From Android 9 the signing info is read; getApkContentsSigners gives the current
            // signers after a key rotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo != null) {
                    signatures = info.signingInfo.getApkContentsSigners();
                }
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed; further signers are ignored.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            // A SHA-1 digest is 20 bytes, so the result is 59 characters, e.g. "AB:CD:...".
            return toHex(digest, ":");
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "getSHA1Signature: " + e);
            return "";
        }
    }

    private static String toHex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // The "& 0xff" turns a negative byte into 0..255, e.g. (byte) -1 gives "ff" or "FF".
            // Lower case is used only without a separator.
            sb.append(String.format(Locale.ROOT, separator.isEmpty() ? "%02x" : "%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    // endregion

    // region app and OS

    private static Context orActive(Context context) {
        return context != null ? context : ContextConstantUtils.getActiveContext();
    }

    @SuppressWarnings("deprecation")
    private static void loadGameVersion(Context context) {
        context = orActive(context);
        if (context == null) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            gameVersionName = info.versionName;
            // The cast keeps only the low 32 bits of the long version code, so versionCodeMajor is
            // dropped.
            gameVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Both values stay unset here, so the next getter call reads the package again.
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "game version unknown: " + e.getMessage());
        }
    }

    /**
     * @param context any context of the app (the active context is used when null)
     * @return the game's version name (manifest {@code versionName}), or null when unknown
     */
    public static String getGameVersionName(Context context) {
        if (gameVersionName == null) {
            loadGameVersion(context);
        }
        return gameVersionName;
    }

    /**
     * @param context any context of the app (the active context is used when null)
     * @return the game's version code, or -1 when unknown
     */
    public static int getGameVersionCode(Context context) {
        if (gameVersionCode < 0) {
            loadGameVersion(context);
        }
        return gameVersionCode;
    }

    /**
     * Reads the game's version name and code again (they are kept after the first read).
     */
    public static void resetGameVersionInfo(Context context) {
        gameVersionName = null;
        gameVersionCode = -1;
        // The values are read again right away, not on the next getter call.
        loadGameVersion(context);
    }

    /**
     * @return "android"
     */
    public static String getOsName() {
        return "android";
    }

    /**
     * @return the Android release, e.g. "14"
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return the device model, e.g. "Pixel 8"
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * @return the app's label, or "" when unknown
     */
    public static String getAppName(Context context) {
        context = orActive(context);
        if (context == null) {
            return "";
        }
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label == null ? "" : label.toString();
    }

    /**
     * @return the device's time zone id, e.g. "Europe/Berlin"
     */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    // endregion

    // region locale

    /**
     * The SDK's language code of a locale: the language ("en", "de", "in" ...), and for Chinese
     * "zh_TW" (Traditional script, or Taiwan / Hong Kong / Macau) or else "zh_CN".
     *
     * @param locale the locale
     * @return the code
     */
    public static String getLanguage(Locale locale) {
        // Locale keeps the old codes for some languages, e.g. Indonesian is "in", not "id".
        String language = locale.getLanguage();
        if (!"zh".equals(language)) {
            return language;
        }
        String script = locale.getScript();
        String country = locale.getCountry();
        // The script decides before the country: zh-Hant-CN gives zh_TW and zh-Hans-TW gives
        // zh_CN. Only when there is no script do TW, HK and MO give zh_TW.
        boolean traditional = "Hant".equals(script)
                || (TextUtils.isEmpty(script) && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)));
        return traditional ? "zh_TW" : "zh_CN";
    }

    /**
     * @param locale the locale
     * @return its country code, e.g. "US", or ""
     */
    public static String getCountry(Locale locale) {
        return locale.getCountry();
    }

    /**
     * @param locale the locale
     * @return its SDK language code in tag form ({@link #patternRules} of {@link #getLanguage}),
     *         e.g. "en" or "zh-TW"
     */
    public static String formatLanguage(Locale locale) {
        return patternRules(getLanguage(locale));
    }

    /**
     * Turns a language code into tag form: "_" becomes "-" ("zh_CN" gives "zh-CN", "en" stays).
     *
     * @param languageCode the code; null gives ""
     * @return the tag
     */
    public static String patternRules(String languageCode) {
        // Surrounding spaces are dropped too, e.g. " zh_TW " gives "zh-TW".
        return languageCode == null ? "" : languageCode.trim().replace('_', '-');
    }

    // endregion

    // region hardware and display

    private static File storageDir(Context context, boolean internal) {
        if (internal) {
            // The internal partition does not depend on the context, so a null context still works
            // here.
            return Environment.getDataDirectory();
        }
        // Shared storage that is not mounted gives null, which callers turn into 0.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = context == null ? null : context.getExternalFilesDir(null);
        // When the app's external files dir is null, the root of the shared storage is measured
        // instead.
        return dir != null ? dir : Environment.getExternalStorageDirectory();
    }

    /**
     * @param context  any context of the app
     * @param internal true for the internal data partition, false for the shared (external)
     *                 storage
     * @return the bytes free for this app there, or 0 when unknown or not mounted
     */
    public static long getFreeDiskSpaceBytes(Context context, boolean internal) {
        try {
            File dir = storageDir(context, internal);
            return dir == null ? 0L : new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * @param context  any context of the app
     * @param internal true for the internal data partition, false for the shared (external)
     *                 storage
     * @return the size of that storage in bytes, or 0 when unknown or not mounted
     */
    public static long getTotalDiskSpaceBytes(Context context, boolean internal) {
        try {
            File dir = storageDir(context, internal);
            return dir == null ? 0L : new StatFs(dir.getPath()).getTotalBytes();
        } catch (Exception e) {
            return 0L;
        }
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        context = orActive(context);
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    /**
     * @return the device's total RAM in bytes, as text; "0" when unknown
     */
    public static String getTotalMemory(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        return String.valueOf(info == null ? 0L : info.totalMem);
    }

    /**
     * @return the RAM available now in bytes, as text; "0" when unknown
     */
    public static String getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        return String.valueOf(info == null ? 0L : info.availMem);
    }

    private static int screenLayout() {
        // The current activity's configuration is preferred, then the active context's.
        Context context = ContextConstantUtils.getCurrentActivity();
        context = orActive(context);
        return context == null ? 0 : context.getResources().getConfiguration().screenLayout;
    }

    /**
     * @return "tablet" for large and extra-large screens, else "phone"
     */
    public static String getDeviceType(Context context) {
        context = orActive(context);
        // Without any context the layout is 0, which reads as "phone".
        int layout = context == null ? 0 : context.getResources().getConfiguration().screenLayout;
        int size = layout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small to xlarge, so ">= LARGE" covers large and xlarge;
        // undefined (0) gives "phone".
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    /**
     * @param sizeMask the screen-layout bits to read, {@link Configuration#SCREENLAYOUT_SIZE_MASK}
     * @return the screen size class: "small", "normal", "large", "xlarge" or "undefined"
     */
    public static String getScreenSize(int sizeMask) {
        // Only SIZE_MASK bits can match these cases; any other layout bits the mask lets through
        // end in "undefined".
        switch (screenLayout() & sizeMask) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * The current orientation of the game's screen. The argument is the screen-layout mask the
     * Unity wrapper passes (48, {@link Configuration#SCREENLAYOUT_LONG_MASK}); the orientation
     * does not depend on it, so it is not used.
     *
     * @param layoutMask not used
     * @return "portrait", "landscape" or "undefined"
     */
    public static String getScreenOrientation(int layoutMask) {
        Context context = orActive(ContextConstantUtils.getCurrentActivity());
        // Without any context this gives "undefined".
        int orientation = context == null ? Configuration.ORIENTATION_UNDEFINED
                : context.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                return "undefined";
        }
    }

    /**
     * @return the screen density in dots per inch, as text (e.g. "420")
     */
    public static String getScreenDensity(DisplayMetrics metrics) {
        return String.valueOf(metrics.densityDpi);
    }

    /**
     * @return the display width in pixels, as text
     */
    public static String getDisplayWidth(DisplayMetrics metrics) {
        return String.valueOf(metrics.widthPixels);
    }

    /**
     * @return the display height in pixels, as text
     */
    public static String getDisplayHeight(DisplayMetrics metrics) {
        return String.valueOf(metrics.heightPixels);
    }

    /**
     * How the device plays sound now: the ringer mode.
     *
     * @return 0 silent, 1 vibrate, 2 normal ({@link AudioManager#RINGER_MODE_SILENT} ...); -1 when
     *         unknown
     */
    public static int getPLayAudioType(Context context) {
        context = orActive(context);
        AudioManager audio = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio == null ? -1 : audio.getRingerMode();
    }

    // endregion

    // region notifications and settings

    /**
     * @return whether the app may post notifications
     */
    public static boolean isNotificationEnabled(Context context) {
        context = orActive(context);
        if (context == null) {
            return false;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the app-wide switch only; the state of single channels is not checked.
        return nm != null && nm.areNotificationsEnabled();
    }

    /**
     * Opens the app's notification settings; the activity gets
     * {@value #REQUEST_CODE_NOTIFICATION_SETTINGS} in {@code onActivityResult} on return.
     */
    public static void gotoNotificationSetting(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The extra names the app whose notification page opens.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        startForResult(activity, intent, REQUEST_CODE_NOTIFICATION_SETTINGS);
    }

    /**
     * Opens the system settings home screen.
     */
    public static void openSystemSettingsHome(Context context) {
        startSettings(context, new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * Opens the system storage settings.
     */
    public static void openSystemSettingsStorage(Context context) {
        startSettings(context, new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
    }

    /**
     * Opens this app's page in the system app settings.
     */
    public static void openSystemSettingsApp(Context context) {
        if (context == null) {
            return;
        }
        // The "package" URI selects this app's page in the app settings.
        startSettings(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    private static void startSettings(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs a new task;
            // without the flag the start throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A device with no screen for the action throws here; the failure is only logged.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "cannot open " + intent.getAction() + ": " + e);
        }
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "cannot open " + intent.getAction() + ": " + e);
        }
    }

    // endregion

    /**
     * Runs the task on the activity's UI thread.
     */
    public static void runOnUIThread(Activity activity, Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            // Without an activity, the task is posted through the SDK's main-thread helper.
            CGMainThreadUtils.runOnUiThread(runnable);
        }
    }

    // region device level

    /**
     * Answer of {@link #queryDeviceLevel}.
     */
    public interface OnQueryDeviceLevel {
        /**
         * @param queryData the level record
         */
        void onQuerySuccess(JSONObject queryData);

        /**
         * The level could not be found.
         */
        void onQueryFail();
    }

    /**
     * Looks up the game's performance tier for the described device on the SDK's server, at the
     * {@code device_level_url} of the server config's {@code config}. The request carries the game
     * name ({@code game_name}) and each device field; the server's record (the answer's
     * {@code data}) goes to {@link OnQueryDeviceLevel#onQuerySuccess(JSONObject)}. A failed
     * request, an answer without a record, or no URL in the config end in
     * {@link OnQueryDeviceLevel#onQueryFail()}.
     *
     * @param gameName   the game's name in the tier service
     * @param deviceInfo the device description
     * @param callback   the answer
     */
    public static void queryDeviceLevel(String gameName, DeviceInfo deviceInfo, final OnQueryDeviceLevel callback) {
        // The expected shape is core_fpcs_config = {"config": {"device_level_url": "..."}}; any
        // other shape counts as no URL.
        Object config = ContextConstantUtils.getNormalKV("core_fpcs_config");
        JSONObject coreConfig = config instanceof JSONObject ? ((JSONObject) config).optJSONObject("config") : null;
        String url = coreConfig == null ? "" : coreConfig.optString("device_level_url", "");
        // Built up front so that every failure log names the game and device of the query.
        final String eventParams = "gameName:" + gameName + ", device:" + deviceInfo;
        if (TextUtils.isEmpty(url)) {
            failDeviceLevel(eventParams, "no device_level_url in the server config", callback);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        JSONObject fields = deviceInfo.toJSONObject();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each field is sent as text, e.g. a number 8 becomes "8".
            params.put(key, fields.optString(key));
        }
        // Set after the device fields, so a game_name key inside deviceInfo is overwritten.
        params.put("game_name", gameName);
        CGURLRequestUtils.CGJsonRequest(url, params, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject record) {
                // An empty record counts as a failure, not as an answer.
                if (record.length() == 0) {
                    failDeviceLevel(eventParams, "no device level record", callback);
                } else if (callback != null) {
                    // Success is called on the request callback's thread; only failures are posted
                    // to the UI thread here.
                    callback.onQuerySuccess(record);
                }
            }

            @Override
            public void onFail(CGError error) {
                failDeviceLevel(eventParams, error.toJsonString(), callback);
            }
        });
    }

    private static void failDeviceLevel(String eventParams, String why, final OnQueryDeviceLevel callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.w)
                .methodName("queryDeviceLevel")
                .eventParams(eventParams)
                .logs(why)
                .build());
        if (callback != null) {
            // Every failure, the missing-URL case included, reaches the callback through the main
            // thread.
            CGMainThreadUtils.runOnUiThread(callback::onQueryFail);
        }
    }

    // endregion

    // region thermal

    /**
     * Receives thermal state changes.
     */
    public interface ThermalStatusChanged {
        /**
         * @param status the new state
         */
        void OnThermalStatusChanged(CGThermalStateInfo status);
    }

    private static PowerManager powerManager() {
        Context context = orActive(ContextConstantUtils.getCurrentActivity());
        return context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * @return the device's thermal state ({@link PowerManager#getCurrentThermalStatus()});
     *         THERMAL_STATUS_NONE before Android 10 or when unknown
     */
    public static CGThermalStateInfo getCurrentThermalStatus() {
        PowerManager pm = powerManager();
        // The thermal status API exists from Android 10 (Q) on.
        if (pm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return CGThermalStateInfo.THERMAL_STATUS_NONE;
        }
        return CGThermalStateInfo.parseThermalStateInfo(pm.getCurrentThermalStatus());
    }

    /**
     * Registers an observer called on the main thread at each thermal state change (Android 10+;
     * earlier versions never call it). Observers stay registered for the life of the process.
     *
     * @param observer the observer
     */
    public static void addThermalStateChangeObserver(final ThermalStatusChanged observer) {
        PowerManager pm = powerManager();
        if (observer == null || pm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        // Registered without an executor, so the listener runs on the main thread. It is never
        // removed, so each call adds another listener.
        pm.addThermalStatusListener(new PowerManager.OnThermalStatusChangedListener() {
            @Override
            public void onThermalStatusChanged(int status) {
                observer.OnThermalStatusChanged(CGThermalStateInfo.parseThermalStateInfo(status));
            }
        });
    }

    /**
     * @param forecastSeconds how far ahead to forecast, 0 to 60 s
     * @return the thermal headroom ({@link PowerManager#getThermalHeadroom(int)}): 0.0 cool, 1.0
     *         at the severe-throttling point; NaN before Android 11 or when unknown
     */
    public static float requestThermalHeadroom(int forecastSeconds) {
        PowerManager pm = powerManager();
        // Thermal headroom exists from Android 11 (R) on.
        if (pm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Float.NaN;
        }
        return pm.getThermalHeadroom(forecastSeconds);
    }

    /**
     * Maps a headroom value to a thermal state. Headroom 1.0 is THERMAL_STATUS_SEVERE, and the
     * scale is taken as linear in thirds: state = floor(headroom * 3), clamped to 0..6 (below
     * 1/3 NONE, from 1/3 LIGHT, from 2/3 MODERATE, from 1.0 SEVERE, from 4/3 CRITICAL, from 5/3
     * EMERGENCY, from 2.0 SHUTDOWN). NaN or a negative value gives NONE.
     *
     * @param headroom a value from {@link #requestThermalHeadroom}
     * @return the state
     */
    public static CGThermalStateInfo requestThermalHeadroomStatus(float headroom) {
        // Zero headroom also gives NONE, the same as a negative value or NaN.
        if (Float.isNaN(headroom) || headroom <= 0f) {
            return CGThermalStateInfo.THERMAL_STATUS_NONE;
        }
        // For example, 0.5 gives floor(1.5) = 1 (LIGHT), 1.0 gives 3 (SEVERE), and 2.5 gives 7.5,
        // which is clamped to 6 (SHUTDOWN).
        int code = (int) Math.min(6, Math.floor(headroom * 3f));
        return CGThermalStateInfo.parseThermalStateInfo(code);
    }

    // endregion
}
