package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.ConfigUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's global state: the application and the current activity, the game's id and key, the
 * current user, build flags, default request headers and an in-memory key-value store.
 */
public class ContextConstantUtils {
    private static final String SDK_VERSION = "8.2.0.1";

    /** True for the China mainland build (CGOptions "china"). */
    public static boolean IS_CHINA;
    /** True when the manifest meta-data "is_cn_media" marks a China media-channel build. */
    public static boolean IS_MEDIA_CN;
    /** True for offline games (CGOptions "is_offline_games"). */
    public static boolean IS_OFFLINE_GAMES;
    /** The server config's "publishing_mode". */
    public static boolean IS_VERSION_SIGNATURE;
    /** The raw CGOptions "tga_encryption_info". */
    public static String TGA_ENCRYPTION_INFO;
    /** The game id, decrypted from the game's settings. */
    public static String gameId;
    /** The game key, decrypted from the game's settings. */
    public static String gameKey;
    /** The country code sent by the config server. */
    public static String country_code;
    /** The config file index ("idx") sent by the config server. */
    public static String fpcsFileName;
    /** The Unity SDK version from the manifest meta-data "dd_sdk_unity_version". */
    public static String unitySdkVersion;
    /** A copy of the last "cgweb" VIEW intent seen by the launch activity. */
    public static Intent onNewIntent;

    /**
     * These fields are volatile so that a value written on one thread is seen by readers on other
     * threads.
     */
    private static volatile Application application;
    private static volatile Activity currentActivity;
    private static volatile boolean isAppInForeground;
    private static volatile boolean isOffLineMode;
    private static volatile String sessionKey;
    private static volatile String acc;
    private static volatile String ddcommonWebConfig;
    private static volatile JSONObject fpcsToolsConfig;

    /**
     * This object is never replaced. onUserInfoUpdate copies into it, so a reference handed out by
     * getCurrentUser stays current.
     */
    private static final UserInfo currentUser = new UserInfo();
    private static final Map<String, Object> normalKV = new ConcurrentHashMap<>();
    private static final Map<String, String> configParams = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, so every read and write must hold its own lock, as setRequestHeaderHM and
     * getRequestHeader do.
     */
    private static final HashMap<String, String> requestHeader = new HashMap<>();

    private ContextConstantUtils() {
    }

    /**
     * Called by install: keeps the activity, the game id and key, and saves the game id for
     * code that runs without the SDK installed (push).
     */
    public static void initialize(Activity activity, String gameId, String gameKey) {
        // The activity is set first so that getActiveContext below returns this activity for the
        // save.
        setCurrentActivity(activity);
        ContextConstantUtils.gameId = gameId;
        ContextConstantUtils.gameKey = gameKey;
        LocalStorageUtils.save(getActiveContext(), "CONTEXT_UTILS_RECENTLY_GAMEID", gameId);
    }

    /**
     * @param activity the launch activity, or null once it is destroyed
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        // The application is taken only once. Later activities and a null activity leave it as it
        // is.
        if (activity != null && application == null) {
            application = activity.getApplication();
        }
    }

    /**
     * @return the launch activity, null before CGSdk.onCreate or after it is destroyed
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * @return the application; before any activity is known it is looked up from the running
     * process, so this works from Application.onCreate
     */
    public static Application getApplication() {
        Application app = application;
        if (app == null) {
            // These are hidden framework lookups. If both fail, null is stored, so the next call
            // tries again.
            app = lookUpApplication("android.app.ActivityThread", "currentApplication");
            if (app == null) {
                app = lookUpApplication("android.app.AppGlobals", "getInitialApplication");
            }
            application = app;
        }
        return app;
    }

