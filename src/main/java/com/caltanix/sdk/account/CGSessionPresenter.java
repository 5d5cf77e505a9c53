/*
 * Manages the account session kept in the shared static currentSession: it checks a stored session
 * against the server, logs in, binds, switches accounts and refreshes social profile fields. Each
 * flow builds a parameter map and sends it through RequestHelper.request. The listener callbacks
 * write the response's fpid, session key, expiry and state into currentSession, persist it with
 * save(), and report to CGAccountGlobalPresenter, a tryBind callback or a CGResultCallback. Bind
 * and switch flows take the session's active flag and fpid before sending. When an already active
 * session gets back a different fpid, the account is treated as bound to another fpid and the
 * session is left untouched.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.SessionSocialDetail;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CGSessionPresenter extends CGSessionContainer {

    /**
     * One session object is taken from CGLoginSession.getInstance() when the class loads. Every
     * instance and every callback shares it, so a response from one request overwrites what an
     * earlier request wrote. Each public entry point returns early when it is null.
     */
    private static CGLoginSession currentSession = CGLoginSession.getInstance();
    private static final String LOG_TAG = CGSessionPresenter.class.getSimpleName();

    /**
     * Asks the server whether the stored session key is still valid, then sets the session state
     * and tells the global presenter. The account type is read before the request is sent, so the
     * callback uses the type as it was at send time even if the session changes meanwhile.
     */
    @Override
    protected void checkSessionToNet() {
        if (null == currentSession) {
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "check_session");
        parameters.put("session_key", currentSession.getSessionKey());
        final CGAccountType accountType = currentSession.getAccountType();

        RequestHelper.request(parameters, true, new RequestHelper.OnRequestListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d).methodName("checkSessionToNet").eTag("check_session")
                        .eventParams(accountType != null ? accountType.getSocialType() : null)
                        .logs("session check：" + data.toString()).build());

                try {
                    // The session is accepted only when the response carries an fpid equal to the
                    // stored one. A missing or different fpid falls to the else branch, which
                    // clears the session and logs out.
                    if (data.has("fpid") && data.getString("fpid").equals(currentSession.getFpid())) {
                        // Social accounts also need the platform SDK to report a logged-in user.
                        // The check goes through CGDataControl.callApi by name, and its result is
                        // cast to boolean. If the SDK says no, the state drops to Opened and the
                        // user is logged out even though the server accepted the key.
                        if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
                            Bundle bundle = new Bundle();
                            bundle.putString("social_type", accountType.getSocialType());
                            boolean isUserLoggedIn = (boolean)CGDataControl.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, bundle);

                            if(isUserLoggedIn) {
                                currentSession.setState(CGSessionBase.State.Active);
                                CGAccountGlobalPresenter.getInstance().onOpenSession(true);
                            } else {
                                currentSession.setState(CGSessionBase.State.Opened);
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkSessionToNet")
                                        .eTag("check_session").eventParams(accountType != null ? accountType.getSocialType() : null)
                                        .logs("Social session expired").build());

                                CGAccountGlobalPresenter.getInstance().logout();
                            }
                        } else {
                            currentSession.setState(CGSessionBase.State.Active);
                            CGAccountGlobalPresenter.getInstance().onOpenSession(true);
                        }
                    } else {
                        currentSession.clear();
                        CGAccountGlobalPresenter.getInstance().logout();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    currentSession.setState(CGSessionBase.State.Opened);
                    currentSession.clear();
                    CGAccountGlobalPresenter.getInstance().logout();
                }
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public void onError(CGError e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("checkSessionToNet")
                        .eTag("check_session")
                        .errorCode(e.getErrCode()).logs("session check error：" + e.toJsonString()).build());
                // On a network or server error the state drops to Opened and logout is called, but
                // clear() is not called here, unlike the fpid-mismatch and parse-failure paths.
                currentSession.setState(CGSessionBase.State.Opened);
                CGAccountGlobalPresenter.getInstance().logout();
            }
        });
    }

    /**
     * Ends the current session locally. A social account is first signed out of its platform SDK,
     * then two stored keys are wiped, and the session object is cleared last.
     */
    @Override
    public void deActive() {
        if(null == currentSession) {
            return;
        }

        final CGAccountType accountType = currentSession.getAccountType();
        //logout
        if(accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
        }
        // The key is built from the fpid that is still in the session, so this must run before
        // clear(). For fpid "42" the key is "42_pgs_id", the same key authenticate writes when the
        // response lists a google-pgs entry.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", currentSession.getFpid()));
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "conflict_pgs_id");
        currentSession.clear();
    }

    /**
     * Chooses how to open the session at startup. An expireOn of zero or less means no stored
     * login, so the state becomes Opened and onOpenSession(false) is sent. A positive value is not
     * compared with the current time here. It either goes to the server check or, when checking is
     * off, reports the session's current active flag as is.
     */
    @Override
    protected void open() {
        if(null == currentSession) {
            return;
        }

        if (currentSession.getExpireOn() <= 0) {
            currentSession.setState(CGSessionBase.State.Opened);
            CGAccountGlobalPresenter.getInstance().onOpenSession(false);
        } else {
            if(CGAccountGlobalPresenter.getInstance().isEnableCheckSession()) {
                checkSessionToNet();
            } else {
                CGAccountGlobalPresenter.getInstance().onOpenSession(currentSession.isActive());
            }
        }
    }

    /**
     * Returns the social platforms linked to the account, keyed by platform name. A null response
     * gives an empty map. When "social_detail" is present it is the only source used, even if it
     * is not an array (then optJSONArray yields null and the map stays empty). Otherwise
     * "platform_ids" is parsed.
     */
    protected Map<String, SessionSocialDetail> getSocialDetail(JSONObject data) {
        Map<String, SessionSocialDetail> map = new HashMap<>();
        if (data == null) {
            return map;
        }
        if (data.has("social_detail")) {
            parseSocialDetail(data.optJSONArray("social_detail"), map);
        } else {
            parsePlatformIds(data.optJSONArray("platform_ids"), map);
        }

        return map;
    }

    /**
     * Each array element is expected to be an object with a single key: the platform name, mapped
     * to an object holding nick_name and social_id. Only the first key of each element is read.
     * Missing fields become "" through optString. A later element for the same platform replaces
     * an earlier one. Example: [{"p":{"nick_name":"A","social_id":"9"}}] gives p mapped to nick
     * "A" and id "9".
     */
    private void parseSocialDetail(JSONArray array, Map<String, SessionSocialDetail> map) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            Iterator<String> keys = obj.keys();
            if (!keys.hasNext()) {
                continue;
            }

            String key = keys.next();
            JSONObject value = obj.optJSONObject(key);
            if (value == null) {
                continue;
            }
            SessionSocialDetail sessionSocialDetail = new SessionSocialDetail();
            sessionSocialDetail.social_platform = key;
            sessionSocialDetail.nick_name = value.optString("nick_name");
            sessionSocialDetail.social_id = value.optString("social_id");
            // An empty platform key would make an unusable map entry, so it is skipped.
            if (!TextUtils.isEmpty(sessionSocialDetail.social_platform)) {
                map.put(sessionSocialDetail.social_platform, sessionSocialDetail);
            }
        }
    }

    /**
     * Parses entries of the form "platform:id". Empty entries and entries without a colon are
     * skipped. Only the first two pieces of the split are kept, so "p:a:b" gives platform "p" and
     * id "a". nick_name is never set on this path. A repeated platform keeps its last entry.
     */
    private void parsePlatformIds(JSONArray array, Map<String, SessionSocialDetail> map) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            String str = array.optString(i);
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            String[] details = str.split(":");
            if (details.length < 2) {
                continue;
            }
            SessionSocialDetail sessionSocialDetail = new SessionSocialDetail();
            sessionSocialDetail.social_platform = details[0];
            sessionSocialDetail.social_id = details[1];
            map.put(sessionSocialDetail.social_platform, sessionSocialDetail);
        }
    }

    /**
     * Login-or-bind flow that reports to CGAccountGlobalPresenter. Whether the session was active
     * before the request decides the outcome. If it was inactive, the result is a login
     * (onLoginSuccess or onLoginError). If it was active, the result is a bind
     * (onBindAccountSuccess or onBindAccountError), unless bindNeedLoginCallback turns the bind
     * result into a login result.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void authenticate(final CGAccountType accountType, final Map<String, String> parameters){
        if (null == currentSession) {
            return;
        }

        try {
            // BI properties are fetched by reflection so that this module does not depend on the
            // BI classes at compile time. Any failure is only printed, and the request goes out
            // without "bi_data". The caller's map is modified in place.
            Object o = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (o != null) {
                JsonObject biData = (JsonObject) o;
                parameters.put("bi_data", biData.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Taken before the request because the callback runs later. By then these values are the
        // only record of whether this was a login (was inactive) or a bind (was active), and which
        // fpid the user had.
        final boolean oldStateIsActive = currentSession.isActive();
        final String oldFpid = currentSession.getFpid();

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-login-callback")
                        .eventParams(accountType.getSocialType()).currentState("success")
                        .logs("[caltanix] login:" + data.toString()).build());

                try {
                    // Bind conflict: the user was already logged in and the server answered with a
                    // different fpid, so the linked account belongs to another fpid. The social
                    // SDK is signed out and a bind error is sent, with extra JSON holding the
                    // request's platform_id and the other fpid as bound_id. The return leaves
                    // currentSession unchanged. Example: old fpid "A", response fpid "B", so
                    // bound_id is "B".
                    if (oldStateIsActive && data.has("fpid") && !oldFpid.equals(data.getString("fpid"))) {
                        String fpid = data.getString("fpid");
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("social_type", accountType.getSocialType());
                            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                        }

                        CGError e;
                        JSONObject params = new JSONObject();

                        if (parameters.containsKey("platform_id")) {
                            params.put("platform_id", parameters.get("platform_id"));
                        }

                        if (!TextUtils.isEmpty(fpid)) {
                            params.put("bound_id", fpid);
                        }

                        // Three account types get their own "bound to other" error constant. Any
                        // other type gets the generic AccountBoundToOther.
                        switch (accountType) {
                            case Google:
                                e = CGError.GoogleAccountBoundToOther;
                                break;
                            case Facebook:
                                e = CGError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                e = CGError.NaverAccountBoundToOther;
                                break;
                            default:
                                e = CGError.AccountBoundToOther;
                                break;
                        }
                        e.setExtra(params.toString());
                        CGAccountGlobalPresenter.getInstance().onBindAccountError(e);
                        return;
                    }
                    // The session is rebuilt from scratch. Social and email fields come from the
                    // request parameters, Express and Platform fields come from the response, and
                    // Email_Social takes its social id and nick name from the response's social
                    // detail.
                    currentSession.clear();
                    currentSession.setAccountType(accountType);
                    String socialType = null;

                    if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        currentSession.setSnsId((String) parameters.get("platform_id"));
                        currentSession.setSnsPlatform(accountType.name());
                        currentSession.setSnsName((String) parameters.get("platform_name"));
                        currentSession.setSnsAccessToken((String) parameters.get("access_token"));
                        currentSession.setEmail((String) parameters.get("platform_email"));
                        socialType = parameters.get("social_type");
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                        currentSession.setEmail((String) parameters.get("email"));
                        socialType = "email";
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Express) || (accountType.getGroup().equals(CGAccountType.Group.Platform))) {
                        // The response email is copied only when it is present, not JSON null, and
                        // passes LibStringUtil.isEmail, so a badly formed value never replaces the
                        // session email.
                        if (data.has("email") && !data.isNull("email") && LibStringUtil.isEmail(data.getString("email"))) {
                            currentSession.setEmail(data.getString("email"));
                        }
                        if (data.has("mobile") && !TextUtils.isEmpty(data.getString("mobile"))) {
                            currentSession.setMobile(data.getString("mobile"));
                        }
                        if (data.has("csc") && !TextUtils.isEmpty(data.getString("csc"))) {
                            currentSession.setCsc(data.getString("csc"));
                        }
                    } else {
                        if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                            currentSession.setMobile((String) parameters.get("mobile"));
                            currentSession.setCsc((String) parameters.get("csc"));
                        } else if (CGAccountType.Email_Social.equals(accountType)) {
                            socialType = CGAccountType.Email_Social.getSocialPlatform();
                            SessionSocialDetail sessionSocialDetail = getSocialDetail(data).get(socialType);
                            if (sessionSocialDetail != null) {
                                currentSession.setSnsId(sessionSocialDetail.social_id);
                                currentSession.setSnsName(sessionSocialDetail.nick_name);
                            }
                        }
                    }

                    // These fields are required. If fpid, session_key or session_expire_in is
                    // missing, getString or getLong throws JSONException and control goes to the
                    // catch below. By then clear() has already run, so currentSession stays
                    // cleared and partly refilled.
                    final String fpid = data.getString("fpid");
                    currentSession.setFpid(fpid);
                    ContextConstantUtils.getCurrentUser().setUid(fpid);
                    currentSession.setSessionKey(data.getString("session_key"));
                    // Expiry is stored in seconds. For example, a clock of 5,000,123 ms gives
                    // 5,000 s, and a session_expire_in of 3600 stores 8,600.
                    currentSession.setExpireOn((System.currentTimeMillis() / 1000) + data.getLong("session_expire_in"));
                    currentSession.setState(CGSessionBase.State.Active);



                    // Saving or wiping on every login keeps a previous account's email from
                    // lasting into the new one when the response has no email.
                    if (data.has("email") && !data.isNull("email")) {
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", data.getString("email"));
                    } else {
                        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                    }
                    currentSession.save();

                    // optString gives "" when the key is missing. The literal text "null", which a
                    // JSON null reads as through optString, is also rejected. The BI session id is
                    // set by reflection on a private static method, and a failure is only printed.
                    String sessionId = data.optString("bi_session_id");
                    if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                        try {
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                    }
                    // For each platform_ids entry containing "google-pgs:", that prefix is removed
                    // and the rest is stored under "<fpid>_pgs_id". Example: "google-pgs:77"
                    // stores "77". If several entries match, the last one wins. deActive wipes the
                    // same key.
                    if(data.has("platform_ids")) {
                        JSONArray platform_ids_array = data.getJSONArray("platform_ids");
                        int platform_ids_array_length = platform_ids_array.length();
                        for (int i = 0; i < platform_ids_array_length; i++) {
                            String platForm_id = platform_ids_array.getString(i);
                            if (platForm_id.contains("google-pgs:")) {
                                String pgs_id = platForm_id.replace("google-pgs:", "");
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", currentSession.getFpid()), pgs_id);
                            }
                        }

                    }
                    // A missing or "0" created_ts skips the user update. The stored copy converts
                    // seconds to milliseconds: "1500" becomes 1,500,000.
                    if (data.has("created_ts") && !"0".equals(data.getString("created_ts"))) {
                            ContextConstantUtils.getCurrentUser().update(socialType, currentSession.getSnsId(), currentSession.getEmail(), data.getString("created_ts"));

                            JSONObject fpidInfo = new JSONObject();
                            fpidInfo.put("fpid", currentSession.getFpid());
                            fpidInfo.put("created_ts", Long.parseLong(data.getString("created_ts"), 10) * 1000);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ACCOUNT_MODULE)
                                    .logLevel(CGLog.LogLevel.d).logs("created_ts:" + fpidInfo.toString()).build());
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", fpidInfo.toString());
                    }

                    /**
                     * 增加新用户创建时添加的log和逻辑
                     */

                    boolean isNew = false;
                    // isNew records whether the server created the account. The guest-first branch
                    // below uses it to choose between binding and login.
                    if (data.has("is_new") && data.getBoolean("is_new")) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d).methodName("new_user").eTag("new_user" + ContextConstantUtils.IS_CHINA)
                                .eventParams(accountType.getSocialType()).currentState("success")
                                .logs("new_user fpid" + fpid).build());
                        CGDataControl.logNewUser(fpid);
                        isNew = true;
                    }else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d).methodName("new_user").eTag("not_new_user" + ContextConstantUtils.IS_CHINA)
                                .eventParams(accountType.getSocialType()).currentState("success")
                                .logs("not new_user fpid" + fpid).build());
                    }
                    setUserLoginInfo(currentSession);



                    // A session that was active before means this was a bind. When
                    // bindNeedLoginCallback is set, the bind result is delivered as a login
                    // success and the flag is reset. The early return also skips the cg_code
                    // handling further down.
                    if (oldStateIsActive) {
                        if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-login-pgs-callback")
                                    .eventParams(accountType.getSocialType()).currentState("success")
                                    .logs("bindNeedLoginCallback onLoginSuccess:" + currentSession.toJsonString()).build());
                            CGAccountGlobalPresenter.getInstance().onLoginSuccess(currentSession);
                            CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                            return;
                        }
                        CGAccountGlobalPresenter.getInstance().onBindAccountSuccess(currentSession);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-login-callback")
                                .eventParams(accountType.getSocialType()).currentState("success")
                                .logs("login success session:" + currentSession.toJsonString()).build());

                        // needGuestFirst is used once and cleared at once. A new account starts a
                        // Googlepgs bind and sets bindNeedLoginCallback so that the bind outcome
                        // is later reported as the login. An existing account sets jumpPGSFirst
                        // and calls loginWithPGSPrior instead. Both branches return before
                        // onLoginSuccess and before cg_code is handled.
                        if (CGAccountGlobalPresenter.getInstance().needGuestFirst) {
                            CGAccountGlobalPresenter.getInstance().needGuestFirst = false;
                            if (isNew) {
                                CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = true;
                                CGAccountGlobalPresenter.getInstance().bind(CGAccountType.Googlepgs);
                                return;
                            } else {
                                CGAccountGlobalPresenter.getInstance().jumpPGSFirst = true;
                                CGAccountGlobalPresenter.getInstance().loginWithPGSPrior();
                                return;
                            }
                        }
                        CGAccountGlobalPresenter.getInstance().onLoginSuccess(currentSession);
                    }

                    // With cg_code present, the first platform_ids entry containing "cgid:" gives
                    // cgsid with that prefix removed ("cgid:abc" gives "abc"). If no entry
                    // matches, cgsid stays null. If platform_ids is missing, getJSONArray throws
                    // and the parse-error path runs after login success was already reported.
                    if(data.has("cg_code")) {
                        String cgcode = data.getString("cg_code");
                        String cgsid = null;
                        JSONArray platform_ids_array = data.getJSONArray("platform_ids");
                        int platform_ids_array_length = platform_ids_array.length();
                        for (int i = 0; i < platform_ids_array_length; i++) {
                            String platform_id = platform_ids_array.getString(i);
                            if (platform_id.contains("cgid:")) {
                                cgsid = platform_id.replace("cgid:", "");
                                break;
                            }
                        }
                        CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgsid, cgcode, fpid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-login-callback")
                            .eventParams(accountType.getSocialType()).errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .logs("onLoginError error ： "+e.getMessage()).build());
                    if (!oldStateIsActive) {
                        CGAccountGlobalPresenter.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
                    } else {
                        if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-login-pgs-callback")
                                    .eventParams(accountType.getSocialType()).errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                                    .logs("bindNeedLoginCallback onLoginError error ： "+e.getMessage()).build());
                            CGAccountGlobalPresenter.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
                            CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                            return;
                        }
                        CGAccountGlobalPresenter.getInstance().onBindAccountError(CGError.FailedToParseAccountResponse);
                    }
                }
            }
            // Server errors follow the same login, bind-as-login and bind routing. The
            // invalid-token check at the end runs only when the early return for
            // bindNeedLoginCallback was not taken. It logs out through CGAccount, not the global
            // presenter.
            @Override
            public void onError(CGError e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-login-callback")
                        .eventParams(accountType.getSocialType()).logs("login error:" + e.toJsonString()).build());

                if (!oldStateIsActive) {
                    CGAccountGlobalPresenter.getInstance().onLoginError(e);
                } else {
                    if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-login-pgs-callback")
                                .eventParams(accountType.getSocialType()).errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                                .logs("bindNeedLoginCallback onLoginError error ： "+e.toJsonString()).build());
                        CGAccountGlobalPresenter.getInstance().onLoginError(e);
                        CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                        return;
                    }
                    CGAccountGlobalPresenter.getInstance().onBindAccountError(e);
                }

                if (CGError.InvalidPlatformToken.getErrCode() == e.getErrCode() && CGAccountType.Google.equals(accountType)) {
                    CGAccount.getInstance().logout();
                }
            }
        });
    }

    /**
     * Copies the session key into ContextConstantUtils. A null session or an empty key leaves the
     * previously set global key in place.
     */
    public void setUserLoginInfo(CGLoginSession userSession) {
        if (userSession == null)
            return;
        if (!TextUtils.isEmpty(userSession.getSessionKey())) {
            ContextConstantUtils.setSessionKey(userSession.getSessionKey());
        }
    }

    /**
     * Variant that reports to a tryBind callback instead of the global presenter. isLogin true
     * turns off conflict detection and treats the result as a fresh login. isLogin false with an
     * already active session checks for a bind conflict. The social SDK is signed out on conflict
     * only when no callback was given.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void authenticate(final CGAccountType accountType, final Map<String, String> parameters, final CGAccount.tryBind bindCallback, final boolean isLogin) {
        if(null == currentSession) {
            return;
        }

        final boolean oldStateIsActive = currentSession.isActive();
        final String oldFpid = currentSession.getFpid();

        try {
            Object o = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (o != null) {
                JsonObject biData = (JsonObject) o;
                parameters.put("bi_data", biData.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType()).currentState("success")
                        .logs("[caltanix] login:" + data.toString()).build());
                try {
                    // Unlike the other authenticate overload, the error's extra here is the raw
                    // platform_id string, not JSON. The conflicting fpid is written into the
                    // caller's parameter map under "fpid" so that the caller can read it after
                    // tryBindError.
                    if (!isLogin && oldStateIsActive && data.has("fpid") && !oldFpid.equals(data.getString("fpid"))) {
                        String fpid = data.getString("fpid");
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            if (bindCallback == null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("social_type", accountType.getSocialType());
                                CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                            }
                        }

                        CGError e;
                        String platForm_id = null;

                        if (parameters.containsKey("platform_id")) {
                            platForm_id = parameters.get("platform_id");
                        }
                        switch (accountType) {
                            case Google:
                                e = CGError.GoogleAccountBoundToOther;
                                break;
                            case Facebook:
                                e = CGError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                e = CGError.NaverAccountBoundToOther;
                                break;
                            case Twitter:
                                e = CGError.TwitterAccountBoundToOther;
                                break;
                            default:
                                e = CGError.AccountBoundToOther;
                                break;
                        }
                        e.setExtra(platForm_id);
                        if (fpid != null) {
                            parameters.put("fpid", fpid);
                        } else {
                            parameters.put("fpid", "");
                        }
                        bindCallback.tryBindError(e);
                        return;
                    } else if (isLogin) {
                        if (ContextConstantUtils.getCurrentUser() != null) {
                            ContextConstantUtils.getCurrentUser().reset();
                        }
                        CGDataControl.logUserLogout();
                    }

                    currentSession.clear();
                    currentSession.setAccountType(accountType);
                    String socialType = null;

                    // Only Social, Email, Express and Mobile add extra fields here. The Platform
                    // group and Email_Social get just the common fields set below.
                    if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        currentSession.setSnsId((String) parameters.get("platform_id"));
                        currentSession.setSnsPlatform(accountType.name());
                        currentSession.setSnsName((String) parameters.get("platform_name"));
                        currentSession.setSnsAccessToken((String) parameters.get("access_token"));
                        currentSession.setEmail((String) parameters.get("platform_email"));
                        socialType = parameters.get("social_type");
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                        currentSession.setEmail((String) parameters.get("email"));
                        socialType = "email";
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
                        if (data.has("email") && !data.isNull("email") && LibStringUtil.isEmail(data.getString("email"))) {
                            currentSession.setEmail(data.getString("email"));
                        }

                        // Mobile is copied whenever it is present and not JSON null, so an empty
                        // string also replaces it. csc still needs a non-empty value.
                        if (data.has("mobile") && !data.isNull("mobile")) {
                            currentSession.setMobile(data.getString("mobile"));
                        }
                        if (data.has("csc") && !TextUtils.isEmpty(data.getString("csc"))) {
                            currentSession.setCsc(data.getString("csc"));
                        }
                    }else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                        currentSession.setMobile((String) parameters.get("mobile"));
                        currentSession.setCsc((String) parameters.get("csc"));
                    }

                    // Same required fields as in the other overload. A missing fpid, session_key
                    // or session_expire_in goes to the catch, with the session already cleared.
                    final String fpid = data.getString("fpid");
                    currentSession.setFpid(fpid);
                    ContextConstantUtils.getCurrentUser().setUid(fpid);
                    currentSession.setSessionKey(data.getString("session_key"));
                    currentSession.setExpireOn((System.currentTimeMillis() / 1000) + data.getLong("session_expire_in"));
                    currentSession.setState(CGSessionBase.State.Active);



                    if (data.has("email") && !data.isNull("email")) {
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", data.getString("email"));
                    } else {
                        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                    }
                    currentSession.save();

                    String sessionId = data.optString("bi_session_id");
                    if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                        try {
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                    }
                    if (data.has("created_ts") && !"0".equals(data.getString("created_ts"))) {
                            ContextConstantUtils.getCurrentUser().update(socialType, currentSession.getSnsId(), currentSession.getEmail(), data.getString("created_ts"));

                            JSONObject fpidInfo = new JSONObject();
                            fpidInfo.put("fpid", currentSession.getFpid());
                            fpidInfo.put("created_ts", Long.parseLong(data.getString("created_ts"), 10) * 1000);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ACCOUNT_MODULE)
                                    .logLevel(CGLog.LogLevel.d).logs("created_ts:" + fpidInfo.toString()).build());
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", fpidInfo.toString());
                    }

                    /**
                     * 增加新用户创建时添加的log和逻辑
                     */
                    if (data.has("is_new") && data.getBoolean("is_new")) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                                .eventParams(accountType.getSocialType()).currentState("success")
                                .logs("new_user fpid :" +fpid).build());
                        CGDataControl.logNewUser(fpid);
                    }else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                                .eventParams(accountType.getSocialType()).currentState("success")
                                .logs("not new_user fpid :" +fpid).build());
                    }

                    setUserLoginInfo(currentSession);



                    // Success is reported before cg_code is handled. When cg_code is present,
                    // onCgidAutoLogin runs and the return skips clearLocalCGidInfo. Without
                    // cg_code, every type except Cgid clears the stored cgid info.
                    bindCallback.tryBindSuccess(currentSession);
                    if(data.has("cg_code")) {
                        String cgcode = data.getString("cg_code");
                        String cgsid = null;
                        JSONArray platform_ids_array = data.getJSONArray("platform_ids");
                        int platform_ids_array_length = platform_ids_array.length();
                        for (int i = 0; i < platform_ids_array_length; i++) {
                            String platform_id = platform_ids_array.getString(i);
                            if (platform_id.contains("cgid:")) {
                                cgsid = platform_id.replace("cgid:", "");
                                break;
                            }
                        }
                        CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgsid, cgcode, fpid);
                        return;
                    }

                    if (!CGAccountType.Cgid.equals(accountType)) {
                        CGIdHelper.getInstance().clearLocalCGidInfo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType()).errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .logs("onLoginError error  =" + e.getMessage()).build());

                    bindCallback.tryBindError(CGError.FailedToParseAccountResponse);
                }
            }

            // The callback gets the error first. An invalid platform token on a Google account
            // then also logs out through the global presenter.
            @Override
            public void onError(CGError e) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType()).errorCode(e.getErrCode()).logs("login error:" +
                                e.toJsonString()).build());

                bindCallback.tryBindError(e);

                if (CGError.InvalidPlatformToken.getErrCode() == e.getErrCode() && CGAccountType.Google.equals(accountType)) {
                    CGAccountGlobalPresenter.getInstance().logout();
                }
            }
        });
    }

    /**
     * Same reflective BI lookup as in the authenticate overloads, but a failure is reported
     * through the log pipeline, tagged with the account's social platform, instead of printed.
     */
    private void injectBiData(Map<String, String> parameters, CGAccountType accountType) {
        try {
            Object o = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (o != null) {
                JsonObject biData = (JsonObject) o;
                parameters.put("bi_data", biData.toString());
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e).methodName("injectBiData").eventParams(accountType.getSocialPlatform())
                    .logs("bi inject error:" +e.getMessage()).build());
        }
    }

    /**
     * Dispatches a tryBindOrSwitchAccount response. A switch always replaces the session: reset,
     * set type, build, extras, cgid handling, then onSuccess. A bind goes through conflict
     * detection. A JSONException from any step becomes FailedToParseAccountResponse, possibly
     * after the session was already partly rebuilt.
     */
    private void handleSuccess(boolean isSwitch, CGAccountType accountType, Map<String, String> parameters,
            CGResultCallback<JSONObject> callback, JSONObject data, boolean oldStateIsActive, String oldFpid) {
        logSuccess(accountType, data);
        try {
            if (isSwitch) {
                resetSession();
                currentSession.setAccountType(accountType);
                buildSession(accountType, parameters, data);
                handleSessionExtra(data, parameters)
                ;
                handleCgidAutoLogin(accountType, data);
                callback.onSuccess(data);
            } else {
                handleBindConflict(accountType, parameters, callback, data, oldStateIsActive, oldFpid);
            }
        } catch (JSONException e) {
            handleParseError(accountType, callback, e);
        }
    }

    /**
     * Logs the parse error and reports FailedToParseAccountResponse to the callback, which is not
     * null-checked here.
     */
    private void handleParseError(CGAccountType accountType, CGResultCallback<JSONObject> callback, JSONException e) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("authenticate")
                .eventParams(accountType.getSocialType())
                .errorCode(CGError.FailedToParseAccountResponse.getErrCode()).logs("parse error:" + e.getMessage()).build());
        callback.onFailed(CGError.FailedToParseAccountResponse);
    }

    /**
     * Works like the cg_code block in authenticate, but it reads fpid from currentSession, so
     * buildSession must run first. Without cg_code, every type except Cgid clears the stored cgid
     * info.
     */
    private void handleCgidAutoLogin(CGAccountType accountType, JSONObject data) throws JSONException {
        if (data.has("cg_code")) {
            String cgcode = data.getString("cg_code");
            String cgsid = null;
            JSONArray platform_ids_array = data.getJSONArray("platform_ids");
            for (int i = 0, platform_ids_array_length = platform_ids_array.length(); i < platform_ids_array_length; i++) {
                String platform_id = platform_ids_array.getString(i);
                if (platform_id.contains("cgid:")) {
                    cgsid = platform_id.replace("cgid:", "");
                    break;
                }
            }
            CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgsid, cgcode, currentSession.getFpid());
        } else {
            if (!CGAccountType.Cgid.equals(accountType)) {
                CGIdHelper.getInstance().clearLocalCGidInfo();
            }
        }
    }

    /**
     * Logged under the method name "tryBind" whichever path, switch or bind, produced the
     * response.
     */
    private void logSuccess(CGAccountType accountType, JSONObject data) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).methodName("tryBind").eTag("logSuccess")
                .eventParams(accountType.getSocialType()).currentState("success")
                .logs("[caltanix] login:" + data.toString()).build());
    }

    /**
     * Uses the same conflict rule as authenticate but always reports AccountBoundToOther, with the
     * raw platform_id as extra. On success only buildSession runs. The session is not cleared and
     * its account type is not set, and the BI session id, created_ts, new-user log and global
     * session key are not handled on this path.
     */
    private void handleBindConflict(CGAccountType accountType, Map<String, String> parameters, CGResultCallback<JSONObject> callback,
            JSONObject data, boolean oldStateIsActive, String oldFpid) throws JSONException {
        if (oldStateIsActive && data.has("fpid") && !oldFpid.equals(data.getString("fpid"))) {
            String platForm_id = null;
            if (parameters.containsKey("platform_id")) {
                platForm_id = parameters.get("platform_id");
            }
            CGError e = CGError.AccountBoundToOther;
            e.setExtra(platForm_id);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBind")
                    .eTag("logError").errorCode(e.getErrCode()).eventParams(accountType.getSocialType())
                    .currentState("error").logs("[caltanix] login AccountBoundToOther Error:" + data).build());
            if (callback != null) {
                callback.onFailed(e);
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).methodName("tryBind")
                    .eventParams(accountType.getSocialType())
                    .logs("[caltanix] login success :" + data).build());
            buildSession(accountType, parameters, data);
            if (callback != null) {
                callback.onSuccess(data);
            }
        }
    }

    /**
     * The current user is reset before the session is cleared, and the logout is logged after
     * both.
     */
    private void resetSession() {
        if (ContextConstantUtils.getCurrentUser() != null) {
            ContextConstantUtils.getCurrentUser().reset();
        }
        currentSession.clear();
        CGDataControl.logUserLogout();
    }

    /**
     * Fills the fields for each group, then the common ones. Social_Cgsid is filled like Social.
     * Any other group, such as Platform, adds nothing. fpid, session_key and session_expire_in are
     * required and throw JSONException when missing.
     */
    private void buildSession(CGAccountType accountType, Map<String, String> parameters, JSONObject data) throws JSONException {
        switch (accountType.getGroup()) {
            case Social:
                fillSocialSession(accountType, parameters);
                break;
            case Social_Cgsid:
                //handle social_cgsid
                fillSocialSession(accountType, parameters);
                break;
            case Email:
                currentSession.setEmail(parameters.get("email"));
                break;
            case Mobile:
                currentSession.setMobile(parameters.get("mobile"));
                currentSession.setCsc(parameters.get("csc"));
                break;
            case Express:
                fillExpressSession(data);
                break;
            default:
                break;
        }

        String fpid = data.getString("fpid");
        currentSession.setFpid(fpid);
        currentSession.setSessionKey(data.getString("session_key"));
        // Expiry is in seconds: the current time divided by 1000, plus session_expire_in. For
        // example, 5,000,123 ms and 3600 give 8,600.
        currentSession.setExpireOn(System.currentTimeMillis() / 1000 + data.getLong("session_expire_in"));
        currentSession.setState(CGSessionBase.State.Active);
        ContextConstantUtils.getCurrentUser().setUid(fpid);

        // Same save-or-wipe rule for account_email as in the authenticate flows, so the stored
        // email always matches the latest response.
        if (data.has("email") && !data.isNull("email")) {
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", data.getString("email"));
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
        }

        currentSession.save();
    }

    /**
     * All values come from the request parameters, not the response. Missing keys set null fields.
     * The enum constant's name is stored as the platform.
     */
    private void fillSocialSession(CGAccountType accountType, Map<String, String> parameters) {
        currentSession.setSnsId(parameters.get("platform_id"));
        currentSession.setSnsPlatform(accountType.name());
        currentSession.setSnsName(parameters.get("platform_name"));
        currentSession.setSnsAccessToken(parameters.get("access_token"));
        currentSession.setEmail(parameters.get("platform_email"));
    }

    /**
     * Unlike the inline Express handling in authenticate, email and mobile are not checked for
     * JSON null. Mobile is copied whenever the key exists. Email still has to pass isEmail.
     */
    private void fillExpressSession(JSONObject data) throws JSONException {
        if (data.has("email") && LibStringUtil.isEmail(data.getString("email"))) {
            currentSession.setEmail(data.getString("email"));
        }
        if (data.has("mobile")) {
            currentSession.setMobile(data.getString("mobile"));
        }
        if (data.has("csc") && !TextUtils.isEmpty(data.getString("csc"))) {
            currentSession.setCsc(data.getString("csc"));
        }
    }

    /**
     * Runs after buildSession, so fpid and the session key are already in currentSession when the
     * BI id, creation time, new-user log and global session key are handled.
     */
    private void handleSessionExtra(JSONObject data, Map<String, String> parameters) throws JSONException {
        handleBiSessionId(data);
        handleUserCreateTs(data, parameters);
        handleNewUser(data);
        setUserLoginInfo(currentSession);
    }

    /**
     * Reads fpid again from the response only for the log and logNewUser. buildSession already
     * required the key, so this getString does not throw after a successful build.
     */
    private void handleNewUser(JSONObject data) throws JSONException {
        String fpid = data.getString("fpid");
        if (data.has("is_new") && data.getBoolean("is_new")) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("handleNewUser")
                    .logs("new_user fpid :" + fpid).build());
            CGDataControl.logNewUser(fpid);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("handleNewUser")
                    .logs("not new_user fpid :" + fpid).build());
        }
    }

    /**
     * Gives the account tag that handleUserCreateTs passes to the user update. Social uses the
     * request's social_type, which may be null. The other listed groups use fixed tags. Any other
     * group falls back to the enum constant's name in lower case, so a constant named Foo gives
     * "foo".
     */
    private String resolveSocialAccountType(CGAccountType accountType, Map<String, String> parameters) {
        switch (accountType.getGroup()) {
            case Social:
                return parameters.get("social_type");
            case Social_Cgsid:
                return "cgsid";
            case Email:
                return "email";
            case Mobile:
                return "mobile";
            case Express:
                return "express";
            default:
                return accountType.name().toLowerCase();
        }
    }

    /**
     * A missing or "0" created_ts skips everything. Otherwise the user is updated with the
     * resolved tag, and a JSON of fpid and created_ts in milliseconds is stored, so "1500" becomes
     * 1,500,000.
     */
    private void handleUserCreateTs(JSONObject data, Map<String, String> parameters) throws JSONException {
        boolean hasCreatedTs = data.has("created_ts") && !"0".equals(data.getString("created_ts"));
        if (hasCreatedTs) {
            String account = resolveSocialAccountType(currentSession.getAccountType(), parameters);
            ContextConstantUtils.getCurrentUser().update(account, currentSession.getSnsId(), currentSession.getEmail(), data.getString("created_ts"));

            JSONObject fpidInfo = new JSONObject();
            fpidInfo.put("fpid", currentSession.getFpid());
            fpidInfo.put("created_ts", Long.parseLong(data.getString("created_ts"), 10) * 1000);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("created_ts:" + fpidInfo.toString()).build());
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", fpidInfo.toString());
        }
    }

    /**
     * Uses the same filter as the inline copies: an empty value or the text "null" skips the
     * reflective call, and a failure of that call is only printed.
     */
    private void handleBiSessionId(JSONObject data) {
        String sessionId = data.optString("bi_session_id");
        if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
            try {
                ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
        }
    }

    /**
     * Here the Google invalid-token logout happens before the callback is told, the opposite order
     * from the tryBind authenticate overload.
     */
    private void handleError(CGAccountType accountType, CGResultCallback<JSONObject> callback, CGError e) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e).methodName("authenticate").eventParams(accountType.getSocialType())
                .errorCode(e.getErrCode()).logs("login error:" + e.toJsonString()).build());
        if (CGError.InvalidPlatformToken.getErrCode() == e.getErrCode() && CGAccountType.Google.equals(accountType)) {
            CGAccountGlobalPresenter.getInstance().logout();
        }
        callback.onFailed(e);
    }

    /**
     * One entry point for both binding and switching. The result goes to a CGResultCallback
     * through handleSuccess and handleError. The active flag and fpid are taken before the request
     * so that a bind can detect an account already bound to another fpid.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void tryBindOrSwitchAccount(final boolean isSwitch, final CGAccountType accountType, final Map<String, String> parameters,
            final CGResultCallback<JSONObject> callback){
        if(null == currentSession) {
            return;
        }

        final boolean oldStateIsActive = currentSession.isActive();
        final String oldFpid = currentSession.getFpid();

        injectBiData(parameters, accountType);

        // Only the parameter names are logged, so tokens and other values in the map stay out of
        // the log.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.GLOBAL_MODULE)
                .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).methodName("tryBindOrSwitchAccount")
                .logs(String.format("tryBindOrSwitchAccount isSwitch:%s, parameters:%s",isSwitch,parameters.keySet())).build());

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                handleSuccess(isSwitch, accountType, parameters, callback, data, oldStateIsActive, oldFpid);
            }

            @Override
            public void onError(CGError e) {
                handleError(accountType, callback, e);
            }
        });
    }

    /**
     * Shared by authenticateSwitch and changeSession to replace the session with a response. It
     * clears and refills the session, persists it, handles the BI id, creation time and new-user
     * log, sets the global session key, reports tryBindSuccess, and only then deals with cg_code.
     * bindCallback must be non-null.
     */
    private void saveSession(JSONObject data, CGAccountType accountType, Map<String, String> parameters, CGAccount.tryBind bindCallback) throws JSONException {
        currentSession.clear();
        currentSession.setAccountType(accountType);
        String socialType = null;

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            currentSession.setSnsId(parameters.get("platform_id"));
            currentSession.setSnsPlatform(accountType.name());
            currentSession.setSnsName(parameters.get("platform_name"));
            currentSession.setSnsAccessToken(parameters.get("access_token"));
            currentSession.setEmail(parameters.get("platform_email"));
            socialType = parameters.get("social_type");
        } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
            currentSession.setEmail(parameters.get("email"));
            socialType = "email";
        } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
            if (data.has("email") && !data.isNull("email") && LibStringUtil.isEmail(data.getString("email"))) {
                currentSession.setEmail(data.getString("email"));
            }

            if (data.has("mobile") && !data.isNull("mobile")) {
                currentSession.setMobile(data.getString("mobile"));
            }
            if (data.has("csc") && !TextUtils.isEmpty(data.getString("csc"))) {
                currentSession.setCsc(data.getString("csc"));
            }
        }else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
            currentSession.setMobile(parameters.get("mobile"));
            currentSession.setCsc(parameters.get("csc"));
        } else if (CGAccountType.Email_Social.equals(accountType)) {
            socialType = CGAccountType.Email_Social.getSocialPlatform();
            SessionSocialDetail sessionSocialDetail = getSocialDetail(data).get(socialType);
            if (sessionSocialDetail != null) {
                currentSession.setSnsId(sessionSocialDetail.social_id);
                currentSession.setSnsName(sessionSocialDetail.nick_name);
            }
        }

        // A missing fpid, session_key or session_expire_in throws out of this method after
        // clear(). The calling catch then reports FailedToParseAccountResponse.
        final String fpid = data.getString("fpid");
        currentSession.setFpid(fpid);
        ContextConstantUtils.getCurrentUser().setUid(fpid);
        currentSession.setSessionKey(data.getString("session_key"));
        currentSession.setExpireOn((System.currentTimeMillis() / 1000) + data.getLong("session_expire_in"));
        currentSession.setState(CGSessionBase.State.Active);



        if (data.has("email") && !data.isNull("email")) {
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", data.getString("email"));
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
        }
        currentSession.save();

        String sessionId = data.optString("bi_session_id");
        if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
            try {
                ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
        }
        // Same created_ts handling as elsewhere. socialType may still be null here for the Express
        // and Mobile groups.
        if (data.has("created_ts") && !"0".equals(data.getString("created_ts"))) {
            ContextConstantUtils.getCurrentUser().update(socialType, currentSession.getSnsId(), currentSession.getEmail(), data.getString("created_ts"));

            JSONObject fpidInfo = new JSONObject();
            fpidInfo.put("fpid", currentSession.getFpid());
            fpidInfo.put("created_ts", Long.parseLong(data.getString("created_ts"), 10) * 1000);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("created_ts:" + fpidInfo.toString()).build());
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", fpidInfo.toString());
        }

        /**
         * 增加新用户创建时添加的log和逻辑
         */
        if (data.has("is_new") && data.getBoolean("is_new")) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                    .eventParams(accountType.getSocialType()).currentState("success")
                    .logs("new_user fpid :" +fpid).build());
            CGDataControl.logNewUser(fpid);
        }else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                    .eventParams(accountType.getSocialType()).currentState("success")
                    .logs("not new_user fpid :" +fpid).build());
        }

        setUserLoginInfo(currentSession);

        // Success is reported before cg_code is handled. A missing platform_ids alongside cg_code
        // therefore throws after tryBindSuccess, and the caller then also gets tryBindError.
        bindCallback.tryBindSuccess(currentSession);

        if(data.has("cg_code")) {
            String cgcode = data.getString("cg_code");
            String cgsid = null;
            JSONArray platform_ids_array = data.getJSONArray("platform_ids");
            int platform_ids_array_length = platform_ids_array.length();
            for (int i = 0; i < platform_ids_array_length; i++) {
                String platform_id = platform_ids_array.getString(i);
                if (platform_id.contains("cgid:")) {
                    cgsid = platform_id.replace("cgid:", "");
                    break;
                }
            }
            CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgsid, cgcode, fpid);
        } else {
            if (!CGAccountType.Cgid.equals(accountType)) {
                CGIdHelper.getInstance().clearLocalCGidInfo();
            }
        }
    }

    /**
     * Takes profile data from the social SDK. Email and name are copied only when the SDK user is
     * the one stored in the session: the platform name plus uid, joined as "platform:uid"
     * (platform "p" and uid "9" give "p:9"), must equal snsId. Any other user is ignored silently.
     * A missing uid throws, and the error is only logged.
     */
    @Override
    protected void socialUserInfoUpdate(JSONObject user) {
        if(null == currentSession) {
            return;
        }
        final CGAccountType accountType = currentSession.getAccountType();

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback")
                .eventParams(accountType.getSocialType()).currentState("success")
                .logs("Social Login Success").build());

        try {
            String platform_id = String.format("%s:%s", accountType.getSocialPlatform(), user.getString("uid"));
            if (!platform_id.equals(currentSession.getSnsId())) {
                return;
            }

            if (user.has("email")) {
                currentSession.setEmail(user.getString("email"));
            }

            if (user.has("name")) {
                currentSession.setSnsName(user.getString("name"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m).methodName("login").eTag("account-login-callback")
                    .eventParams(accountType.getSocialType()).errorCode(CGError.ErrorUnspecific.getErrCode())
                    .logs("Social Login error ： "+e.getMessage()).build());
        }
    }

    /**
     * Reports a player id to the server for the current fpid. The outcome is only logged and
     * nothing in the session changes. Empty name or email values are sent as "". The fpid is read
     * from CGLoginSession.getInstance() directly, not from currentSession.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void updateGooglePGS(String playerId, String platFormName, String platFormEmail) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback")
                .errorCode(CGError.ErrorUnspecific.getErrCode())
                .logs("Social updateGooglePGS  playerId： "+playerId).build());

        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "bindGooglePgs");
        parameters.put("game_id", ContextConstantUtils.getGameId());
        parameters.put("player_id", playerId);
        parameters.put("platform_name", TextUtils.isEmpty(platFormName) ? "" : platFormName);
        parameters.put("platform_email", TextUtils.isEmpty(platFormEmail) ? "" : platFormEmail);
        parameters.put("fpid", CGLoginSession.getInstance().getFpid());

        // The JSON copy of the parameters is made before the request. Both callbacks log it as the
        // event parameters.
        final JSONObject oneFriendsJsonObj = new JSONObject(parameters);

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback")
                        .eventParams(oneFriendsJsonObj.toString())
                        .logs("Social updateGooglePGS  onSuccess： "+data.toString()).build());
            }

            @Override
            public void onError(CGError e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback")
                        .eventParams(oneFriendsJsonObj.toString()).errorCode(CGError.ErrorUnspecific.getErrCode())
                        .logs("Social updateGooglePGS  onError： "+e.toJsonString()).build());
            }
        });
    }

    //switch account API
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void authenticateSwitch(final CGAccountType accountType, final Map<String, String> parameters, final CGAccount.tryBind bindCallback) {
        // Switch variant of the bind flow. When an active session gets back a different fpid, the
        // response and parameters are kept in the inherited cacheData and cacheParameters fields
        // and a conflict error is sent. Otherwise saveSession replaces the session at once.
        // bindCallback must be non-null on every path that reaches it.
        if(null == currentSession) {
            return;
        }

        final boolean oldStateIsActive = currentSession.isActive();
        final String oldFpid = currentSession.getFpid();

        try {
            Object o = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (o != null) {
                JsonObject biData = (JsonObject) o;
                parameters.put("bi_data", biData.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Reset Data
        cacheData = null;
        // Both cache fields are reset before every attempt so that a conflict from an earlier
        // attempt cannot be applied after a new request.
        cacheParameters = null;

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d).methodName("authenticate").eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType()).currentState("success")
                        .logs("[caltanix] login:" + data.toString()).build());
                try {
                    // On conflict the response and the caller's parameter map are cached. The
                    // cached map is the same object as parameters, so the "fpid" written just
                    // below is visible through cacheParameters too. The SDK sign-out happens only
                    // without a callback, which here is always called afterward.
                    if (oldStateIsActive && data.has("fpid") && !oldFpid.equals(data.getString("fpid"))) {
                        String fpid = data.getString("fpid");
                        //Switch account need save data
                        cacheData = data;
                        cacheParameters = parameters;
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            if (bindCallback == null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("social_type", accountType.getSocialType());
                                CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                            }
                        }

                        String platForm_id = null;

                        if (parameters.containsKey("platform_id")) {
                            platForm_id = parameters.get("platform_id");
                        }
                        CGError e = CGError.AccountBoundToOther;
                        e.setExtra(platForm_id);
                        parameters.put("fpid", fpid);
                        bindCallback.tryBindError(e);
                        return;
                    }

                    // No conflict: the response replaces the current session at once, with
                    // tryBindSuccess sent from inside saveSession.
                    saveSession(data, accountType, parameters, bindCallback);

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType()).errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .logs("onLoginError error  ="+e.getMessage()).build());
                    bindCallback.tryBindError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError e) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e).methodName("authenticate").eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType()).errorCode(e.getErrCode()).logs("login error:" +
                                e.toJsonString()).build());
                // An error drops the cached response but leaves cacheParameters as it is.
                cacheData = null;
                bindCallback.tryBindError(e);

                if (CGError.InvalidPlatformToken.getErrCode() == e.getErrCode() && CGAccountType.Google.equals(accountType)) {
                    CGAccountGlobalPresenter.getInstance().logout();
                }
            }
        });
    }

    //switch account API
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void changeSession(final CGAccountType accountType, final Map<String, String> parameters, final JSONObject data, final CGAccount.tryBind bindCallback) {

        // Applies a response that was already received to the session without a new request. With
        // no callback nothing happens, and null data or parameters is reported as a parse failure.
        // Like a login, it resets the current user and logs the previous user's logout before
        // saveSession clears and rebuilds the session.
        if(bindCallback == null) return;

        if ((data == null) || (parameters == null)) {
            bindCallback.tryBindError(CGError.FailedToParseAccountResponse);
            return;
        }

        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).methodName("changeSession")
                    .logs("changeSession start " + parameters).build());

            //Reset Session
            if (ContextConstantUtils.getCurrentUser() != null) {
                ContextConstantUtils.getCurrentUser().reset();
            }
            CGDataControl.logUserLogout();

            //Set Session
            saveSession(data, accountType, parameters, bindCallback);

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e).methodName("changeSession")
                    .eventParams(accountType.getSocialType()).errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                    .logs("onLoginError error  ="+e.getMessage()).build());
            // saveSession may throw after clearing the session or after tryBindSuccess was already
            // sent. In both cases the callback gets FailedToParseAccountResponse here.
            bindCallback.tryBindError(CGError.FailedToParseAccountResponse);
        }
    }


    @Override
    protected void toJsonString() {

    }
}
