package com.caltanix.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's log output. Records are printed to logcat when logging is on (outside production,
 * in the game's debug mode, or for a device in the server's log white list), and rum-typed
 * records are handed to RUM through {@link CGRumProxy} whatever the switches say.
 */
public class LogUtil {
    private static final String DEFAULT_TAG = "CaltanixSDK";

    /**
     * Level of a plain log line; the names match {@link CGLog.LogLevel}.
     */
    public enum LogType {
        d, w, e, m
    }

    /**
     * Where a plain log line is reported besides the terminal.
     */
    public enum NetLogType {
        /** Also send the line to RUM. */
        rum
    }

    /**
     * The switches are volatile so a change made on one thread reaches logging threads without
     * locking.
     */
    private static volatile boolean isLog;
    private static volatile boolean isDebug;
    private static volatile boolean inWhiteList;

    /** Calls per "module.method", counted in debug mode for the API process test. */
    private static final Map<String, Integer> apiCalls = new LinkedHashMap<>();

    /**
     * @param log true to print logs; set outside production
     */
    public static void setLOG(boolean log) {
        isLog = log;
    }

    /**
     * @return true when logs are printed because of {@link #setLOG(boolean)}
     */
    public static boolean isLOG() {
        return isLog;
    }

    /**
     * @param debug the game's debug switch: prints logs and counts the API calls
     */
    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * @param inList true when the server's log white list names this device or game version
     */
    public static void setInWhileList(boolean inList) {
        inWhiteList = inList;
    }

    /**
     * Prints a record and, when its log type is rum, hands it to RUM.
     *
     * @param log the record; null is ignored
     */
    public static void terminal(CGNormalReportLog log) {
        output(log);
    }

    /**
     * Prints a traced event and hands it to RUM.
     *
     * @param log the event; null is ignored
     */
    public static void traceEvent(CGEventReportLog log) {
        output(log);
    }

    /**
     * Writes a plain line.
     *
     * @param type       level of the line
     * @param netLogType rum to send the line to RUM as well, or null
     * @param tag        log tag
     * @param msg        the text
     */
    public static void terminal(LogType type, NetLogType netLogType, String tag, String msg) {
        // The level goes through valueOf by name, so every LogType constant needs a CGLog.LogLevel
        // of the same name or this throws IllegalArgumentException. A null netLogType stores
        // log_type "", which never goes to RUM.
        output(new CGNormalReportLog.Builder()
                .className(tag)
                .logLevel(type != null ? CGLog.LogLevel.valueOf(type.name()) : CGLog.LogLevel.d)
                .logType(netLogType == NetLogType.rum ? CGLog.LogType.rum : null)
                .logs(msg)
                .build());
    }

    private static void output(CGBaseLogBean log) {
        if (log == null) {
            return;
        }
        // Any one of the three switches is enough to print.
        if (isLog || isDebug || inWhiteList) {
            String tag = log.getTag();
            Log.println(priority(log.getLogLevel()), TextUtils.isEmpty(tag) ? DEFAULT_TAG : tag, log.getLogs());
        }
        // Counted only in debug mode and only for records with a service name; the key reads like
        // "core.install".
        if (isDebug && !TextUtils.isEmpty(log.getServiceName())) {
            String api = log.getModule() + "." + log.getServiceName();
            synchronized (apiCalls) {
                Integer count = apiCalls.get(api);
                apiCalls.put(api, count == null ? 1 : count + 1);
            }
        }
        // The hand-off to RUM does not depend on the print switches: only the stored type text
        // "rum" matters, and "" never matches.
        if (CGLog.LogType.rum.name().equals(log.getType())) {
            CGRumProxy.getInstance().traceLog(log);
        }
    }

    /**
     * An empty or unknown level prints as DEBUG; m prints as INFO.
     */
    private static int priority(String level) {
        if (CGLog.LogLevel.v.name().equals(level)) {
            return Log.VERBOSE;
        } else if (CGLog.LogLevel.w.name().equals(level)) {
            return Log.WARN;
        } else if (CGLog.LogLevel.e.name().equals(level)) {
            return Log.ERROR;
        } else if (CGLog.LogLevel.m.name().equals(level)) {
            return Log.INFO;
        }
        return Log.DEBUG;
    }

    /**
     * @return the calls counted per "module.method" in debug mode, or null outside debug mode
     */
    public static JSONObject getLogMap() {
        if (!isDebug) {
            return null;
        }
        synchronized (apiCalls) {
            // The JSONObject copies the counts while the lock is held, so later calls do not
            // change the returned snapshot.
            return new JSONObject(apiCalls);
        }
    }

    /**
     * Forgets the counted calls.
     */
    public static void clearLogSet() {
        synchronized (apiCalls) {
            apiCalls.clear();
        }
    }

    /**
     * @param json   JSON text; anything else is kept as it is
     * @param prefix text put before it
     * @return the prefix followed by the JSON indented on several lines
     */
    public static String getJsonFormate(String json, String prefix) {
        String formatted = json;
        if (json != null) {
            try {
                String trimmed = json.trim();
                // Text starting with '[' is parsed as an array and anything else as an object,
                // indented by 4 spaces; text that fails to parse is kept untrimmed.
                formatted = trimmed.startsWith("[") ? new JSONArray(trimmed).toString(4) : new JSONObject(trimmed).toString(4);
            } catch (Exception ignored) {
                // not JSON: keep the text as it is
            }
        }
        // String concatenation turns a null prefix or a null json into the text "null".
        return prefix + "\n" + formatted;
    }
}
