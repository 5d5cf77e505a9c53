package com.caltanix.sdk.utils.VerificationTool;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;

/**
 * Integration self-check. A tester opens the game with a link whose data starts with
 * {@code sdk_check_settings}; from then on (also after restarts) the SDK is in check mode: debug
 * logging is on, marketing SDKs use their test environments, and each result the SDK reports
 * through {@link #FunctionSendToPc} / {@link #BiSendToPc} is written as one log line under the tag
 * {@value #PC_TAG}, which the tester's PC reads from the device log ({@code adb logcat -s
 * CGSDKVerification}). Line form: {@code <channel>|<kind>|<ok>|<payload>}, with channel
 * "function" or "bi" and ok 1 (success) or 0 (failure). Check mode ends when the app's data is
 * cleared.
 */
public class VerificationUtils {

    /**
     * Log tag the PC side filters on.
     */
    public static final String PC_TAG = "CGSDKVerification";

    /**
     * LocalStorage key (boolean) that keeps check mode on across launches.
     */
    public static final String KEY_CHECK_MODE = "sdk_verify_check_mode";

    /**
     * Volatile so that the flag set by staticCheckStart is seen by reports sent from other
     * threads.
     */
    private static volatile boolean checkStarted = false;

    private VerificationUtils() {
    }

    /**
     * Starts check mode from the launch link: stores it, turns debug logging on and reports the
     * link's data to the PC.
     *
     * @param data     the launch intent's data string, starting with {@code sdk_check_settings}
     * @param activity the launch activity
     */
    public static void staticCheckStart(String data, Activity activity) {
        checkStarted = true;
        // The flag covers this run and the stored value covers later launches, through
        // checkOpenDebug. Nothing in this class ever clears either one.
        LocalStorageUtils.save(activity, KEY_CHECK_MODE, true);
        LogUtil.setLOG(true);
        // This goes straight to sendToPc, so check_start is reported every time this is called.
        sendToPc("function", "check_start", data, 1);
    }

    /**
     * Called at pre-init: when an earlier launch started check mode, turns it and debug logging
     * on again for this run.
     */
    public static void checkOpenDebug() {
        Context context = ContextConstantUtils.getActiveContext();
        // Storage is read only while the flag is off. Once the flag is on, it stays on for the
        // rest of the process.
        if (!checkStarted && LocalStorageUtils.retrieveBoolean(context, KEY_CHECK_MODE, false)) {
            checkStarted = true;
        }
        // This also applies when staticCheckStart already set the flag earlier in this run.
        if (checkStarted) {
            LogUtil.setLOG(true);
        }
    }

    /**
     * @return whether check mode is on
     */
    public static boolean isSdkVerifyCheckStart() {
        return checkStarted;
    }

    /**
     * Reports the result of an SDK function to the PC while check mode is on; does nothing
     * otherwise.
     *
     * @param kind    what is reported, e.g. "result" or "modules_list"
     * @param payload the result text
     * @param ok      1 for success, 0 for failure
     */
    public static void FunctionSendToPc(String kind, String payload, int ok) {
        if (checkStarted) {
            sendToPc("function", kind, payload, ok);
        }
    }

    /**
     * Reports a BI upload result to the PC while check mode is on; does nothing otherwise.
     *
     * @param kind    what is reported, e.g. "result"
     * @param payload the result text
     * @param ok      1 for success, 0 for failure
     */
    public static void BiSendToPc(String kind, String payload, int ok) {
        if (checkStarted) {
            sendToPc("bi", kind, payload, ok);
        }
    }

    /**
     * Written with {@link Log} directly rather than through LogUtil, so the PC still gets the line
     * when the SDK's debug logging is switched off (production builds).
     */
    private static void sendToPc(String channel, String kind, String payload, int ok) {
        // The payload comes last, so a "|" inside it leaves channel, kind and ok in place for the
        // PC's parser. A null payload is written as "null".
        Log.i(PC_TAG, channel + "|" + kind + "|" + ok + "|" + payload);
    }
}
