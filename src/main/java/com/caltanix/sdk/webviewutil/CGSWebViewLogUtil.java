package com.caltanix.sdk.webviewutil;

import com.caltanix.sdk.utils.LogUtil;

/**
 * Debug log of the WebView bridge: the calls between page and native. Off until
 * {@link #setIsDebug(boolean)} turns it on (the host does so outside production), as the lines
 * carry the page's data.
 */
public final class CGSWebViewLogUtil {

    /**
     * Volatile, so a switch made on one thread applies to the next log call on any thread.
     */
    private static volatile boolean isDebug = false;

    private CGSWebViewLogUtil() {
    }

    /**
     * @param debug true to write the bridge's debug lines
     */
    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Writes a debug line when debugging is on.
     */
    public static void logD(String tag, String msg) {
        if (isDebug) {
            LogUtil.terminal(LogUtil.LogType.d, null, tag, msg);
        }
    }
}