    private static Application lookUpApplication(String className, String methodName) {
        try {
            // Any failure gives null: a missing class or method, a failed invoke, or a result that
            // is not an Application.
            return (Application) Class.forName(className).getMethod(methodName).invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the current activity, or the application when there is none
     */
    public static Context getActiveContext() {
        // Reading the field once makes the null check and the returned value the same activity,
        // even if another thread clears it in between. The method can still return null when the
        // application lookup fails.
        Activity activity = currentActivity;
        return activity != null ? activity : getApplication();
    }

    /**
     * @return the same as {@link #getActiveContext()}
     */
    public static Context getCurrentContext() {
        return getActiveContext();
    }

    /** @return the game id */
    public static String getGameId() {
        return gameId;
    }

    /** @return the game key */
    public static String getGameKey() {
        return gameKey;
    }

    /** @return the SDK version, e.g. "8.2.0.1" */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** @param version the Unity SDK version */
    public static void setUnitySdkVersion(String version) {
        unitySdkVersion = version;
    }

    /** @return the signed-in user; never null, its fields are empty before login */
    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    /** @return the signed-in user's id (fpid), null before login */
    public static String getUserId() {
        return currentUser.getUid();
    }

    /**
     * Copies the game's character data (server, role, name, levels, paid flag) into the current
     * user and saves the server id and levels for code that runs without the SDK installed.
     *
     * @param user the data the game logged
     */
    public static void onUserInfoUpdate(UserInfo user) {
        if (user == null) {
            return;
        }
        // When the game passes currentUser itself, the copy is skipped, but the saves below still
        // run.
        if (user != currentUser) {
            currentUser.update(user.getGameServerId(), user.getGameUserId(), user.getGameUserName(),
                    user.getLevel(), user.getVipLevel(), user.isPaidUser());
        }
        Context context = getActiveContext();
        // Unset fields are skipped, so an unset field leaves the last stored value in place.
        saveIfPresent(context, "CONTEXT_UTILS_RECENTLY_SERVERID", currentUser.getGameServerId());
        saveIfPresent(context, "CONTEXT_UTILS_RECENTLY_LEVEL", currentUser.getLevel());
        saveIfPresent(context, "CONTEXT_UTILS_RECENTLY_VIPLEVEL", currentUser.getVipLevel());
    }

    private static void saveIfPresent(Context context, String key, String value) {
        if (value != null) {
            LocalStorageUtils.save(context, key, value);
        }
    }

    /** @param key the session key of the signed-in account, "" after logout */
    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    /** @return the session key of the signed-in account */
    public static String getSessionKey() {
        return sessionKey;
    }

    /** @param foreground true while the launch activity is resumed */
    public static void setIsAppInForeground(boolean foreground) {
        isAppInForeground = foreground;
    }

    /** @return true while the launch activity is resumed */
    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    /** @param offLineMode true when the game installs with a built-in (offline) config */
    public static void setIsOffLineMode(boolean offLineMode) {
        isOffLineMode = offLineMode;
    }

    /** @return true when the game installs with a built-in (offline) config */
    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    /**
     * Stores a value in memory; a null value removes the key.
     */
    public static void setNormalKV(String key, Object value) {
        // ConcurrentHashMap rejects null values, so null means remove. A null key still throws.
        if (value == null) {
            normalKV.remove(key);
        } else {
            normalKV.put(key, value);
        }
    }

    /** @return the value stored under key, or null */
    public static Object getNormalKV(String key) {
        return normalKV.get(key);
    }

    /**
     * Stores a parameter the game sets; a null value removes the key.
     */
    public static void setConfigParams(String key, String value) {
        // As in setNormalKV: null removes, and a null key throws.
        if (value == null) {
            configParams.remove(key);
        } else {
            configParams.put(key, value);
        }
    }

    /** @return the parameter the game set under key, or null */
    public static String getConfigParams(String key) {
        return configParams.get(key);
    }

    /**
     * Adds headers sent with every SDK request, replacing earlier values of the same names.
     */
    public static void setRequestHeaderHM(Map<String, String> headers) {
        synchronized (requestHeader) {
            // headers must not be null. Names already present are overwritten.
            requestHeader.putAll(headers);
        }
    }

    /** @return a copy of the headers sent with every SDK request */
    public static HashMap<String, String> getRequestHeader() {
        synchronized (requestHeader) {
            // The copy is made under the lock, so callers can iterate it without holding the lock.
            return new HashMap<>(requestHeader);
        }
    }

    /** @param value the access-region code chosen from the CDN document */
    public static void setAcc(String value) {
        acc = value;
    }

    /** @return the access-region code, ConfigUtils' default until one is chosen */
    public static String getAcc() {
        // An empty string also falls back, so setAcc("") restores ConfigUtils' default.
        return TextUtils.isEmpty(acc) ? ConfigUtils.getAcc() : acc;
    }

    /** @param config the game's web config (CGOptions "web_config") */
    public static void setDdcommonWebConfig(String config) {
        ddcommonWebConfig = config;
    }

    /** @param config the "tool" section of the server config */
    public static void setFpcsToolsConfig(JSONObject config) {
        fpcsToolsConfig = config;
    }
}
