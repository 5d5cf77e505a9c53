package com.caltanix.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.List;

/**
 * Runtime permission requests made on behalf of the game. Requests use {@link #REQUEST_CODE};
 * the game's activity forwards the result to {@code CGSdk.onRequestPermissionsResult}, which
 * hands it back through {@link #onRequestPermissionsResult(HashMap)} to the registered listener.
 */
public final class PermissionUtil {
    private static final String TAG = "PermissionUtil";

    /** Request code of the requests made here. */
    public static final int REQUEST_CODE = 0x3C01;

    /** Request code of the requests made for a web page's JS bridge. */
    public static final int REQUEST_JS_CODE = 0x3C02;

    /**
     * Receives the result of a request: permission name to
     * {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}.
     */
    public interface OnRequestPermissionListener {
        /**
         * @param results permission name to grant result.
         */
        void onRequestPermissionResult(HashMap<String, Integer> results);
    }

    /**
     * Volatile so that a listener registered on one thread is seen when a result is handed on
     * another. Only one listener is held at a time.
     */
    private static volatile OnRequestPermissionListener listener;

    private PermissionUtil() {
    }

    /**
     * @param l the listener for later results; replaces the previous one.
     */
    public static void registerRequestPermissionListener(OnRequestPermissionListener l) {
        listener = l;
    }

    /**
     * @return true when the permission is granted; false without an activity.
     */
    public static boolean checkPermission(Activity activity, String permission) {
        // Treats a null argument as not granted instead of throwing.
        if (activity == null || permission == null) {
            return false;
        }
        // Activity.checkSelfPermission needs API 23 or later.
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the permissions. When all are granted already no dialog is shown and the
     * listener gets the result at once.
     */
    public static void requestPermission(Activity activity, List<String> permissions) {
        // In this case the listener is never called, so a caller waiting on it hears nothing.
        if (activity == null || permissions == null || permissions.isEmpty()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e).methodName("requestPermission")
                    .logs("requestPermission: no activity or no permission").build());
            return;
        }
        HashMap<String, Integer> granted = new HashMap<>();
        for (String permission : permissions) {
            // At the first permission not granted, the whole list is requested again, including
            // the ones already granted. The answer then comes later, through the activity's
            // result.
            if (!checkPermission(activity, permission)) {
                activity.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
                return;
            }
            granted.put(permission, PackageManager.PERMISSION_GRANTED);
        }
        // Reached only when every permission is granted. The listener is then called on the
        // caller's thread before this method returns, and duplicate names collapse to one key.
        onRequestPermissionsResult(granted);
    }

    /**
     * @return true when the system suggests explaining why the permission is needed.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity != null && permission != null && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Hands a request's result to the registered listener.
     *
     * @param results permission name to grant result.
     */
    public static void onRequestPermissionsResult(HashMap<String, Integer> results) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d).methodName("onRequestPermissionsResult")
                .logs("permission results:" + results).build());
        // The field is read once, so the null check and the call always use the same listener even
        // if another is registered at the same time.
        OnRequestPermissionListener l = listener;
        if (l != null) {
            l.onRequestPermissionResult(results);
        }
    }
}
