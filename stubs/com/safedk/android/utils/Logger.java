// Stand-in for SafeDK's instrumentation logger (com.safedk.android.utils, injected by a build
// plugin and not served here): it only logs.
package com.safedk.android.utils;

import android.util.Log;

/**
 * Log calls that the instrumentation put into the code.
 */
public final class Logger {
    private Logger() {
    }

    /** Logs a debug line. */
    public static void d(String message) {
        Log.d("SafeDK", String.valueOf(message));
    }
}
