/*
 * Reports the account's bound PGS player auth code to the account server, at most once per 72
 * hours for each fpid and player pair. report reads the account-info JSON and resolves the fpid
 * and the bound player id, then checks the last report time stored locally. Only after those
 * checks does it ask loginSocial for a fresh uid and auth_code, and it calls upload only when that
 * uid matches the bound id. upload sends the parameters through RequestHelper and stores the
 * report time only when the server reports success, so skipped or failed attempts do not block the
 * next one. Each exit path writes one state/detail log line.
 */
package com.caltanix.sdk.account;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class PgsAuthCodeReporter {

    private static final String LOG_TAG = "PgsAuthCodeReporter";
    private static final String OS_ANDROID = "android";
    private static final String GOOGLE_PGS_PLATFORM = "google-pgs";
    private static final String GOOGLE_PGS_HELPER = "googlepgs";
    private static final String REPORT_TIME_KEY_PREFIX = "CG_pgs_report";
    /**
     * Window in milliseconds: a stored report time younger than this makes isReportDuplicated
     * return true, and the report is skipped.
     */
    private static final long REPORT_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(72);

    private PgsAuthCodeReporter() {
    }

    /**
     * Fire-and-forget: the outcome is visible only in the logs. Any exception thrown while these
     * steps run is caught below and logged by its class name, so callers never see it.
     */
    static void report(JSONObject accountInfoData) {
        try {
            logRumD("start", "report triggered");
            if (accountInfoData == null) {
                logRumD("end", "result=skip, account info is null");
                return;
            }
            logD("account_info", "get_account_info succeeded");

            String fpid = accountInfoData.optString("fpid", "");
            if (TextUtils.isEmpty(fpid)) {
                // A missing or empty fpid in the account info falls back to the current user id.
                // If both are empty, the prerequisite check below skips the report.
                fpid = ContextConstantUtils.getUserId();
            }
            String boundPgsPlayerId = findBoundPgsPlayerId(accountInfoData);
            Context context = ContextConstantUtils.getActiveContext();
            if (TextUtils.isEmpty(fpid) || TextUtils.isEmpty(boundPgsPlayerId) || context == null) {
                logRumD("end", "result=skip, prerequisites not met");
                return;
            }

            // The key covers the account and the player, so each pair has its own throttle; fpid
            // "42" and player "p1" give "CG_pgs_report:42:p1".
            final String reportKey = buildReportKey(fpid, boundPgsPlayerId);
            if (isReportDuplicated(context, reportKey, System.currentTimeMillis())) {
                logRumD("end", "result=skip, duplicate report");
                return;
            }

            logD("pgs_start", "requesting player info");
            // The social login is requested only when silent sign-in is possible. Otherwise the
            // run ends here and records nothing.
            if (!CGAccountWrapper.canGoogleSilentLogin()) {
                logRumE("end", "result=skip, PGS is not signed in", null);
                return;
            }

            // fpid is reassigned above, so the anonymous callback needs this effectively final
            // copy.
            final String finalFpid = fpid;
            CGDataControl.loginSocial(CGAccountType.Googlepgs.getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (result == null) {
                        logRumE("end", "result=failure, PGS player info is null", null);
                        return;
                    }
                    String playerId = result.optString("uid", "");
                    String authCode = result.optString("auth_code", "");
                    // The uid returned by the login must equal the id bound in the account info.
                    // Otherwise the auth code belongs to a different signed-in player and is not
                    // uploaded.
                    if (!boundPgsPlayerId.equals(playerId) || TextUtils.isEmpty(authCode)) {
                        logRumD("end", "result=skip, PGS info validation failed");
                        return;
                    }
                    logD("pgs_ok", "PGS binding verified");
                    upload(context, reportKey, finalFpid, playerId, authCode);
                }

                @Override
                public void onError(CGError error) {
                    logRumE("end", "result=failure, player info request failed", error);
                }
            });
        } catch (Exception e) {
            logRumE("end", "result=failure, report exception=" + e.getClass().getSimpleName(), null);
        }
    }

    /**
     * Sends through RequestHelper.request with isForUser false, so the client endpoint (or the
     * China URL for this method) is used. The success callback saves the current time under
     * reportKey, which isReportDuplicated reads on later runs. On error nothing is saved, so the
     * next report tries again.
     */
    private static void upload(final Context context, final String reportKey, String fpid, String playerId, String authCode) {
        Map<String, String> requestParams = buildRequestParameters(
                ContextConstantUtils.getGameId(), fpid, playerId, authCode);
        logD("upload_start", "upload request started");
        RequestHelper.request(requestParams, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                long reportTime = System.currentTimeMillis();
                LocalStorageUtils.save(context, reportKey, reportTime);
                logRumD("end", "result=success, key=" + reportKey + ",ts=" + reportTime);
            }

            @Override
            public void onError(CGError error) {
                logRumE("end", "result=failure, upload request failed", error);
            }
        });
    }

    /**
     * RequestHelper.buildBaseParameters later puts game_id again from the same
     * ContextConstantUtils.getGameId source and adds the device fields before signing.
     */
    static Map<String, String> buildRequestParameters(String gameId, String fpid, String playerId, String authCode) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "report_user_extra_social");
        params.put("os", OS_ANDROID);
        params.put("game_id", gameId);
        params.put("fpid", fpid);
        params.put("player_id", playerId);
        params.put("auth_code", authCode);
        params.put("social_type", GOOGLE_PGS_PLATFORM);
        return params;
    }

    /**
     * First checks social_detail for an entry holding a "google-pgs" object with a non-empty
     * social_id. It then falls back to platform_ids strings such as "google-pgs:abc", which yields
     * "abc"; a bare "google-pgs:" is passed over by the length check. An empty result makes report
     * skip.
     */
    static String findBoundPgsPlayerId(JSONObject accountInfoData) {
        JSONArray socialDetail = accountInfoData.optJSONArray("social_detail");
        if (socialDetail != null) {
            for (int i = 0; i < socialDetail.length(); i++) {
                JSONObject item = socialDetail.optJSONObject(i);
                if (item == null) continue;
                JSONObject pgsObj = item.optJSONObject(GOOGLE_PGS_PLATFORM);
                if (pgsObj == null) continue;
                String socialId = pgsObj.optString("social_id", "");
                if (!TextUtils.isEmpty(socialId)) return socialId;
            }
        }
        String prefix = GOOGLE_PGS_PLATFORM + ":";
        JSONArray platformIds = accountInfoData.optJSONArray("platform_ids");
        if (platformIds != null) {
            for (int i = 0; i < platformIds.length(); i++) {
                String value = platformIds.optString(i, "");
                if (value.startsWith(prefix) && value.length() > prefix.length()) {
                    return value.substring(prefix.length());
                }
            }
        }
        return "";
    }

    /**
     * Traces: last=0 (never reported) gives false; now-last of 1 hour gives true; exactly 72 hours
     * gives false. A negative elapsed time, from a clock set back, gives false, so the report goes
     * ahead.
     */
    static boolean isWithinReportInterval(long lastReportTime, long now) {
        long elapsed = now - lastReportTime;
        return lastReportTime > 0 && elapsed >= 0 && elapsed < REPORT_INTERVAL_MILLIS;
    }

    private static boolean isReportDuplicated(Context context, String reportKey, long now) {
        // 0 is the default when nothing is stored yet, and isWithinReportInterval treats 0 as
        // never reported.
        long lastReportTime = LocalStorageUtils.retrieveLong(context, reportKey, 0L);
        return isWithinReportInterval(lastReportTime, now);
    }

    private static String buildReportKey(String fpid, String playerId) {
        return REPORT_TIME_KEY_PREFIX + ":" + fpid + ":" + playerId;
    }

    private static void logD(String state, String msg) {
        LogUtilAccount.reportLogD(LOG_TAG, "report_user_extra_social", formatLog(state, msg));
    }

    private static void logRumD(String state, String msg) {
        LogUtilAccount.reportLogRumD(LOG_TAG, "report_user_extra_social", formatLog(state, msg));
    }

    private static void logRumE(String state, String msg, CGError error) {
        LogUtilAccount.reportLogRumE(LOG_TAG, "report_user_extra_social", formatLog(state, msg), error);
    }

    private static String formatLog(String state, String msg) {
        return "state=" + state + ", detail=" + msg;
    }
}
