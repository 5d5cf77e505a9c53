package com.caltanix.sdk.account;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one live account session. The session presenter fills it from each passport response and
 * calls {@link #save()}, which keeps it in local storage, so a login outlives a restart: the
 * stored session is read back the first time the instance is asked for with a context at hand.
 * {@link #clear()} empties it and drops the stored copy.
 */
public final class CGLoginSession extends CGSessionBase {

    private static final String LOG_TAG = "CGLoginSession";
    private static final String STORAGE_KEY = "cg_login_session";
    /**
     * Written by the session presenter: {"fpid":..., "created_ts": account creation in ms}.
     */
    private static final String CREATED_TS_KEY = "created_ts";

    /**
     * Created eagerly. Reading back the stored session waits for getInstance, because a context
     * may not exist yet when the class loads.
     */
    private static final CGLoginSession instance = new CGLoginSession();

    /**
     * Guarded by the instance lock. save and clear set it too, so a later restore never overwrites
     * newer in-memory state with the older stored copy.
     */
    private boolean restored;

    private CGLoginSession() {
    }

    /**
     * Returns the session, restored from local storage on first use.
     */
    public static CGLoginSession getInstance() {
        instance.restoreOnce();
        return instance;
    }

    void setFpid(String fpid) {
        this.fpid = fpid;
    }

    void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    void setEmail(String email) {
        this.email = email;
    }

    void setMobile(String mobile) {
        this.mobile = mobile;
    }

    void setCsc(String csc) {
        this.csc = csc;
    }

    void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    /**
     * Changes the state in memory only; the stored copy keeps the state of the last save.
     */
    void setState(State state) {
        // Null maps to Deactive, so state is never null. toJsonString relies on this when it calls
        // state.name().
        this.state = state == null ? State.Deactive : state;
    }

    /**
     * When the account first logged in, in ms: its creation time as the passport server reported
     * it for this fpid. Without such a record it is now, so the account counts as new.
     */
    long getFirstLoginMillis() {
        Context context = ContextConstantUtils.getActiveContext();
        if (context != null && !TextUtils.isEmpty(fpid)) {
            // The record holds one account only. A record for another fpid is ignored below.
            String record = LocalStorageUtils.retrieve(context, CREATED_TS_KEY, "");
            if (!TextUtils.isEmpty(record)) {
                try {
                    JSONObject json = new JSONObject(record);
                    // optLong gives 0 for a missing or unparseable value, so only a positive
                    // timestamp counts.
                    if (fpid.equals(json.optString("fpid")) && json.optLong("created_ts") > 0) {
                        return json.optLong("created_ts");
                    }
                } catch (JSONException e) {
                    log(CGLog.LogLevel.w, "created_ts record unreadable: " + e.getMessage());
                }
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Keeps the whole session, state included, in local storage.
     */
    synchronized void save() {
        // This is set even when there is no context, so a later restore cannot replace the unsaved
        // in-memory session.
        restored = true;
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            log(CGLog.LogLevel.e, "save: no context, session kept in memory only");
            return;
        }
        JSONObject json;
        try {
            // toJsonString leaves out the access token, so it is added here for the stored copy. A
            // null token leaves the key out.
            json = new JSONObject(toJsonString());
            json.put("sns_access_token", snsAccessToken);
        } catch (JSONException e) {
            log(CGLog.LogLevel.e, "save failed: " + e.getMessage());
            return;
        }
        LocalStorageUtils.save(context, STORAGE_KEY, json.toString());
    }

    /**
     * Empties every field, sets the state to Deactive and removes the stored copy.
     */
    synchronized void clear() {
        // Setting restored here stops a later restore from bringing the session back. Without a
        // context, the stored copy stays but is not read again in this process.
        restored = true;
        fpid = null;
        sessionKey = null;
        accountType = null;
        email = null;
        mobile = null;
        csc = null;
        snsId = null;
        snsName = null;
        snsPlatform = null;
        snsAccessToken = null;
        expireOn = 0;
        state = State.Deactive;
        Context context = ContextConstantUtils.getActiveContext();
        if (context != null) {
            LocalStorageUtils.wipe(context, STORAGE_KEY);
        }
    }

    private synchronized void restoreOnce() {
        if (restored) {
            return;
        }
        // With no context, restored stays false, so the next getInstance tries again.
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return;
        }
        // This is set before parsing, so the stored copy is read at most once per process, even
        // when parsing fails.
        restored = true;
        String stored = LocalStorageUtils.retrieve(context, STORAGE_KEY, "");
        if (TextUtils.isEmpty(stored)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            fpid = optText(json, "fpid");
            sessionKey = optText(json, "session_key");
            String type = optText(json, "account_type");
            // valueOf throws IllegalArgumentException for an unknown name. That is caught below,
            // and the whole session is dropped.
            accountType = type != null ? CGAccountType.valueOf(type) : null;
            email = optText(json, "email");
            mobile = optText(json, "mobile");
            csc = optText(json, "csc");
            snsId = optText(json, "sns_id");
            snsName = optText(json, "sns_name");
            snsPlatform = optText(json, "sns_platform");
            snsAccessToken = optText(json, "sns_access_token");
            // A missing value gives 0, which means no session.
            expireOn = json.optLong("expire_on");
            // A missing state gives Deactive. An unknown name throws and drops the session.
            state = State.valueOf(json.optString("state", State.Deactive.name()));
            log(CGLog.LogLevel.d, "restored session of " + fpid + ", state " + state);
        } catch (JSONException | IllegalArgumentException e) {
            log(CGLog.LogLevel.e, "stored session unreadable, dropped: " + e.getMessage());
            // clear also wipes the stored copy, so the unreadable record is not retried on the
            // next start.
            clear();
        }
    }

    private static String optText(JSONObject json, String key) {
        // isNull is true for both a missing key and JSON null. optString alone would return the
        // text "null" for JSON null.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static void log(CGLog.LogLevel level, String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(level).logs(message).build());
    }
}
