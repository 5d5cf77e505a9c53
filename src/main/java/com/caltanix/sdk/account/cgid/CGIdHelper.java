package com.caltanix.sdk.account.cgid;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the CGID (the web account linked to the logged-in account): the CGID server URL from the
 * account config, the CGID of the current CGID session, and a local copy of the
 * CGID info. The local copy is cleared on each new login and logout; the session's CGID lasts
 * until the account logs out, so a login that brings another CGID shows up as a switch.
 */
public class CGIdHelper {

    private static final String LOG_TAG = "CGIdHelper";
    private static final String LOCAL_INFO_KEY = "cgid_info";

    private static final CGIdHelper instance = new CGIdHelper();

    /**
     * The spelling matches the config key "cgid_sever_url".
     */
    private String cgidSeverUrl;
    /**
     * CGID of the current CGID session; null when none.
     */
    private String sessionCgid;
    private CGIDInfoBean localInfo;

    private CGIdHelper() {
    }

    /**
     * Returns the helper.
     */
    public static CGIdHelper getInstance() {
        return instance;
    }

    /**
     * Takes the CGID server URL from the account config (the resource URL, for the CGID pages, is
     * only logged) and reads back the local CGID info.
     */
    public void CaltaNixCgidInited(String resourceUrl, String severUrl) {
        cgidSeverUrl = severUrl;
        localInfo = readLocalInfo();
        // An empty or missing CGID in the local copy leaves any session CGID already set.
        if (localInfo != null && !TextUtils.isEmpty(localInfo.cgid)) {
            sessionCgid = localInfo.cgid;
        }
        log(CGLog.LogLevel.d, String.format("CGID inited, resource:%s, server:%s, cgid:%s", resourceUrl, severUrl, sessionCgid));
    }

    /**
     * Returns the CGID server URL from the account config ("cgid_sever_url"), or null.
     */
    public String getCgidSeverUrl() {
        return cgidSeverUrl;
    }

    /**
     * Returns the CGID of the current CGID session, else that of the local CGID info, else null.
     */
    public String getCgid() {
        if (!TextUtils.isEmpty(sessionCgid)) {
            return sessionCgid;
        }
        // Before the local copy is loaded, storage is read on every call. The result is not
        // cached.
        CGIDInfoBean info = localInfo != null ? localInfo : readLocalInfo();
        return info != null ? info.cgid : null;
    }

    /**
     * Keeps the CGID info of the logged-in account, locally and as the current CGID session.
     */
    public void setLocalCGIDInfo(CGIDInfoBean info) {
        // A null info wipes the local copy but keeps the session CGID.
        localInfo = info;
        Context context = ContextConstantUtils.getActiveContext();
        if (info == null) {
            if (context != null) {
                LocalStorageUtils.wipe(context, LOCAL_INFO_KEY);
            }
            return;
        }
        // An info without a CGID is still stored, but the session CGID does not change.
        if (!TextUtils.isEmpty(info.cgid)) {
            sessionCgid = info.cgid;
        }
        if (context != null) {
            LocalStorageUtils.save(context, LOCAL_INFO_KEY, new Gson().toJson(info));
        }
    }

    /**
     * Drops the local CGID info; the current CGID session is kept.
     */
    public void clearLocalCGidInfo() {
        // sessionCgid is kept, so getCgid still returns it until fpidLogout.
        localInfo = null;
        Context context = ContextConstantUtils.getActiveContext();
        if (context != null) {
            LocalStorageUtils.wipe(context, LOCAL_INFO_KEY);
        }
    }

    /**
     * Ends the CGID session of the account that logged out.
     */
    public void fpidLogout() {
        log(CGLog.LogLevel.d, "fpidLogout, cgid:" + sessionCgid);
        // After this, getCgid falls back to the local copy, if there is one.
        sessionCgid = null;
    }

    /**
     * Moves the CGID session to the CGID in the given info JSON (a {@link CGIDInfoBean}), for a
     * login that brought another CGID than the session's.
     */
    public void CaltaNixCgidSwitch(String cgidInfoJson) {
        try {
            CGIDInfoBean info = new Gson().fromJson(cgidInfoJson, CGIDInfoBean.class);
            log(CGLog.LogLevel.d, String.format("CGID switch from %s to %s", sessionCgid, info != null ? info.cgid : null));
            // Gson returns null for null or empty input, and the session CGID is then kept.
            if (info != null && !TextUtils.isEmpty(info.cgid)) {
                sessionCgid = info.cgid;
            }
        } catch (JsonSyntaxException e) {
            log(CGLog.LogLevel.e, "CGID switch info unreadable: " + e.getMessage());
        }
    }

    /**
     * Reports the outcome of a bind-else-login started with a CGID: "1" for success, "0" with
     * the error for failure.
     */
    public void sendMessageSwitchResult(String result, CGError error) {
        // Any result other than "1" is logged as an error.
        log("1".equals(result) ? CGLog.LogLevel.d : CGLog.LogLevel.e,
                String.format("CGID switch result:%s, error:%s", result, error != null ? error.toJsonString() : null));
    }

    /**
     * Asks the CGID server how many messages of the current CGID are unread, and logs the count.
     */
    public void unreadMessage() {
        // The CGID is read once, so the log names the CGID the request was sent for, even if it
        // changes meanwhile. It can be null.
        final String cgid = getCgid();
        CGIDRequest.unreadMessage(cgid, new CGIDRequest.Callback() {
            @Override
            public void callback(String data) {
                try {
                    JSONObject response = new JSONObject(data);
                    JSONObject body = response.optJSONObject("data");
                    // optString turns a numeric status of 1 into "1", so both forms pass.
                    if ("1".equals(response.optString("status")) && body != null) {
                        // A missing count logs as 0.
                        log(CGLog.LogLevel.d, String.format("cgid %s unread messages: %d", cgid, body.optInt("count")));
                    } else {
                        log(CGLog.LogLevel.e, "unread messages request failed: " + data);
                    }
                } catch (JSONException e) {
                    log(CGLog.LogLevel.e, "unread messages response unreadable: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Told when the game goes to the background (false) or comes back (true); coming back
     * refreshes the unread count when a CGID is known.
     */
    public void appStatusChange(boolean foreground) {
        // getCgid may read storage here when no CGID is loaded.
        if (foreground && !TextUtils.isEmpty(getCgid())) {
            unreadMessage();
        }
    }

    /**
     * Activity results reach the helper here; the CGID code starts no activity of its own, so
     * none is handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private CGIDInfoBean readLocalInfo() {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return null;
        }
        String stored = LocalStorageUtils.retrieve(context, LOCAL_INFO_KEY, "");
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            // An unreadable copy counts as none. It is not wiped.
            return new Gson().fromJson(stored, CGIDInfoBean.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static void log(CGLog.LogLevel level, String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(level).logs(message).build());
    }
}
