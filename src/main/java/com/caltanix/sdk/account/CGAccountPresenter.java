/*
 * Turns account operations such as login, bind, bind-else-login, account switch, password reset
 * and change, SMS and email codes and account info into string parameter maps. Each map is sent
 * either through RequestHelper or through cgSessionContainer, and the result goes to the
 * CGAccountGlobalPresenter delegate or to a callback supplied by the caller. Social flows first
 * get a platform user from CGDataControl.loginSocial and build the request with getBaseParamsMap.
 * getLoginSocialMap then adds social_type, while getBindSocialMap adds the current fpid when one
 * exists. Many successful flows end in checkSocialInfo, which calls bindSocialInfo; the response
 * parsing in bindSocialSuccess rewrites the shared social bind list, the stored pgs id, the local
 * cgid data and the minor privacy info. Shared state lives in the CGLoginSession singleton, in the
 * session container's cached confirm-login fields, and in the mCallback and mSocialUserProfile
 * fields.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.api.model.CGSIDCode;
import com.caltanix.sdk.service.ServiceManager;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAccountPresenter implements GlobalIPresenter {

    /**
     * Tag passed to every report log builder in this class, so all entries from this presenter can
     * be filtered together.
     */
    private final static String LOG_TAG = "CGAccountPresenter";
    private CGAccountGlobalPresenter cgAccount;     //global account的代理， 这里的回调只能通过他通知出来
    public  CGSessionContainer cgSessionContainer;  //maintain session deactive/active/activating status
    /**
     * Listener set through setAccountInfoCallback. bindSocialInfo notifies it only when the
     * refresh was not started as a callback login, and getAccountInfo uses its own argument
     * instead.
     */
    public CGAccount.AccountInfoCallback mCallback;
    /**
     * Holds the platform user JSON whenever a bind attempt fails and the flow falls back to a
     * plain login or to a confirm step. It is overwritten on each such failure.
     */
    private JSONObject                  mSocialUserProfile; //social user data

    /**
     * The delegate passed in receives every delegate-style result. The session container is
     * created here as a fresh CGSessionPresenter, so each presenter instance has its own container
     * and its own cached confirm-login data.
     */
    public CGAccountPresenter(CGAccountGlobalPresenter user) {
        this.cgAccount = user;
        cgSessionContainer = new CGSessionPresenter();
    }

    /**
     * Login state comes from the shared session singleton's active flag, not from any field of
     * this presenter, so every instance sees the same answer.
     */
    public boolean isUserLoggedIn(){
        return getSession().isActive();
    }


    /****
     * 返回LA 存储和交互数据类的对象  建议直接用CGLoginSession
     *
     */
    public CGLoginSession getSession(){
        // Every call returns the same singleton, so values read through it, such as fpid, session
        // key and account type, reflect whatever the latest successful authentication stored.
        return CGLoginSession.getInstance();
    }


    /*************************************************
     *           un/little expose  methods
     *************************************************/
    //session deactive,算个异常状况
    @Override
    public void deActive() {
        // Only forwards to the session container. The presenter keeps no session flag of its own
        // to reset.
        cgSessionContainer.deActive();
    }

    @Override
    public void socialUserInfoUpdate(JSONObject info) {
        // Forwards the social profile JSON to the session container. checkSocialInfo calls the
        // container in the same way after adding social_type to the data.
        cgSessionContainer.socialUserInfoUpdate(info);
    }

    @Override
    public void tryBindWithCallback(CGAccountType type, Map<String, String> loginParams, final CGResultCallback<JSONObject> callback) {
        // A null map is replaced with an empty one so the lookups in getBindMap return null
        // instead of throwing a NullPointerException.
        if (loginParams == null) {
            loginParams = new HashMap<>();
        }
        // The caller's map is used only for its uid and access_token. The map actually sent is
        // rebuilt as a bind request unless building it fails.
        Map<String, String> params = getBindMap(type, loginParams);

        // The false flag marks this call as a bind, while trySwitchWithCallback passes true. On
        // this path the result is only logged and forwarded; no login is recorded and the delegate
        // is not told.
        cgSessionContainer.tryBindOrSwitchAccount(false, type, params, new CGResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("bindOrLoginWithCallback Success:" + data).build());
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFailed(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logLevel(CGLog.LogLevel.d).logs("tryLogin tryBindError").build());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Builds the bind request map from uid and access_token. org.json drops a key when it is put
     * with a null value, so a missing uid makes getBaseParamsMap throw on getString. In that case
     * the catch keeps params as the caller's raw map, without require_bound_info. Example:
     * loginParams {"access_token":"t"} gives uid absent, a JSONException, and {"access_token":"t"}
     * is returned unchanged.
     */
    private Map<String, String> getBindMap(CGAccountType type, Map<String, String> loginParams) {
        Map<String, String> params = loginParams;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", loginParams.get("uid"));
            jsonObject.put("access_token", loginParams.get("access_token"));
            params = getBindSocialMap(type, jsonObject);
            params.put("require_bound_info", "true");
        } catch (JSONException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindWithCallback").eventParams(type.getSocialType()).logs(String.format("tryBindWithCallback error loginParams = %s", params)).build());
        }
        return params;
    }

    @Override
    public void trySwitchWithCallback(CGAccountType type, Map<String, String> loginParams, final CGResultCallback<JSONObject> callback) {
        if (loginParams == null) {
            loginParams = new HashMap<>();
        }

        Map<String, String> params = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", loginParams.get("uid"));
            jsonObject.put("access_token", loginParams.get("access_token"));
            // Uses the login map, which has social_type and no fpid. Example: a map without uid
            // makes getString throw, so the method fails fast with WrongLoginParams.
            params = getLoginSocialMap(type, jsonObject);
        } catch (JSONException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindWithCallback").eventParams(type.getSocialType()).logs(String.format("getLoginSocialMap error loginParams = %s", loginParams)).build());
            if (callback != null) {
                callback.onFailed(CGError.WrongLoginParams);
            }
            return;
        }

        cgSessionContainer.tryBindOrSwitchAccount(true, type, params, new CGResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("tryBindOrSwitchAccount Success:" + data).build());

                // By the time this runs, the singleton session already holds the switched account,
                // so its fpid is the new account's id. The delegate is told this was not a bind,
                // with false as the flag.
                CGDataControl.logUserLogin(CGLoginSession.getInstance().getFpid());
                cgAccount.onBindOrLoginSuccessByDelegate(false, CGLoginSession.getInstance());

                // The true flag makes the account-info refresh that follows also report
                // onAccountInfoUpdatedAfterLogin, because this switch counts as a fresh login.
                checkSocialInfo(CGLoginSession.getInstance(), true);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFailed(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logLevel(CGLog.LogLevel.d).logs("tryLogin tryBindError").build());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    // reset password
    @Override
    public void resetPassword(String email) {
        // Uses the session key from ContextConstantUtils, not from the session object. No fpid is
        // sent, because the account is named by email here.
        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("method", "reset_password");
        loginParams.put("email", email);
        loginParams.put("session_key", ContextConstantUtils.getSessionKey());

        RequestHelper.request(loginParams,new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The response must carry an fpid string. If it is missing, getString throws
                    // and the delegate receives FailedToParseAccountResponse instead of the
                    // pending notice.
                    String fpid = jsonObject.getString("fpid");
                    cgAccount.onResetPasswordPending(fpid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cgAccount.onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                cgAccount.onResetPasswordError(error);
            }
        });


    }


    @Override
    public void changePassword(String oldPwd, final String newPwd) {
        // The old and new passwords go into the request map, which also carries game credentials
        // and the current session fpid.
        final Map<String, String> paramas = new HashMap<>();

        paramas.put("game_id",ContextConstantUtils.getGameId());
        paramas.put("game_key",ContextConstantUtils.getGameKey());
        paramas.put("method", "change_password");
        paramas.put("fpid", CGLoginSession.getInstance().getFpid());
        paramas.put("old_password",oldPwd);
        paramas.put("new_password",newPwd);

        // 日志中不记录密码
        final Map<String, String> logParams = new HashMap<>(paramas);
        // Removes both password entries from the copy so the log fields below only show game_id,
        // game_key, method and fpid.
        logParams.remove("old_password");
        logParams.remove("new_password");

        // Both outcomes are only logged. Neither the delegate nor any caller is notified of the
        // result.
        RequestHelper.request(paramas,new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logLevel(CGLog.LogLevel.d).methodName("changePassword").eTag("change_password").eventParams("newPassword:" + logParams).currentState("success").logs(String.format(Locale.getDefault(), "changePassword success = %s", jsonObject.toString())).build());
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder().logLevel(CGLog.LogLevel.e).methodName("changePassword").eTag("change_password").eventParams(String.format(Locale.getDefault(), "newPassword: %s", logParams)).logs(String.format(Locale.getDefault(), "changePassword error : %s", error.toString())).build());
            }
        });
    }

    @Override
    public void sendSmsCodeOnListener(String mobile, String csc, String codeType, final CGAccount.SendSmsCodeListener sendSmsCodeListener) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "sendSmsCode");
        params.put("mobile", mobile);
        params.put("csc", csc);
        params.put("type", codeType);
        // The device id is taken from the Android ID held by the privacy data manager. Nothing is
        // validated locally; mobile and csc are sent as given.
        params.put("device_id", CGSPrivacyDataManager.getInstance().getAndroidID());

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtil.terminal(new CGNormalReportLog.Builder().logLevel(CGLog.LogLevel.d).methodName("sendSmsCode").eTag("sendSmsCode").eventParams("phoneNumber:" + mobile).currentState("success").logs("sendSmsCode success = " + jsonObject.toString()).build());
                if (sendSmsCodeListener != null) {
                    try {
                        // A success response must include "result". If it does not, the listener
                        // gets FailedToParseAccountResponse rather than onSuccess, so the listener
                        // receives exactly one of the two calls.
                        String result = jsonObject.getString("result");
                        sendSmsCodeListener.onSuccess(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendSmsCodeListener.onError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).methodName("sendSmsCode").eTag("sendSmsCode").eventParams("phoneNumber:" + mobile).logs("sendSmsCode error = " + error.toString()).build());
                if (sendSmsCodeListener != null) {
                    sendSmsCodeListener.onError(error);
                }
            }
        });
    }

    // 获取account信息的请求参数
    private HashMap<String, String> getAccountInfoParams() {
        // Builds the get_account_info request from the current session. Social accounts need extra
        // identification so the server can look up the platform binding.
        HashMap<String, String> params = new HashMap<>();

        CGLoginSession loginSession = getSession();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", loginSession.getFpid());
        params.put("method", "get_account_info");
        CGAccountType.Group groupType = getAccountTypeGroup(loginSession);
        // Only accounts in the Social group get social_type and platform_name. Platform and other
        // groups send just game_id, fpid, method and session_key.
        if (CGAccountType.Group.Social.equals(groupType)) {
            String socialType = loginSession.getAccountType().getSocialPlatform();
            // The social platform name "fb" is sent under a different label. Example: platform
            // "fb" gives social_type "fb-business", while any other platform string is sent
            // unchanged.
            params.put("social_type", socialType.equals("fb") ? "fb-business" : socialType);

            String platformName = getSession().getSnsName();
            // platform_name is added only when the session already knows an sns name, so an empty
            // name never reaches the server.
            if (!TextUtils.isEmpty(platformName)) {
                params.put("platform_name", platformName);
            }
        }
        params.put("session_key", ContextConstantUtils.getSessionKey());

        return params;
    }


    @Override
    public void bindSocialInfo(boolean isCallbackLogin) {
        // Defaults isLoginCallSendLog to false, so the after-login account-info report is skipped.
        bindSocialInfo(isCallbackLogin, false);
    }


    @Override
    public void bindSocialInfo(final boolean isCallbackLogin, final boolean isLoginCallSendLog) {
        // Does nothing when no user is logged in. In that case no delegate or mCallback
        // notification is sent at all.
        if (CGAccount.getInstance().isUserLoggedIn()) {
            final HashMap<String, String> params = getAccountInfoParams();

            RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // bindSocialSuccess refreshes the bind list, pgs id and privacy data as
                        // side effects. If it throws, the delegate gets a failure with a null
                        // array, but the rest of this handler still runs.
                        JSONArray jsonArray = bindSocialSuccess(jsonObject, params);
                        cgAccount.onBindSocialInfo(isCallbackLogin, true, jsonArray);
                    } catch (JSONException e) {
                        cgAccount.onBindSocialInfo(isCallbackLogin, false, null);
                    }

                    // Account removal status is updated only on ordinary refreshes, not callback
                    // logins, and only when a removal delegate has been registered.
                    if (!isCallbackLogin && CGRemoveAccountManager.getInstance().getDelegate() != null) {
                        CGRemoveAccountManager.getInstance().setAccountRemovalStatus(jsonObject);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).eventParams(params.toString()).logs("[RemoveAccount-QA] login success getAccountDeleteStatus:" + jsonObject).build());
                    }

                    // The account info is parsed and stored in AccountInfoHolder even when
                    // bindSocialSuccess failed, so the holder always reflects the latest
                    // successful response.
                    CGAccountInfo cgAccountInfo = CGAccountInfo.parseAccountInfo(jsonObject);
                    AccountInfoHolder.set(cgAccountInfo);

                    // The three following blocks run only when isCallbackLogin is false. The last
                    // one also needs isLoginCallSendLog, which is true only for flows that treat
                    // this refresh as the first one after a login.
                    if (!isCallbackLogin) {
                        PgsAuthCodeReporter.report(jsonObject);
                    }
                    if (!isCallbackLogin && mCallback != null) {
                        mCallback.onAccountInfoCallback(cgAccountInfo, null);
                    }

                    if (!isCallbackLogin && isLoginCallSendLog) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("account_onAccountInfoUpdatedAfterLogin").logs("account onAccountInfoUpdatedAfterLogin:" + jsonObject).build());
                        CGDataControl.onAccountInfoUpdatedAfterLogin(jsonObject);
                    }
                }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("bindSocialInfo").eTag("account-bind-callback").eventParams(params.toString()).logs("bindSocialInfo onerror:" + error.toJsonString()).build());
                    // A request failure touches neither AccountInfoHolder nor mCallback. Only the
                    // delegate hears about it, through onBindSocialInfo with false.
                    cgAccount.onBindSocialInfo(isCallbackLogin, false, null);
                }
            });
        }
    }

    @Override
    public void setAccountInfoCallback(CGAccount.AccountInfoCallback callback){
        // Replaces any listener set earlier. Passing null turns off the notification in
        // bindSocialInfo.
        mCallback = callback;
    }


    //检验账号是否一致
    @Override
    public void checkEmailVerification(String email, final CGResultCallback<JSONObject> callback) {
        // Builds a precheck request for an email binding. The map starts as a bind request for the
        // current account and adds the email and precheck=1.
        Map<String, String> params = new HashMap<>();
        LogUtilAccount.reportLogD(LOG_TAG, "checkEmailVerification", "checkEmailVerification start:" + email);

        try {
            // With a null user, getBindSocialMap only adds method, os, require_bound_info,
            // session_key and either fpid or social_type, so it does not throw on missing uid
            // here.
            params = getBindSocialMap(CGAccountType.Email_Social, null);

            // BI properties are fetched by a reflective static call. When it returns null, bi_data
            // is simply left out of the request.
            JsonObject jsonObject = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (jsonObject != null) {
                params.put("bi_data", jsonObject.toString());
            }

            params.put("precheck", "1");
            params.put("email", email);
            params.put("social_type", CGAccountType.Email_Social.getSocialPlatform());
        } catch (Exception exception) {
            LogUtilAccount.reportLogRumE(LOG_TAG, "checkEmailVerification", "checkEmailVerification create parameters error:" + Log.getStackTraceString(exception), null);
        }

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject data) {
                LogUtilAccount.reportLogD(LOG_TAG, "checkEmailVerification", "checkEmailVerification onSuccess:" + data);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtilAccount.reportLogD(LOG_TAG, "checkEmailVerification", "checkEmailVerification onError:" + error.toJsonString());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    // 用邮箱验证码绑定或登录账号
    @Override
    public void tryBindElseLoginWithEmailCode(String email, String captchaCode, boolean agreeRequired, final CGResultCallback<CGLoginSession> callback) {
        // Both email and captcha code are required. If either is null or empty, the callback gets
        // CGParamsMissing and nothing is sent.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(captchaCode)) {
            CGError error = CGError.CGParamsMissing;
            if (callback != null) {
                callback.onFailed(error);
            }
            return;
        }

        Map<String, String> params = new HashMap<>();
        final CGAccountType type = CGAccountType.Email_Social;

        try {
            params = getBindSocialMap(type, null);
            params.put("email", email);
            params.put("captcha_code", captchaCode);
            params.put("social_type", CGAccountType.Email_Social.getSocialPlatform());
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLoginWithEmailCode").eTag("account-bindOrLogin-email-error").logs("tryBindElseLoginWithEmailCode getBindSocialMap error:" + Log.getStackTraceString(e )).build());
        }

        // Login state is captured before the switch because authenticateSwitch changes the
        // session. Example: if a user was already logged in and binds an email, this is true, so
        // checkSocialInfo gets false and skips the after-login report.
        final boolean oldStateIsActive = isUserLoggedIn();
        cgSessionContainer.authenticateSwitch(type, params, new CGAccount.tryBind() {
            @Override
            public void tryBindSuccess(CGLoginSession data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLoginWithEmailCode").eTag("account-bindOrLogin-callback").logs("tryBindElseLoginWithEmailCode tryBindSuccess" + data.toJsonString()).build());
                if (callback != null) {
                    // The caller is told first, and only then is the account info refreshed. The
                    // caller's onSuccess therefore runs before bind list or holder updates.
                    callback.onSuccess(data);
                }
                checkSocialInfo(data, !oldStateIsActive);
            }

            @Override
            public void tryBindError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLoginWithEmailCode").eTag("account-bindOrLogin-callback").logs("tryBindElseLoginWithEmailCode tryBindError: " + error.toJsonString()).build());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }


    /**
     * 清理检验账号是否绑定的临时数据。
     */
    @Override
    public void clearAgainConfirmLoginParam() {
        // Drops the parameters and data cached by the session container for a pending email bind
        // or login. After this, getPendingEmailBindOrLoginFpid returns null.
        cgSessionContainer.cacheParameters = null;
        cgSessionContainer.cacheData = null;
    }


    // 待确认的邮箱绑定或登录的fpid
    @Override
    public String getPendingEmailBindOrLoginFpid() {
        String FPID = null;
        // Returns null when there is no pending confirmation; otherwise it returns the fpid stored
        // in the cached parameters.
        if (cgSessionContainer != null && cgSessionContainer.cacheParameters != null) {
            FPID = cgSessionContainer.cacheParameters.get("fpid");
        }
        return FPID;
    }

    //需要确认的after code
    @Override
    public void emailAgainConfirmLogin(final CGResultCallback<CGLoginSession> callback) {
        // Replays the cached parameters and data through changeSession. The cache is cleared after
        // both success and failure, so a second call has nothing to replay.
        cgSessionContainer.changeSession(CGAccountType.Email_Social, cgSessionContainer.cacheParameters, cgSessionContainer.cacheData, new CGAccount.tryBind() {
            @Override
            public void tryBindSuccess(CGLoginSession data) {
                // Records the login under the fpid of the session returned by the container, then
                // informs the caller, clears the cache, and finally refreshes account info with
                // the after-login report on.
                CGDataControl.logUserLogin(data.getFpid());
                if (callback != null) {
                    callback.onSuccess(data);
                }

                clearAgainConfirmLoginParam();

                checkSocialInfo(data, true);
            }


            @Override
            public void tryBindError(CGError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
                clearAgainConfirmLoginParam();
           }
        });
    }

    //发验证码
    @Override
    public void requestEmailVerificationCode(String action, String email, int length, CGResultCallback<JSONObject> callback) {

        // The callback is required here. An empty email is reported through it as CGParamsMissing
        // before any parameters are built.
        if (TextUtils.isEmpty(email)) {
            CGError error = CGError.CGParamsMissing;
            LogUtilAccount.reportLogRumE(LOG_TAG, "requestEmailVerificationCode", "requestEmailVerificationCode: email is null", error);
            callback.onFailed(error);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        getCaptchaTokenParams(email, length, params);

        //仅在非单纯登录场景下才需要传入fpid
        String fpid = getSession().getFpid();
        params.put("action", action);

        // Example: action "bind" with no session fpid sends "fpid":"". Action "login" leaves the
        // key out entirely.
        if(!"login".equals(action)){
            params.put("fpid", TextUtils.isEmpty(fpid) ? "" : fpid);
        }

        requestEmailVerificationCode(params, callback);
    }

    @Override
    public void requestEmailVerificationCodeWithCaptchaToken(String action,String email,int length,CGResultCallback<JSONObject> callback){
        if (TextUtils.isEmpty(email)) {
            CGError error = CGError.CGParamsMissing;
            LogUtilAccount.reportLogRumE(LOG_TAG, "requestEmailVerificationCode", "requestEmailVerificationCode: email is null", error);
            callback.onFailed(error);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        getCaptchaTokenParams(email, length, params);

        String fpid = getSession().getFpid();
        params.put("captcha_token", action);
        params.put("fpid", TextUtils.isEmpty(fpid) ? "" : fpid);

        requestEmailVerificationCode(params, callback);
    }


    /**
     * Fills the map passed in, so callers see the added entries in their own map afterwards.
     */
    private void getCaptchaTokenParams(String email, int length, HashMap<String, String> params) {

        if (params == null) {
            params = new HashMap<>();
        }

        params.put("method", "sendCaptcha");
        params.put("channel", "send_email");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("email", email);
        // Only a positive length is sent. Example: 6 adds "length":"6", while 0 or a negative
        // value leaves the key out.
        if (length > 0) {
            params.put("length", String.valueOf(length));
        }
        // The language is the game language mapped from the system language code, not the raw
        // system code.
        params.put("l", LanguageResourceUtils.getGameLang(SystemUtil.getLanguageCode()));
        params.put("sdk_version", ContextConstantUtils.getSdkVersion());
        params.put("game_version", DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext()));

        String sessionKey = getSession().getSessionKey();
        // The session key is added only when the session has one, so a code can be requested
        // before login.
        if (!TextUtils.isEmpty(sessionKey)) {
            params.put("session_key", sessionKey);
        }
    }

    @Override
    public void requestEmailVerificationCode(Map<String,String> params,final CGResultCallback<JSONObject> callback){

        // A null map becomes an empty map, so the request still goes out with only whatever
        // defaults RequestHelper adds. The callback must not be null, since both outcomes call it
        // directly.
        if(params == null){
            params = new HashMap<>();
        }

        LogUtilAccount.reportLogD(LOG_TAG, "requestEmailVerificationCode", "requestEmailVerificationCode:" + params.toString());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(CGError error) {
                callback.onFailed(error);
            }
        });
    }



    //获取account info
    @Override
    public void getAccountInfo(final CGAccount.AccountInfoCallback callback) {
        // Not logged in is answered at once with UserNotLoggedIn and a null info object. No
        // request is made.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            if (callback != null) {
                callback.onAccountInfoCallback(null, CGError.UserNotLoggedIn);
            }
            return;
        }

        final HashMap<String, String> params = getAccountInfoParams();
        RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Unlike bindSocialInfo, a parse failure here is only logged. The account info
                    // is still parsed, stored and returned, and the delegate is not involved.
                    bindSocialSuccess(jsonObject, params);
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("getAccountInfo").eTag("account-getAccountInfo").eventParams(params.toString()).logs("getAccountInfo on error:" + e.getMessage()).build());
                }

                CGAccountInfo cgAccountInfo = CGAccountInfo.parseAccountInfo(jsonObject);
                AccountInfoHolder.set(cgAccountInfo);
                if (callback != null) {
                    callback.onAccountInfoCallback(cgAccountInfo, null);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("getAccountInfo").eTag("account-getAccountInfo").eventParams(params.toString()).logs("getAccountInfo on error:" + error.toJsonString()).build());
                if (callback != null) {
                    callback.onAccountInfoCallback(null, error);
                }
            }
        });
    }

    private void saveMinorPrivacyInfo(JSONObject jsonObject) {
        // Privacy info is applied only when the response has a "compliance" object and a
        // CGMinorPrivacyService is registered; otherwise nothing changes.
        JSONObject complianceObject = jsonObject.optJSONObject("compliance");
        if (complianceObject == null) {
            return;
        }

        CGMinorPrivacyService privacyService = ServiceManager.get(CGMinorPrivacyService.class);
        if (privacyService != null) {
            // A missing key falls back to these defaults: adult_status -1, age_phase 0,
            // consent_status 1. The three values are always passed together to the service.
            int adultStatus = complianceObject.optInt("adult_status", -1);
            int agePhase = complianceObject.optInt("age_phase", 0);
            int consentStatus = complianceObject.optInt("consent_status", 1);
            privacyService.setMinorPrivacyInfo(adultStatus, agePhase, consentStatus);
        }
    }


    // 解析账号的绑定信息
    private JSONArray bindSocialSuccess(JSONObject jsonObject, Map<String, String> params) throws JSONException {
        // Accepts two response shapes. A "social_detail" array is used as is; otherwise
        // "platform_ids" strings are turned into the same detail shape. If neither key is present,
        // getJSONArray throws and the caller handles the JSONException.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("bindSocialInfo").eTag("account-bind-callback").eventParams(params.toString()).logs(" bindSocialInfo:" + jsonObject.toString()).build());

        List<String> bindList = new ArrayList<>();
        JSONArray detailArray = new JSONArray();

        if (jsonObject.has("social_detail")) {
            detailArray = jsonObject.getJSONArray("social_detail");
            boolean need2GetPgsId = false;
            String googleid = "";
            // Each item is expected to be a single-key object whose first key names the platform;
            // that key is added to the bind list.
            for (int i = 0; i < detailArray.length(); i++) {
                JSONObject itemObject = detailArray.getJSONObject(i);
                String type = itemObject.keys().next();
                // need2GetPgsId tracks the last google or google-pgs item seen. Example: [google,
                // google-pgs] ends false, so no lookup happens; [google-pgs, google] ends true, so
                // updatePgsid runs.
                if (type.equals("google")) {
                    JSONObject object = itemObject.getJSONObject("google");
                    googleid = object.getString("social_id");
                    need2GetPgsId = true;
                }
                if (type.equals("google-pgs")) {
                    need2GetPgsId = false;
                    JSONObject object = itemObject.getJSONObject("google-pgs");
                    String playerId = object.getString("social_id");

                    if (!TextUtils.isEmpty(playerId)) {
                        // The pgs player id is stored locally under a key made from the current
                        // fpid. Example: fpid "100" gives the key "100_pgs_id".
                        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", getSession().getFpid()), playerId);
                    }
                }
                bindList.add(type);
            }
            if (need2GetPgsId && !TextUtils.isEmpty(googleid)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logLevel(CGLog.LogLevel.d).logs("bindSocialSuccess, updatePgsid: " + true).build());
                updatePgsid(googleid);
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logLevel(CGLog.LogLevel.d).logs("bindSocialSuccess, updatePgsid: " + false).build());
            }
        } else {
            JSONArray array = jsonObject.getJSONArray("platform_ids");
            for (int index = 0; index < array.length(); index++) {
                String object = array.optString(index);
                if(TextUtils.isEmpty(object))
                    continue;

                // Each entry is split on ':' into platform and id. Example: "fb:42" adds "fb" to
                // the bind list and {"fb":{"social_id":"42","nick_name":""}} to the detail array.
                // Empty entries are skipped.
                String[] platformStr = object.split(":");
                bindList.add(platformStr[0]);

                JSONObject object2 = new JSONObject();
                object2.put("social_id", platformStr[1]);
                object2.put("nick_name", "");

                JSONObject object1 = new JSONObject();
                object1.put(platformStr[0], object2);

                detailArray.put(object1);
            }
        }
        if (jsonObject.has("email")) {
            String email = jsonObject.getString("email");
            // Email counts as bound only when it is non-empty and passes LibStringUtil.isEmail.
            // Mobile below only needs to be non-empty.
            if (!TextUtils.isEmpty(email) && LibStringUtil.isEmail(email)) {
                bindList.add("email");
            }
        }

        if (jsonObject.has("mobile")) {
            String mobile = jsonObject.getString("mobile");
            if (!TextUtils.isEmpty(mobile)) {
                bindList.add("mobile");
            }
        }

        // When the server lists no cgid binding, local cgid data is cleared so stale cgid info
        // does not outlive an unbinding.
        if(!bindList.contains("cgid")){
            CGIdHelper.getInstance().clearLocalCGidInfo();
        }

        // The shared list is cleared first and then replaced only when something was found, so an
        // empty result leaves the list empty rather than keeping old entries.
        CGDataControl.getSocialBindList().clear();
        if (!bindList.isEmpty()) {
            CGDataControl.setSocialBindList(bindList);
        }

        saveMinorPrivacyInfo(jsonObject);
        return detailArray;
    }

    //更新pgs相关信息
    private void updatePgsid(final String googleid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logLevel(CGLog.LogLevel.d).logs("updatePgsid googleid" + googleid).build());

        // Asks for an updated Google social profile. The player id is applied only when the
        // returned uid matches the Google social_id from the account info and a player_id is
        // present; missing name or email become empty strings.
        CGDataControl.socialUserUpdate(CGAccountType.Google.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    String uid = data.getString("uid");
                    if (googleid.equals(uid) && data.has("player_id")) {
                        String userName = data.has("name") ? data.getString("name") : "";
                        String email = data.has("email") ? data.getString("email") : "";

                        cgSessionContainer.updateGooglePGS(data.getString("player_id"), userName, email);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logLevel(CGLog.LogLevel.e).logs("updatePgsid exception:" + e.getLocalizedMessage()).build());
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account").logLevel(CGLog.LogLevel.e).logs("updatePgsid onError:" + error.toJsonString()).build());
            }
        });
    }


    /*************************************************
     *           expose  methods/outer call methods
     *************************************************/
    //login
    @Override
    public void login(final CGAccountType accountType, Map<String, String> params) {
        // The guards run in this order: module initialized, already logged in, null type, network.
        // An already logged-in user only reopens the session, with no error, even when accountType
        // is null.
        if (!CGAccount.getInstance().isModuleInitialized()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).errorCode(CGError.SdkNotInstall.getErrCode()).subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("login").eTag("social-login").logs("[caltanix] sdk not install completely").build());
            cgAccount.onDelegateLoginError(CGError.SdkNotInstall);
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("login").eTag("login-start-global").logs("login-start：" + accountType).build());

        if (isUserLoggedIn()) {
            cgSessionContainer.open();
            return;
        }

        if (accountType == null) {
            cgAccount.onLoginError(CGError.UnknownAccountType);
            return;
        }
        if (!SystemUtil.isNetworkConnected()) {
            cgAccount.onLoginError(CGError.FailedToConnectToAccountServer);
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            // Cgid is a Social-group type that skips the platform login: the caller's params,
            // which must be non-null here, are copied into a JSON user object and sent as a login
            // map.
            if (accountType.equals(CGAccountType.Cgid)) {
                try {// 把传入的参数转成JSONObject后再生成登录参数
                    JSONObject jsonObject = new JSONObject();

                    for (String key : params.keySet()) {
                        jsonObject.put(key, params.get(key));
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).currentState("success").logs("Social Login Success").build());
                    Map<String, String> sendData = getLoginSocialMap(accountType, jsonObject);
                    cgSessionContainer.authenticate(accountType, sendData);
                    // social_type is put into the JSON object after the request map has been
                    // built, so it does not reach the server request.
                    jsonObject.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).errorCode(CGError.ErrorUnspecific.getErrCode()).logs("Social Login error ： " + e.getMessage()).build());

                    cgAccount.onLoginError(CGError.ErrorUnspecific);
                }
            } else {
                loginSocial(accountType);
            }
        } else {
            if (params == null) {
                params = new HashMap<>();
            }
            // Email_Social is not in the Social group, yet it still needs social_type. All
            // non-social types get the API method from the type and require_bound_info=true,
            // written into the caller's map.
            if(CGAccountType.Email_Social.equals(accountType)){
                params.put("social_type", accountType.getSocialPlatform());
            }
            params.put("method", accountType.getApi());
            params.put("require_bound_info", "true");
            cgSessionContainer.authenticate(accountType, params);
        }
    }


    //社媒登录
    private void loginSocial(final CGAccountType accountType) {
        // Logs in through the platform first, using the lowercased social type, then authenticates
        // with the login map. Any failure, platform-side or while building the map, reaches the
        // delegate as onLoginError.
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).currentState("success").logs("Social Login Success").build());
                try {
                    Map<String, String> sendData = getLoginSocialMap(accountType, user);
                    cgSessionContainer.authenticate(accountType, sendData);
                    user.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).errorCode(CGError.ErrorUnspecific.getErrCode()).logs("Social Login error ： " + e.getMessage()).build());
                    cgAccount.onLoginError(CGError.ErrorUnspecific);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("login").eTag("account-login-callback").eventParams(accountType.getSocialType()).errorCode(error.getErrCode()).logs(LogUtil.getJsonFormate(error.toJsonString(), "Social Login error ： ")).build());
                cgAccount.onLoginError(error);
            }
        });
    }



    /**
     * Same platform login as loginSocial, but it sends the bind map, which carries the current
     * fpid. isCallbackLogin picks the error route: true, used by bindPGS, gives onLoginError with
     * FailedToParseAccountResponse; false gives onBindAccountError with FailedToBindWithSocialID.
     */
    private void bindSocial(final CGAccountType accountType, final boolean isCallbackLogin) {
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("bind").eTag("account-bind-callback").eventParams(accountType.getSocialType()).currentState("success").logs("Social Login Success").build());
                try {
                    Map<String, String> sendData = getBindSocialMap(accountType, user);
                    cgSessionContainer.authenticate(accountType, sendData);
                    user.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("bind").eTag("account-bind-callback").eventParams(accountType.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of json exception ")).build());

                    if (isCallbackLogin) {

                        cgAccount.onLoginError(CGError.FailedToParseAccountResponse);

                    } else {
                        cgAccount.onBindAccountError(CGError.FailedToBindWithSocialID);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("bind").eTag("account-bind-callback").eventParams(accountType.getSocialType()).errorCode(error.getErrCode()).logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of error ")).build());
                if (isCallbackLogin) {
                    cgAccount.onLoginError(CGError.FailedToParseAccountResponse);
                } else {
                    cgAccount.onBindAccountError(CGError.FailedToBindWithSocialID);
                }
            }
        });
    }

    /**
     * Builds the entries shared by login and bind requests. With a user, uid and access_token are
     * required and getString throws on either one if absent. Example: platform "fb" and uid "42"
     * give platform_id "fb:42". With a null user, only method, os, require_bound_info and
     * session_key are set.
     */
    private Map<String, String> getBaseParamsMap(CGAccountType type, JSONObject user) throws JSONException {
        Map<String, String> sendData = new HashMap<>();
        sendData.put("method", type.getApi());
        if (user != null) {
            sendData.put("platform_id", String.format(Locale.getDefault(), "%s:%s", type.getSocialPlatform(), user.getString("uid")));
            sendData.put("access_token", user.getString("access_token"));
            if (user.has("player_id")) {
                sendData.put("player_id", user.getString("player_id"));
            }
            if (user.has("auth_code")) {
                sendData.put("auth_code", user.getString("auth_code"));
            }
            if (user.has("access_token_secret")) {
                sendData.put("access_token_secret", user.getString("access_token_secret"));
            }
            if (user.has("email")) {
                // Platform email and name are renamed to platform_email and platform_name. The
                // other optional fields keep their JSON key names.
                sendData.put("platform_email", user.getString("email"));
            }
            if (user.has("name")) {
                sendData.put("platform_name", user.getString("name"));
            }
        }
        sendData.put("os", "android");
        sendData.put("require_bound_info", "true");
        String sessionKey = getSession().getSessionKey();
        // session_key is always present, as an empty string before login, so the request shape
        // does not depend on session state.
        sendData.put("session_key", TextUtils.isEmpty(sessionKey) ? "" : sessionKey);
        return sendData;
    }

    // login 参数
    private Map<String, String> getLoginSocialMap(CGAccountType type, JSONObject user) throws JSONException {
        Map<String, String> map = getBaseParamsMap(type, user);
        // Login requests always name the platform through social_type and never carry an fpid.
        map.put("social_type", type.getSocialPlatform());

        return map;
    }

    // bind 参数
    private Map<String, String> getBindSocialMap(CGAccountType type, JSONObject user) throws JSONException {
        Map<String, String> map = getBaseParamsMap(type, user);
        // Bind requests carry the current fpid when one exists. Without an fpid they fall back to
        // social_type, so the map holds one of the two and not both.
        if (getSession() != null) {
            String fpid = getSession().getFpid();
            if (!TextUtils.isEmpty(fpid)) {
                map.put("fpid", fpid);
            } else {
                map.put("social_type", type.getSocialPlatform());
            }
        }
        return map;
    }

    @Override
    public void getCGSIDCode(final CGResultCallback<CGSIDCode> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "get_cgsid_code");
        params.put("game_id", ContextConstantUtils.getGameId());
        // The fpid here comes from ContextConstantUtils.getUserId rather than from the session
        // object.
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("sdk_version", ContextConstantUtils.getSdkVersion());
        params.put("game_version", DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext()));
        params.put("session_key", ContextConstantUtils.getSessionKey());

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("getCGSIDCode").eTag("getCGSIDCode").currentState("success").logs("getCGSIDCode success = " + data.toString()).build());

                // optString returns "" for missing keys, so the model is always built and its
                // fields are empty rather than null when the server leaves them out.
                String fpid = data.optString("fpid");
                String cgs_social_id = data.optString("cgs_social_id");
                String cgs_code = data.optString("cgs_code");

                if (callback != null) {
                    CGSIDCode model = new CGSIDCode();
                    model.fpid = fpid;
                    model.cgsidCode = cgs_code;
                    model.cgsSocialId = cgs_social_id;
                    callback.onSuccess(model);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("getCGSIDCode").eTag("getCGSIDCode").errorCode(error.getErrCode()).currentState("error").logs("getCGSIDCode error = " + error.toJsonString()).build());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    @Override
    public void getTokenMobile(final MobileLoginBean mobileLoginBean, String codeType, final TokenCallBack callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "captchaValidation");
        // mobileLoginBean must be non-null, because its mobile, csc and code are read directly.
        params.put("mobile", mobileLoginBean.mobile);
        params.put("csc", mobileLoginBean.csc);
        params.put("code", mobileLoginBean.code);
        params.put("type", codeType);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("captchaValidation").eTag("captchaValidation").eventParams("phoneNumber:" + mobileLoginBean.mobile).currentState("success").logs("captchaValidation success = " + jsonObject.toString()).build());
                if (callBack != null) {
                    try {
                        // The response must contain "token"; otherwise the callback gets
                        // FailedToParseAccountResponse.
                        String result = jsonObject.getString("token");
                        callBack.onTokenCallBackSuccess(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBack.onTokenCallBackError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("captchaValidation").eTag("captchaValidation").eventParams("phoneNumber:" + mobileLoginBean.mobile).logs("sendSmsCode error = " + error.toString()).build());
                if (callBack != null) {
                    callBack.onTokenCallBackError(error);
                }
            }
        });
    }

    //绑定
    @Override
    public void bind(CGAccountType type,Map<String, String> params) {
        // The guards run in this order: logged in, non-null type, not Express. Each failure goes
        // to onBindAccountError, with Express reported as ErrorUnspecific.
        if(!isUserLoggedIn()){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("User is not logged in.").build());
            cgAccount.onBindAccountError(CGError.UserNotLoggedIn);
            return;
        }

        if (type == null) {
            cgAccount.onBindAccountError(CGError.UnknownAccountType);
            return;
        }
        if (type.equals(CGAccountType.Express)) {  //express不绑
            cgAccount.onBindAccountError(CGError.ErrorUnspecific);
            return;
        }

        // Social types go through a platform login and bindSocial. Email_Social gets its own map.
        // Any other type is sent as a "signup" call tied to the current fpid, written into the
        // caller's map.
        if (type.getGroup().equals(CGAccountType.Group.Social)) {
            bindSocial(type, false);
        } else {
            if(params == null){
                params = new HashMap<>();
            }
            if(CGAccountType.Email_Social.equals(type)){
                bindEmailSocial(type,params);
            }else{
                params.put("method", "signup");
                params.put("fpid", getSession().getFpid());
                cgSessionContainer.authenticate(type, params);
            }
        }
    }

    /**
     * Writes into the caller's map, which then holds method, fpid, require_bound_info, social_type
     * and session_key.
     */
    private void bindEmailSocial(CGAccountType type,Map<String,String> params){
        params.put("method", type.getApi() );
        params.put("fpid", getSession().getFpid());
        params.put("require_bound_info", "true");
        params.put("social_type", type.getSocialPlatform());
        String sessionKey = getSession().getSessionKey();
        params.put("session_key", TextUtils.isEmpty(sessionKey) ? "" : sessionKey );
        cgSessionContainer.authenticate(type, params);
    }
    //绑定pgs
    @Override
    public void bindPGS() {
        if(!isUserLoggedIn()){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("User is not logged in.").build());
            cgAccount.onLoginError(CGError.UserNotLoggedIn);
            return;
        }

        // Passing true routes pgs bind failures to onLoginError, not onBindAccountError.
        bindSocial(CGAccountType.Googlepgs, true);
    }


    @Override
    public void tryBindElseLogin(CGAccountType accountType) {
        // Both a missing login and an unusable type, meaning null or Express, end in the same
        // FailedToBindWithSocialID delegate error.
        if (!isUserLoggedIn()) {
             onError(accountType);
            return;
        }

        if (accountType == null || accountType.equals(CGAccountType.Express)) {
            onError(accountType);
            return;
        }
        // Only Social-group types do anything. Any other type returns here with no request and no
        // callback.
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            // The platform session for this social type is logged out through
            // CGDataControl.callApi, with a Bundle holding the social type, before the new
            // platform login starts.
            CGDataControl.callApi("Social.logout", new Class<?>[]{Bundle.class}, new Object[]{bundle});
            tryBindElseLoginSocial(accountType);
        }
    }

    private void onError(CGAccountType accountType){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").logs("User is not logged in or wrong account type").build());
        cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
    }

    /**
     * The id and token are treated as the platform user. A bind to the current account is tried
     * first, and if the bind fails the same map, minus fpid, is sent as a login.
     */
    @Override
    public void tryBindElseLoginCgid(final CGAccountType reLoginAccountType, String id, String token) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", id);
            jsonObject.put("access_token", token);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).currentState("success").logs("Social Login Success").build());
            final Map<String, String> loginParams = getBindSocialMap(reLoginAccountType, jsonObject);
            loginParams.put("require_bound_info","true");
            jsonObject.put("social_type", reLoginAccountType.getSocialType().toLowerCase(Locale.getDefault()));
            final JSONObject finalJsonObject = jsonObject;
            cgSessionContainer.authenticate(reLoginAccountType, loginParams, new CGAccount.tryBind() {
                @Override
                public void tryBindSuccess(CGLoginSession data) {
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + data.toJsonString(), 1);
                    // On a successful bind the delegate is told it was a bind with true, the
                    // account info is refreshed without the after-login report, and the cgid
                    // switch result "1" is sent.
                    cgAccount.onBindOrLoginSuccessByDelegate(true, data);
                    checkSocialInfo(data, false);
                    cgidSwitchType(reLoginAccountType);
                }

                @Override
                public void tryBindError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("tryBindError").build());
                    // Removing fpid turns the bind map into a login-style request, which still has
                    // social_type only if the session had no fpid when the map was built.
                    loginParams.remove("fpid");
                    mSocialUserProfile = finalJsonObject;
                    tryLogin(reLoginAccountType, loginParams);
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("JSONException:" + e.getMessage()).build());

            // Fallback when the request could not be built: if the current session is in the
            // Platform group, the existing session is reported as a login success; otherwise the
            // delegate gets FailedToBindWithSocialID and cgid gets the "0" result.
            if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).currentState("success").logs("Social Login Success account type group = " + getSession().getAccountType().getGroup()).build());
                VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                cgAccount.onLoginSuccessByDelegate(getSession());
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs("Social Login faile because of json exception info").build());
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                cgidSwitchTypeWithError(reLoginAccountType, CGError.FailedToBindWithSocialID);
            }
        }
    }

    private void cgidSwitchType(CGAccountType accountType) {
        // The switch result is sent only for Cgid; other account types are ignored.
        if (CGAccountType.Cgid.equals(accountType)) {
            CGIdHelper.getInstance().sendMessageSwitchResult("1", null);
        }
    }

    private void cgidSwitchTypeWithError(CGAccountType accountType, CGError error) {
        if (CGAccountType.Cgid.equals(accountType)) {
            CGIdHelper.getInstance().sendMessageSwitchResult("0", error);
        }
    }

    /**
     * Same bind-then-login fallback as the cgid variant, but the user comes from a fresh platform
     * login and no cgid result is sent.
     */
    private void tryBindElseLoginSocial(final CGAccountType reLoginAccountType) {
        CGDataControl.loginSocial(reLoginAccountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).currentState("success").logs("Social Login Success").build());
                try {
                    final Map<String, String> loginParams = getBindSocialMap(reLoginAccountType, user);
                    loginParams.put("require_bound_info", "true");
                    user.put("social_type", reLoginAccountType.getSocialType().toLowerCase(Locale.getDefault()));
                    cgSessionContainer.authenticate(reLoginAccountType, loginParams, new CGAccount.tryBind() {
                        @Override
                        public void tryBindSuccess(CGLoginSession data) {
                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + data.toJsonString(), 1);
                            cgAccount.onBindOrLoginSuccessByDelegate(true, data);
                            checkSocialInfo(data, false);
                        }

                        @Override
                        public void tryBindError(CGError error) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("tryBindError").build());
                            loginParams.remove("fpid");
                            mSocialUserProfile = user;
                            tryLogin(reLoginAccountType, loginParams);
                        }
                    }, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("JSONException:" + e.getMessage()).build());

                    if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).currentState("success").logs("Social Login Success account type group = " + getSession().getAccountType().getGroup()).build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGNormalReportLog.GLOBAL_MODULE).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs("Social Login faile because of json exception info").build());
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                        cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("onError:" + error.toJsonString()).build());

                // A platform login error is softened in the same way: a session in the Platform
                // group is reported as a login success, and any other session gets the platform
                // error passed through.
                if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs(getSession().getAccountType() + " in").build());
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                    cgAccount.onLoginSuccessByDelegate(getSession());
                } else {
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                    cgAccount.onBindOrLoginErrorsByDelegate(error);
                }
            }
        });
    }



    @Override
    public void tryLogin(final CGAccountType accountType, Map<String, String> loginParams) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("tryLogin").build());
        // For Googlepgs the platform login runs again to get a fresh user, so the map passed in is
        // ignored; every other type sends loginParams as given.
        if (accountType.equals(CGAccountType.Googlepgs)) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject user) {
                    try {
                        Map<String, String> sendData = getLoginSocialMap(accountType, user);
                        // require_bound_info is set again after getLoginSocialMap, which already
                        // sets it, so the value stays "true".
                        sendData.put("require_bound_info", "true");
                        requestBackendTryLogin(accountType, sendData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("JSONException:" + e.getMessage()).build());

                        if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(accountType.getSocialType()).currentState("success").logs("Social Login Success account type group = " + getSession().getAccountType().getGroup()).build());
                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                            cgAccount.onLoginSuccessByDelegate(getSession());
                        } else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).subModule(CGNormalReportLog.GLOBAL_MODULE).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(accountType.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs("Social Login faile because of json exception info").build());
                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                        }
                    }
                }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("onError:" + error.toJsonString()).build());

                    if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs(getSession().getAccountType() + " in").build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                    } else {
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                        cgAccount.onBindOrLoginErrorsByDelegate(error);
                    }
                }
            });
        } else {
            requestBackendTryLogin(accountType, loginParams);
        }
    }

    private void requestBackendTryLogin(final CGAccountType accountType, final Map<String, String> loginParams) {
        // The true flag is passed here, while the bind attempts pass false. This call is the final
        // login step after a bind failed.
        cgSessionContainer.authenticate(accountType, loginParams, new CGAccount.tryBind() {
            @Override
            public void tryBindSuccess(CGLoginSession data) {
                // The success order is: record the login, refresh account info with the
                // after-login report, notify the delegate and cgid, then checkSocialInfo, which
                // refreshes account info once more.
                CGDataControl.logUserLogin(data.getFpid());
                bindSocialInfo(false, true);

                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + data.toJsonString(), 1);
                cgAccount.onBindOrLoginSuccessByDelegate(false, data);
                cgidSwitchType(accountType);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("tryLogin tryBindSuccess:" + data.toJsonString()).build());

                checkSocialInfo(data, true);
            }

            @Override
            public void tryBindError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("tryLogin tryBindError").build());

                // A failed login with a session in the Platform group is reported as login success
                // with the current session; otherwise the error goes to the delegate and to cgid
                // with "0".
                if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                    cgAccount.onLoginSuccessByDelegate(getSession());
                } else {
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + getSession().toJsonString(), 0);
                    cgAccount.onBindOrLoginErrorsByDelegate(error);
                    cgidSwitchTypeWithError(accountType, error);
                }
            }
        }, true);
    }

    /**
     * Returns null when the session or its account type is null, so callers compare with
     * Group.equals(result) to stay null-safe.
     */
    private CGAccountType.Group getAccountTypeGroup(CGLoginSession session) {
        CGAccountType.Group group = null;
        if (session != null) {
            CGAccountType accountType = session.getAccountType();
            if (accountType != null) {
                group = accountType.getGroup();
            }
        }
        return group;
    }

    /**
     * Accounts outside the Social group go straight to bindSocialInfo. Social accounts first
     * refresh their platform profile, and bindSocialInfo runs after both success and failure of
     * that refresh.
     */
    private void checkSocialInfo(final CGLoginSession data, final boolean isLoginCallSendLog) {
        CGAccountType.Group group = getAccountTypeGroup(data);
        if (!CGAccountType.Group.Social.equals(group)) {
            bindSocialInfo(false, isLoginCallSendLog);
        } else {
            CGAccountType type = getSession().getAccountType();
            // A Social session without a type or social type returns here, so bindSocialInfo is
            // skipped and no account info refresh happens.
            if (type == null || type.getSocialType() == null) {
                return;
            }
            final String finalSocialType = type.getSocialType().toLowerCase(Locale.getDefault());
            CGDataControl.socialUserUpdate(finalSocialType, new CGCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        // A failure to add social_type is ignored; the profile is still forwarded
                        // without it.
                        data.put("social_type", finalSocialType);
                    } catch (JSONException e) {
                    }
                    cgSessionContainer.socialUserInfoUpdate(data);
                    bindSocialInfo(false, isLoginCallSendLog);
                }

                @Override
                public void onError(CGError error) {
                    bindSocialInfo(false, isLoginCallSendLog);
                }
            });
        }
    }

    @Override
    public void bindOrLoginWithConfirm(final CGAccountType reLoginAccountType) {
        if (reLoginAccountType == null) {
            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("occur an error!account type is null!").build());
            return;
        }

        // A missing login and the Express type are rejected with the same FailedToBindWithSocialID
        // error as a null type. Non-social types reach the end of the method with no callback.
        if (!isUserLoggedIn() || reLoginAccountType.equals(CGAccountType.Express)) {
            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).logs("User is not logged in or wrong account type").build());
            return;
        }
        if (reLoginAccountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", reLoginAccountType.getSocialType());
            CGDataControl.callApi("Social.logout", new Class<?>[]{Bundle.class}, new Object[]{bundle});

            CGDataControl.loginSocial(reLoginAccountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject user) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).currentState("success").logs("Social Login Success").build());
                    try {
                        // The bind map keeps fpid on failure, so the cached parameters below still
                        // point at the account the user must confirm.
                        Map<String, String> loginParams = getBindSocialMap(reLoginAccountType, user);
                        user.put("social_type", reLoginAccountType.getSocialType().toLowerCase(Locale.getDefault()));
                        cgSessionContainer.authenticate(reLoginAccountType, loginParams, new CGAccount.tryBind() {
                            @Override
                            public void tryBindSuccess(CGLoginSession data) {
                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + data.toJsonString(), 1);
                                cgAccount.onBindOrLoginSuccessByDelegate(true, data);
                                checkSocialInfo(data, false);
                            }

                            @Override
                            public void tryBindError(CGError error) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("tryBindError, error:" + error.toJsonString()).build());
                                if (1109 == error.getErrCode()) { //fpid无效的情况下，绑定
                                    loginParams.put("fpid", "");
                                }
                                // The cached map mixes the CGAccountType under "login_type" with
                                // the string parameters and is written to local storage under
                                // "login_params" for a later confirmed retry.
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("login_type", reLoginAccountType);
                                map.putAll(loginParams);
                                LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), "login_params", map);
                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginWithConfirm:" + loginParams.get("fpid"), 1);
                                mSocialUserProfile = user;
                                // The delegate is asked to confirm using the fpid from the map,
                                // which is empty for error code 1109 and otherwise the current
                                // account's fpid.
                                cgAccount.onBindOrLoginWithConfirmBYDelegate(loginParams.get("fpid"));
                            }
                        }, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("JSONException:" + e.getMessage()).build());

                        if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).currentState("success").logs("Social Login Success account type group = " + getSession().getAccountType().getGroup()).build());
                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                            cgAccount.onLoginSuccessByDelegate(getSession());
                        } else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").eTag("account-bindOrLogin-callback").eventParams(reLoginAccountType.getSocialType()).errorCode(CGError.FailedToBindWithSocialID.getErrCode()).logs("Social Login faile because of json exception info").build());
                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                        }
                    }
                }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs("onError:" + error.toJsonString()).build());

                    if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"account").logLevel(CGLog.LogLevel.d).logs(getSession().getAccountType() + " in").build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                    } else {
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                        cgAccount.onBindOrLoginErrorsByDelegate(error);
                    }
                }
            });
        }
    }

    @Override
    public void socialReLogin() {
        // Re-runs the platform login for the current session's account type; a session without a
        // type does nothing.
        CGAccountType type = getSession().getAccountType();
        if (type != null) {
            final CGAccountType accountType = type;
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject user) {
                    try {
                        // The session is re-authenticated only when the new platform id matches
                        // the stored one. Example: platform "fb" and uid "42" give "fb:42"; a
                        // different stored id means only the session's sns id, token and name are
                        // overwritten, with no server call.
                        String snsId = String.format(Locale.getDefault(), "%s:%s", accountType.getSocialPlatform(), user.getString("uid"));
                        String snsAccessToken = user.getString("access_token");
                        String snsName = user.has("name") ? user.getString("name") : null;

                        if (snsId.equals(getSession().getSnsId())) {
                            Map<String, String> loginParams = getBindSocialMap(accountType, user);
                            cgSessionContainer.authenticate(accountType, loginParams);
                        } else {
                            CGLoginSession data = getSession();
                            data.setSnsId(snsId);
                            data.setSnsAccessToken(snsAccessToken);
                            data.setSnsName(snsName);
                        }
                        user.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception or platform error is reported as onOpenSession(false); a
                        // match never calls onOpenSession(true) here.
                        cgAccount.onOpenSession(false);
                    }
                }

                @Override
                public void onError(CGError error) {
                    cgAccount.onOpenSession(false);
                }
            });
        }
    }

    @Override
    public void authenticate(CGAccountType accountType, Map<String, String> loginParams) {
        // Forwards to the container without adding parameters, so the caller's map must already be
        // complete.
        cgSessionContainer.authenticate(accountType, loginParams);
    }


    @Override
    public void checkSocialwithFpid(String cgid, final CGCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The cgid argument is sent as platform_id. The callback must not be null, because both
        // outcomes call it directly.
        params.put("platform_id", cgid);
        params.put("method", "checkSocialBindInfo");
        params.put("game_id",ContextConstantUtils.getGameId());
        params.put("session_key",ContextConstantUtils.getSessionKey() );
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(jsonObject);
            }

            @Override
            public void onError(CGError error) {
                callback.onError(error);
            }
        });
    }


}
