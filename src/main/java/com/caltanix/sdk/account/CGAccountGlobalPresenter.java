/*
 * Serves as the account module's single entry point: it reads the SDK config into endpoints and
 * feature flags, forwards every login, bind, register, password and email-code request to a
 * GlobalIPresenter, and turns the outcomes into calls on the registered CGAccount.Delegate.
 * Requests flow down through the presenter. Results come back through the protected and public on*
 * methods, which update local storage and session state and then notify the delegate, most of them
 * also reporting through VerificationUtils.FunctionSendToPc. Instance fields carry state between
 * these steps: the last login request (so onOpenSession can replay it), the force-binding flag
 * (set before a forced bind and consumed by its outcome), and the PGS fallback flags. setDelegate
 * must come before any login, bind or logout call, because many of those paths call the delegate
 * without a null check.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.bean.SessionSocialDetail;
import com.caltanix.sdk.account.cgid.CGIDCommonUtils;
import com.caltanix.sdk.account.cgid.CGIDRequest;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.account.cgsid.CGSIDAccountServiceImpl;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.api.CGSIDAccountService;
import com.caltanix.sdk.api.model.CGSIDCode;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.service.ServiceManager;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton: the private constructor runs once when the class loads, so the presenter and
 * the CGSID service registration exist before any caller reaches getInstance().
 */
public class CGAccountGlobalPresenter implements CGAccountInterface {
    /**
     * Local-storage key for the saved login status map that confirmLogin reads back and
     * clearLoginStatus wipes.
     */
    public final static String LOGIN_PARAMS = "login_params";
    /**
     * Same text as the purpose string that requestLoginEmailVerificationCode passes literally to
     * the presenter; REMOVE_USER_ACTION and BIND_ACTION likewise match the delete-account and bind
     * requests.
     */
    public final static String LOGIN_ACTION = "login";
    public final static String REMOVE_USER_ACTION = "remove_user";
    public final static String BIND_ACTION = "bind";

    /**
     * Static and public so other code can read it without the instance; only a "show_logo" entry
     * in the config passed to initialize changes it.
     */
    public static boolean showLogo = true;

    private static final String MODULE_TAG = "ACCOUNT";
    private static final String LOG_TAG = CGAccountGlobalPresenter.class.getSimpleName();
    /**
     * Formats to the base string followed by ".0"; initialize writes it to the log together with
     * LOG_TAG.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.2.0.1", 0);

    /**
     * Set to true only by loginWithPGSPrior, just before presenter.bindPGS(), when a logged-in
     * user has no cached PGS player id; this class never reads it back or resets it.
     */
    protected boolean bindNeedLoginCallback = false;
    /**
     * Set to true on each PGS path that falls back to an Express (guest) login because the PGS
     * account could not be resolved.
     */
    protected boolean needGuestFirst = false;
    /**
     * When true, loginWithPGSPrior skips the silent-login capability check once and then clears
     * the flag, so the following call checks again.
     */
    protected boolean jumpPGSFirst = false;

    /**
     * Controls whether onLoginSuccess posts the welcome popup 2000 ms after a successful login.
     */
    private boolean enableWelcomeMessage = true;
    private boolean enableForceBinding = false;
    /**
     * Default is 3 * 24 * 3600 * 1000 = 259,200,000 ms, i.e. three days. The product fits in int
     * before it widens to long. initialize replaces it with force_binding_after_seconds * 1000.
     */
    private long forceBindingAfterMillis = 3600 * 24 * 3 * 1000;
    /**
     * These user-center flags default to true and are only read back through the isEnable...
     * getters below.
     */
    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private boolean enableCheckSession = true;
    /**
     * Public display switches. initialize overwrites them only when "show_email" or "show_guest"
     * is present in the config.
     */
    public boolean showEmail = true;
    public boolean showGuest = true;
    /**
     * initialize does not set this field, so it stays false unless code outside this class assigns
     * it; isPolicyEnable() returns it.
     */
    public boolean policyEnable = false;
    /**
     * Filled with optString in initialize, so each of these becomes "" when the config key is
     * missing.
     */
    public String vipMallDomain = "";
    public String vipMallSetSessionInfoPath = "";

    /**
     * True only between onOpenSession starting a forced bind and the bind's success or error
     * callback. While it is set, both callbacks report a login success instead of a bind result.
     */
    private boolean forceBindingFlag;
    /**
     * The most recent login request, recorded by login(type, params). onOpenSession(false) replays
     * it. Both stay null after login() or a login with no params.
     */
    private CGAccountType tempAccountType;
    private Map<String, String> tempParameters = null;
    /**
     * Assigned only when the config has both "enable_fanpage" and "fanpage_url"; otherwise it
     * stays null.
     */
    private String fanpageUrl;

    /**
     * Explicit passport endpoint from the config. When it is empty, the first entry of
     * mobile_domain_list becomes the default endpoint instead.
     */
    public String passporturl = null;
    public String passporturlBackup = null;
    /**
     * Receiver of every outcome. Most callers dereference it directly, so it must be set through
     * setDelegate before use.
     */
    private CGAccount.Delegate delegate;
    /**
     * Built in the constructor with this instance as its callback target; all request methods
     * delegate to it.
     */
    public GlobalIPresenter presenter;

    /**
     * Shared across the process and drained by runJobsInQueue; no jobs are added to it in this
     * class.
     */
    private static final JobQueue jobQueue = new JobQueue();
    /**
     * Both URLs must be non-empty before initialize calls CGIdHelper.CaltaNixCgidInited. They keep
     * their values across repeated initialize calls.
     */
    private String cgidResourceUrl;
    private String cgidSeverUrl;


    /**
     * Passing this to CGAccountPresenter gives the presenter a way back into the on* callbacks.
     * The CGSID service is registered here, so it is available once the singleton exists.
     */
    private CGAccountGlobalPresenter() {
        presenter = new CGAccountPresenter(this);
        //注册CGSID相关能力
        ServiceManager.register(CGSIDAccountService.class, new CGSIDAccountServiceImpl());
    }

    /**
     * Static, so one listener serves the whole process. registerRequestPermissionListenerForJs
     * replaces it, and onRequestPermissionsResult calls it for JS permission requests.
     */
    private static PermissionUtil.OnRequestPermissionListener permissionListenerForJs = null;
    private static CGAccountGlobalPresenter instance = new CGAccountGlobalPresenter();

    /**
     * Always returns the same eagerly created instance; no lazy creation or locking is involved.
     */
    public static CGAccountGlobalPresenter getInstance() {
        return instance;
    }

    /* Lifecycle Methods */

    @Override
    public void initialize(final JSONObject config) throws Exception {
        // Logs the module name and sub-module version before any config is read, so the log entry
        // exists even if a config read throws later.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // Sets the explicit endpoint only when the key is present and its value is non-empty; an
        // empty value leaves any earlier endpoint in place.
        if (config.has("passport_client_new_api_endpoint")) {
            passporturl = config.getString("passport_client_new_api_endpoint");
            if (!TextUtils.isEmpty(passporturl)) {
                RuntimeConstantsUtils.setPassportClientEndpoint(passporturl);
            }
        }
        // optString returns "" for missing keys, so these fields are never null after initialize.
        vipMallDomain = config.optString("mobile_vip_mall_domain");
        vipMallSetSessionInfoPath = config.optString("mobile_vip_mall_set_session_info_path");
        // getJSONArray throws if the value is not an array. Because the method declares throws
        // Exception, such a failure aborts initialize and leaves every later config entry
        // unapplied.
        if (config.has("mobile_domain_list")) {
            JSONArray mobile_domain_list = config.getJSONArray("mobile_domain_list");
            List<String> mobileDomainList = new ArrayList<>();
            for (int i = 0; i < mobile_domain_list.length(); i++) {
                mobileDomainList.add(mobile_domain_list.getString(i));
            }
            // An empty list registers no connectivity check and leaves the endpoint untouched.
            if (mobileDomainList.size() > 0) {
                // Without an explicit endpoint, the first listed domain is used until the
                // connectivity check reports a result; for example ["a.example", "b.example"]
                // starts on "a.example".
                if (TextUtils.isEmpty(passporturl)) {
                    //设置默认的第一个链接
                    RuntimeConstantsUtils.setPassportClientEndpoint(mobileDomainList.get(0));
                }
                //如果有多个passport链接地址，需要检测多个链接地址可用性
                CGDomainConnectivityInfo connectivityInfo = new CGDomainConnectivityInfo(mobileDomainList, CGNormalReportLog.ACCOUNT_MODULE, new CGDomainConnectivityCheckCallback() {
                    @Override
                    public void domainConnectivityCheckCallback(CGError error, String url, String moduleTag) {
                        // On error only a log entry is written and the current endpoint stays. On
                        // success a non-empty URL replaces the endpoint, including one set from
                        // passport_client_new_api_endpoint above.
                        if (error != null) {
                            String errorString = error.toJsonString();
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Account global DomainConnectivityCheck error:" + errorString);
                        } else {
                            if (!TextUtils.isEmpty(url)) {
                                RuntimeConstantsUtils.setPassportClientEndpoint(url);
                            }
                        }
                    }
                });
                // Hands the domain list and callback to the shared checker; when the check runs
                // and how the URL is chosen is decided there.
                CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(connectivityInfo);
            }
        }

        // Both branches only log; when the key is missing, enableWelcomeMessage keeps its previous
        // value (true by default).
        if (config.has("enable_welcome_msg")) {
            enableWelcomeMessage = config.getBoolean("enable_welcome_msg");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("enable_welcome_msg:" + enableWelcomeMessage).build());


        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("enable_welcome_msg not in ").build());

        }

        if (config.has("show_logo")) {
            showLogo = config.getBoolean("show_logo");
        }

        // force_binding_after_seconds is read only inside this block. For example, 86400 seconds
        // becomes 86,400,000 ms, i.e. forced binding after one day.
        if (config.has("enable_force_binding_window")) {
            enableForceBinding = config.getBoolean("enable_force_binding_window");
            if (config.has("force_binding_after_seconds")) {
                forceBindingAfterMillis = config.getLong("force_binding_after_seconds") * 1000;
            }
        }

        if (config.has("enable_bind_account")) {
            enableBindAccountInUserCenter = config.getBoolean("enable_bind_account");
        }

        if (config.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = config.getBoolean("enable_switch_account");
        }
        if (config.has("enable_change_password")) {
            enableChangePassword = config.getBoolean("enable_change_password");
        }

        if (config.has("enable_logout")) {
            enableLogoutInUserCenter = config.getBoolean("enable_logout");
        }

        // Both keys are required together; if either is missing, enableFanpage and fanpageUrl keep
        // their previous values.
        if (config.has("enable_fanpage") && config.has("fanpage_url")) {
            enableFanpage = config.getBoolean("enable_fanpage");
            fanpageUrl = config.getString("fanpage_url");
        }

        if (config.has("enable_check_session")) {
            enableCheckSession = config.getBoolean("enable_check_session");
        }

        if (config.has("show_email")) {
            showEmail = config.getBoolean("show_email");
        }

        if (config.has("cgid_resource_url")) {
            cgidResourceUrl = config.getString("cgid_resource_url");
        }

        if (config.has("cgid_sever_url")) {
            cgidSeverUrl = config.getString("cgid_sever_url");
        }

        // Uses the field values, not only this config. A URL set by an earlier initialize call
        // still counts if this config omits the key.
        if (!TextUtils.isEmpty(cgidResourceUrl) && !TextUtils.isEmpty(cgidSeverUrl)) {
            CGIdHelper.getInstance().CaltaNixCgidInited(cgidResourceUrl, cgidSeverUrl);
        }
        if (config.has("show_guest")) {
            showGuest = config.getBoolean("show_guest");
        }

        //账号昵称自定义
        if (config.has("caltanix_id_alias")) {
            String centurygameidAlias = config.getString("caltanix_id_alias");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "caltanix_id_alias", centurygameidAlias);
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "caltanix_id_alias");
        }

        // Same save-or-wipe rule as the alias: the stored flag always reflects the latest config.
        if (config.has("custom_logo_enable")) {
            boolean customLogoEnable = config.getBoolean("custom_logo_enable");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "custom_logo_enable", customLogoEnable);
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "custom_logo_enable");
        }

        // The whole config object goes to the web shop manager, which reads its own keys from it.
        CGWebShopManager.getInstance().setPayloadConfig(config, CGBuildShortLinkType.CGBuildShortLinkTypeWebShop);
    }

    @Override
    public void setDelegate(CGAccount.Delegate delegate) {
        this.delegate = delegate;
    }

    public CGAccount.Delegate getDelegate() {
        return delegate;
    }

    @Override
    public void bindSocialInfo(boolean notifyUpdate) {
        // Passes the flag straight to the presenter; whether the delegate hears about it depends
        // on onBindSocialInfo.
        presenter.bindSocialInfo(notifyUpdate);
    }

    @Override
    public void login() {
        // Before the module is initialized, the error is reported both to VerificationUtils and to
        // the delegate, and no login request is made.
        if (!CGAccount.getInstance().isModuleInitialized()) {
            VerificationUtils.FunctionSendToPc("result", "onLoginError:" + CGError.SdkNotInstall.toJsonString(), 0);
            delegate.onLoginError(CGError.SdkNotInstall);
            return;
        }
        // Calling with a null type and null params clears the recorded
        // tempAccountType/tempParameters, because login(type, params) stores them.
        login(null, null);
    }

    @Override
    public void login(final CGAccountType accountType) {
        // Entry point for a typed login. Every type except Googlepgs goes straight to innerLogin.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("login(CGAccountType accountType)").logs("Login:" + accountType).build());
        // An explicit PGS login forgets any remembered conflicting PGS player, so the next
        // loginWithPGSPrior run starts its conflict prompt afresh.
        if (CGAccountType.Googlepgs.equals(accountType)) {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "conflict_pgs_id");
        }

        if (CGAccountType.Googlepgs.equals(accountType)) {
            // Two steps: get the PGS uid from the social SDK, then ask the server whether "<social
            // platform>:<uid>" already maps to an fpid.
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        String uid = data.getString("uid");
                        presenter.checkSocialwithFpid(String.format("%s:%s", accountType.getSocialPlatform(), uid), new CGCallback() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                // The PGS id already has an account, so the login proceeds as PGS.
                                innerLogin(accountType);
                            }

                            @Override
                            public void onError(CGError resultAccount) {
                                //Pgs游客登录
                                needGuestFirst = true;
                                // No account is linked to this PGS id (or the lookup failed), so a
                                // guest login starts instead and needGuestFirst records that.
                                innerLogin(CGAccountType.Express);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();

                        // Reached when the social data has no "uid" (getString throws) or the
                        // lookup call throws; the delegate is told to show the login UI.
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isUserLoggedIn(), null, null);
                    }
                }

                @Override
                public void onError(CGError result) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.GLOBAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(result.getErrCode()).methodName("login(PGS)").logs(String.format("PGS get social info fail:(%s)", result.toJsonString())).build());
                    // The social SDK could not supply PGS data, so the whole login ends with that
                    // error.
                    delegate.onLoginError(result);
                }
            });
        } else {
            innerLogin(accountType);
        }
    }

    @Override
    public void verifyLoginAccountSocialBinding(CGAccountType accountType, CGCallback callback) {

        // A null callback gets no answer at all, only a log entry.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("callback is null").build());
            return;
        }
        // Verification compares against the current session's fpid, so a user who is not logged in
        // fails fast with UserNotLoggedIn.
        if (!isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("verifyLoginAccountSocialBinding.error %s", CGError.UserNotLoggedIn.toJsonString())).build());
            callback.onError(CGError.UserNotLoggedIn);
            return;
        }
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // optString defaults to "", so a missing uid still makes a lookup, with an empty
                // id after the colon.
                final String uid = data.optString("uid", "");
                presenter.checkSocialwithFpid(String.format("%s:%s", accountType.getSocialPlatform(), uid), new CGCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        String platformFpid = data.optString("fpid", "");
                        // The success result carries the platform fpid and isVerify. isVerify is
                        // true only when the social account maps to the same fpid as the current
                        // session; for example "f1" against "f1" gives true, and "f2" against "f1"
                        // gives false.
                        String currentFpid = getSession().getFpid();

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("verifyLoginAccountSocialBinding.uid id(%s) has fpid(%s), currentFpid(%s)", uid, platformFpid, currentFpid)).build());
                        JSONObject result = new JSONObject();
                        // A JSONException here is swallowed, and the callback still receives
                        // whatever was put into the result.
                        try {
                            result.put("fpid", platformFpid);
                            result.put("isVerify", platformFpid.equals(currentFpid));
                        } catch (JSONException e) {

                        }
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(CGError resultAccount) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).methodName("verifyLoginAccountSocialBinding").logs(String.format("verifyLoginAccountSocialBinding.checkSocialwithFpid onError: %s", resultAccount.toJsonString())).build());
                        // Lookup failures pass through unchanged, so the caller sees the server or
                        // network error itself.
                        callback.onError(resultAccount);
                    }
                });
            }

            @Override
            public void onError(CGError result) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).methodName("verifyLoginAccountSocialBinding").logs(String.format("verifyLoginAccountSocialBinding onError: %s", result.toJsonString())).build());
                callback.onError(result);
            }
        });

    }

    /**
     * Goes through the recording login(type, params) with null params, so a replay by
     * onOpenSession repeats the same type without extra parameters.
     */
    private void innerLogin(final CGAccountType accountType) {
        login(accountType, null);
    }

    @Override
    public void loginWithPGSPrior() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs("start loginWithPGSPrior").build());
        // Same initialization guard as login(), but only the delegate is told; nothing is sent to
        // VerificationUtils.
        if (!CGAccount.getInstance().isModuleInitialized()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).errorCode(CGError.SdkNotInstall.getErrCode()).methodName("loginWithPGSPrior").logs("loginWithPGSPrior:" + CGError.SdkNotInstall.toJsonString()).build());
            delegate.onLoginError(CGError.SdkNotInstall);
            return;
        }


        // Without silent-login capability the caller is normally told to show the login UI. A set
        // jumpPGSFirst allows exactly one attempt anyway.
        if (!CGAccountWrapper.canGoogleSilentLogin()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs("canGooglePGSSign : false").build());
            if (!jumpPGSFirst) {
                delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isUserLoggedIn(), null, null);
                return;
            } else {
                jumpPGSFirst = false;
            }
        }


        // Fetches the PGS uid through the social SDK; a failure here falls through to
        // NEED_SHOW_LOGIN_UI.
        CGDataControl.loginSocial(CGAccountType.Googlepgs.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                String uid = "";
                try {
                    uid = data.getString("uid");

                    // Cached PGS player id for the current session's fpid, stored under
                    // "<fpid>_pgs_id" with "" as the default. It is read before the lookup so both
                    // lookup callbacks can use it.
                    String playerId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", getSession().getFpid()), "");

                    String finalUid = uid;
                    presenter.checkSocialwithFpid(String.format("%s:%s", CGAccountType.Googlepgs.getSocialPlatform(), uid), new CGCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            try {
                                // A lookup result without "fpid" throws here and ends in
                                // FailedToParseAccountResponse.
                                String platformFpid = data.getString("fpid");
                                if (isUserLoggedIn()) {
                                    String currentFpid = getSession().getFpid();

                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("User has already logged in, try to logout first.playerid(%s) has fpid(%s), currentFpid(%s)", finalUid, platformFpid, currentFpid)).build());
                                    // The PGS uid matches the player id already linked to this
                                    // fpid, so the delegate is told to keep the cached session
                                    // (SHOULD_LOGIN_CACHE, no logout).
                                    if (playerId.equals(finalUid)) {

                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.SHOULD_LOGIN_CACHE.name(), false, currentFpid)).build());
                                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.SHOULD_LOGIN_CACHE, CGAccountType.Cache, false, currentFpid, null);
                                    } else {
                                        // The uid differs from the cached one, and conflict_pgs_id
                                        // records which PGS uid the user was last asked about.
                                        // Trace: stored "" with uid U prompts and saves U; a later
                                        // call with U calls onLoginSuccess on the current session;
                                        // a call with V prompts again and saves V.
                                        String conflictPlayerId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", "");
                                        if (TextUtils.isEmpty(conflictPlayerId)) {
                                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("conflictPlayerId is null:CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), false, currentFpid)).build());
                                            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", finalUid);
                                            // needLogout is true here, and both the current and
                                            // the PGS fpid are passed so the delegate can present
                                            // the switch choice.
                                            delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS, CGAccountType.Googlepgs, true, currentFpid, platformFpid);
                                        } else {
                                            if (conflictPlayerId.equals(finalUid)) {
                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("conflictPlayerId.equals(uid) (%s)", finalUid)).build());
                                                // The same conflicting uid came back again, so the
                                                // existing session is kept and reported as a login
                                                // success without asking again.
                                                onLoginSuccess(getSession());
                                            } else {
                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("conflictPlayerId != uid:CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s) uid(%s)", CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), false, currentFpid, finalUid)).build());
                                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id", finalUid);
                                                delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS, CGAccountType.Googlepgs, true, currentFpid, platformFpid);
                                            }
                                        }
                                    }
                                } else {
                                    // Nobody is logged in and the PGS uid already has an account,
                                    // so a normal PGS login runs.
                                    innerLogin(CGAccountType.Googlepgs);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing fpid in the lookup response ends the flow as a login
                                // error, not as a switch status.
                                delegate.onLoginError(CGError.FailedToParseAccountResponse);
                            }
                        }

                        @Override
                        public void onError(CGError result) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).errorCode(result.getErrCode()).methodName("loginWithPGSPrior").logs(String.format("PGS loginSocial error(%s) ", result.toJsonString())).build());
                            // The lookup failed. A logged-in user whose fpid already has a cached
                            // PGS id is told to stay on the cache; without a cached id the current
                            // account is bound to PGS instead.
                            if (isUserLoggedIn()) {
                                //如果已登录,检测PlayerId 是否存在
                                if (!TextUtils.isEmpty(playerId)) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s), playerId:(%s)", CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE.name(), false, "", playerId)).build());
                                    delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE, CGAccountType.Cache, false, "", "");
                                } else {
                                    bindNeedLoginCallback = true;
                                    presenter.bindPGS();
                                }
                            } else {
                                //未登录，游客登录
                                needGuestFirst = true;
                                innerLogin(CGAccountType.Express);
                            }
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior").logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                    delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isUserLoggedIn(), null, null);
                }
            }

            @Override
            public void onError(CGError result) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.GLOBAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(result.getErrCode()).methodName("loginWithPGSPrior").logs(String.format("loginWithPGSPrior error :CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                // The social SDK failed before any lookup, so the caller gets NEED_SHOW_LOGIN_UI
                // with the current login state.
                delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null, isUserLoggedIn(), null, null);
            }
        });
    }

    @Override
    public void loginMobile(String mobile, String csc, String pwd) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("password", pwd);
        params.put("csc", csc);
        login(CGAccountType.Mobile, params);
    }

    @Override
    public void login(CGAccountType accountType, Map<String, String> params) {
        this.tempAccountType = accountType;
        this.tempParameters = params;
        presenter.login(accountType, params);
    }

    @Override
    public void register(String username, String password) {
        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("User has already logged in, try to logout first.").build());
        } else {
            Map<String, String> params = new HashMap<String, String>();
            // Email sign-up goes through presenter.authenticate with method "signup", not through
            // login, so tempAccountType is not updated.
            params.put("method", "signup");
            params.put("email", username);
            params.put("password", password);
            presenter.authenticate(CGAccountType.Email, params);
        }
    }

    @Override
    public void registerMobile(final MobileLoginBean bean) {
        // A null bean returns at once with no callback.
        if (bean == null) {
            return;
        }
        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("User has already logged in, try to logout first.").build());
        } else {
            // Fetches a token with the purpose value "0" (bindMobile uses the same value and
            // password reset uses "1"), then signs up with the token and the bean's fields.
            presenter.getTokenMobile(bean, "0", new GlobalIPresenter.TokenCallBack() {
                @Override
                public void onTokenCallBackSuccess(String token) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("method", "signup");
                    params.put("mobile", bean.mobile);
                    params.put("code", bean.code);
                    params.put("csc", bean.csc);
                    params.put("password", bean.password);
                    params.put("token", token);
                    presenter.authenticate(CGAccountType.Mobile, params);
                }

                @Override
                public void onTokenCallBackError(CGError error) {
                    // A token failure is reported as a login error, because sign-up and login
                    // share that delegate callback.
                    onLoginError(error);
                }
            });

        }
    }

    @Override
    public void createNewExpressAccount() {
        // Stores a fresh "guid", the md5 of the Android id plus the current time, before the
        // Express login. Including the time makes each call produce a different value on the same
        // device.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        LocalStorageUtils.save(activity, "guid", DeviceUtils.md5(DeviceUtils.getAndroidId(activity) + System.currentTimeMillis()));
        login(CGAccountType.Express);
    }

    @Override
    public void logout() {
        // Logout order matters: deactivate the presenter session, log out and clear CGID, clear
        // minor-privacy and removal state, clear AccountInfoHolder, then notify through onLogout.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("logout").logs("start logout").build());
        // With no active session only a warning is written; the delegate gets no onLogout.
        if (!isUserLoggedIn()) {
            Log.w(LOG_TAG, "User not logged in.");
            return;
        }

        deActive();
        //登出cgid
        CGIdHelper.getInstance().fpidLogout();
        CGIdHelper.getInstance().clearLocalCGidInfo();
        // 主动登出后，直接清理需要护成信息。
        CGMinorPrivacyService minorPrivacyService = ServiceManager.get(CGMinorPrivacyService.class);
        // The minor-privacy service is optional; when it is not registered, that step is skipped.
        if (minorPrivacyService != null) {
            minorPrivacyService.clearMinorPrivacyInfo();
        }
        //登出removal账号销毁信息
        CGRemoveAccountManager.getInstance().logout();
        AccountInfoHolder.clear();
        onLogout();
    }

    @Override
    public void bind() {
        // Null type and null info leave the choice of bind target to the presenter.
        bind(null, null);
    }

    @Override
    public void bind(CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("bind").logs("bind start").build());
        bind(accountType, null);
    }

    @Override
    public void bindMobile(final MobileLoginBean bean) {
        // Gets a token (purpose "0") before binding. A token failure goes to onBindAccountError,
        // so a forced bind still ends as a login success.
        presenter.getTokenMobile(bean, "0", new GlobalIPresenter.TokenCallBack() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", bean.mobile);
                params.put("csc", bean.csc);
                params.put("token", token);
                params.put("password", bean.password);
                bind(CGAccountType.Mobile, params);
            }

            @Override
            public void onTokenCallBackError(CGError error) {
                onBindAccountError(error);
            }
        });
    }

    @Override
    public void bind(CGAccountType accountType, Map<String, String> accountInfo) {
        // Every bind overload in this class ends here without recording state; only
        // forceBindingFlag, set by onOpenSession, changes how the result is reported.
        presenter.bind(accountType, accountInfo);
    }

    @Override
    public void tryBindElseLogin(CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").logs("tryBindElseLogin:" + accountType).build());
        // Only logs and forwards; the presenter decides whether the result is a bind or a login.
        presenter.tryBindElseLogin(accountType);
    }

    @Override
    public void tryBindElseLoginCgid(String cgid, String CgCode) {
        // The account type is fixed to Cgid, with the id and code passed through.
        presenter.tryBindElseLoginCgid(CGAccountType.Cgid, cgid, CgCode);
    }

    @Override
    public void onPause(){
        // Tells the CGID helper the app went to the background (false); onResume sends true.
        CGIdHelper.getInstance().appStatusChange(false);
    }

    @Override
    public void onResume(){
        CGIdHelper.getInstance().appStatusChange(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Forwards every activity result; filtering by request code is done inside CGIdHelper.
        CGIdHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void getAccountInfo(CGAccount.AccountInfoCallback callback) {
        // With a null presenter the call is dropped and the callback is never invoked.
        if(presenter!=null){
            presenter.getAccountInfo(callback);
        }
    }

    @Override
    public void setAccountInfoCallback(CGAccount.AccountInfoCallback callback) {
        if(presenter!=null){
            presenter.setAccountInfoCallback(callback);
        }
    }


    /**
     * Deactivates only the presenter's session; logout() adds the remaining cleanup.
     */
    public void deActive() {
        presenter.deActive();
    }

    @Override
    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void bindOrLoginWithConfirm(CGAccountType type) {
        presenter.bindOrLoginWithConfirm(type);
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCode(String csc, String mobile, String sms) {
        // Turns the listener-based request into delegate callbacks; with no delegate set, the
        // result is dropped.
        sendSmsCodeOnListener(csc, mobile, sms, new CGAccount.SendSmsCodeListener() {
            @Override
            public void onSuccess(String result) {
                if (delegate != null) {
                    delegate.onSendSmsCodeSuccess(result);
                }
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) {
                    delegate.onSendSmsCodeError(error);
                }
            }
        });
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void countryCallingCode() {
        // Same adapter as sendSmsCode: the list or the error goes to the delegate only when one is
        // set.
        countryCallingCodeOnListener(new CGAccount.CountryCallingCodeListener() {
            @Override
            public void onSuccess(List<CountryCallingCodeBean> result) {
                if (delegate != null) {
                    delegate.onCountryCallingCodeSuccess(result);
                }
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) {
                    delegate.onCountryCallingCodeError(error);
                }
            }
        });
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void changePassword(String oldpassword, String newpassword) {
        presenter.changePassword(oldpassword, newpassword);
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void resetPassword(String email) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "reset_password");
        params.put("email", email);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    onResetPasswordPending(result.getString("fpid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                onResetPasswordError(error);
            }
        });
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void resetMobilePassword(final MobileLoginBean bean) {
        // Delegate adapter over resetMobilePasswordOnLinstener; a missing delegate silently drops
        // the result.
        resetMobilePasswordOnLinstener(bean, new CGAccount.ResetMobilePasswordListener() {
            @Override
            public void onSuccess(String result) {
                if (delegate != null) {
                    delegate.onResetMobilePasswordSuccess(result);
                }
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) {
                    delegate.onResetMobilePasswordError(error);
                }
            }
        });
    }

    /**
     * Two requests in order: a token with purpose "1", then resetPasswordMobile with that token.
     * The reset is sent even when listener is null, but then no outcome is reported.
     */
    public void resetMobilePasswordOnLinstener(final MobileLoginBean bean, final CGAccount.ResetMobilePasswordListener listener) {
        presenter.getTokenMobile(bean, "1", new GlobalIPresenter.TokenCallBack() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "resetPasswordMobile");
                params.put("mobile", bean.mobile);
                params.put("code", bean.code);
                params.put("password", bean.password);
                params.put("csc", bean.csc);
                params.put("token", token);

                RequestHelper.request(params, new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (listener != null) {
                            try {
                                // The new password is written as "***" in the event parameters,
                                // while the full server response is logged.
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("resetPasswordMobile").eTag("resetPasswordMobile").eventParams("newPassword:***").currentState("success").logs("resetPasswordMobile success = " + result.toString()).build());
                                listener.onSuccess(result.getString("fpid"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A success response without "fpid" is reported as a parse
                                // failure, not a success.
                                listener.onError(CGError.FailedToParseAccountResponse);
                            }
                        }
                    }

                    @Override
                    public void onError(CGError error) {
                        if (listener != null) {
                            listener.onError(error);

                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.GLOBAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("resetPasswordMobile").eTag("resetPasswordMobile").eventParams("newPassword:***").errorCode(error.getErrCode()).logs("resetPasswordMobile error = " + error.toString()).build());
                        }
                    }
                });

            }

            @Override
            public void onTokenCallBackError(CGError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });

    }

    public void sendSmsCodeOnListener(String csc, String mobile, String sms, CGAccount.SendSmsCodeListener listener) {
        // A thin pass-through; the presenter handles both the request and the listener.
        presenter.sendSmsCodeOnListener(csc, mobile, sms, listener);

    }

    public void countryCallingCodeOnListener(final CGAccount.CountryCallingCodeListener countryCallingCodeListener) {
        // Sends the current session key with the request, read from ContextConstantUtils at call
        // time.
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "countryCallingCode");
        String sessionKey = ContextConstantUtils.getSessionKey();
        params.put("session_key", sessionKey);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (countryCallingCodeListener != null) {
                        Gson gson = new Gson();
                        // A TypeToken is needed because List<CountryCallingCodeBean> loses its
                        // element type at runtime. getString returns the JSON text of "data",
                        // which Gson then parses into beans.
                        Type type = new TypeToken<List<CountryCallingCodeBean>>() {
                        }.getType();
                        List<CountryCallingCodeBean> countryCallingCodeBeans = gson.fromJson(result.getString("data"), type);
                        countryCallingCodeListener.onSuccess(countryCallingCodeBeans);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (countryCallingCodeListener != null) {
                        countryCallingCodeListener.onError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                if (countryCallingCodeListener != null) {
                    countryCallingCodeListener.onError(error);
                }
            }
        });
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void showUserCenter() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("The function is not implemented.").build());
    }

    @Override
    public void confirmLogin(boolean confirm) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).logs("Login again is confirm, confirm status:" + confirm).build());
        if (confirm) {
            Map<String, Object> loginStatus = (Map<String, Object>) LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), LOGIN_PARAMS);
            // A missing or empty saved map ends the call with only a log entry.
            if (loginStatus == null || loginStatus.size() == 0) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e).logs("Login status is not existent").build());
                return;
            }
            // The map must hold a CGAccountType under "login_type"; without it the call returns
            // silently.
            CGAccountType accountType = (CGAccountType) loginStatus.get("login_type");
            if (accountType == null) {
                return;
            }
            try {
                Map<String, String> loginParams = new HashMap<String, String>();
                Set<String> keySet = loginStatus.keySet();
                // login_type and fpid are dropped and every other value is passed on as a String.
                // For example {login_type: Email, fpid: f1, email: e, password: p} becomes {email:
                // e, password: p}. A non-String value throws ClassCastException, which the catch
                // below absorbs, so no retry happens.
                for (String key : keySet) {
                    if ("login_type".equals(key) || "fpid".equals(key)) {
                        continue;
                    }
                    loginParams.put(key, (String) loginStatus.get(key));
                }
                presenter.tryLogin(accountType, loginParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            clearLoginStatus();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("confirmLogin").eTag("account-bindOrLogin-callback").logs("client give up switch account").build());
        }
    }


    /*唯一验证码登陆相关流程*/

    //重新验证邮箱流程

    /**
     * 1\首先验证邮箱是否被绑定过
     */
    @Override
    public void requestBindOrLoginEmailVerificationCode(String email, int codeLength, final CGResultCallback<Void> callback) {
        // Builds the JSON params only for RUM reporting; the actual request uses the raw email and
        // length.
        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        params.addProperty("codeLength", codeLength);
        //RUM
        LogUtilAccount.reportLogRumBegin("request_bind_login_code", LOG_TAG, "requestBindOrLoginEmailVerificationCode", params, "requestBindOrLoginEmailVerificationCode start:" + email);
        // With no callback, only a failure is logged and no request is made.
        if (callback == null) {
            LogUtilAccount.reportLogRumFailed("request_bind_login_code", LOG_TAG, "requestBindOrLoginEmailVerificationCode", params, "requestBindOrLoginEmailVerificationCode callback == null", null);
            return;
        }
        // Wraps the inner two-step flow so begin, success and failure are each reported once to
        // RUM.
        requestBindOrLoginCode(email, codeLength, new CGResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                //RUM
                LogUtilAccount.reportLogRumSuccess("request_bind_login_code", LOG_TAG, "requestBindOrLoginEmailVerificationCode", params, "requestBindOrLoginEmailVerificationCode success:" + email);
                callback.onSuccess(unused);
            }

            @Override
            public void onFailed(CGError error) {
                //RUM
                LogUtilAccount.reportLogRumFailed("request_bind_login_code", LOG_TAG, "requestBindOrLoginEmailVerificationCode", params, "requestBindOrLoginEmailVerificationCode failed:" + email, error);
                callback.onFailed(error);
            }
        });
    }

    /**
     * Step one checks the email with the presenter. Only when that returns both an action and a
     * captcha_token does step two send the code.
     */
    private void requestBindOrLoginCode(String email, int codeLength, final CGResultCallback<Void> callback) {
        // Guard order: a missing presenter reports CGModuleNotInstall before the email is checked
        // for emptiness (CGParamsMissing).
        if (presenter == null) {
            callback.onFailed(CGError.CGModuleNotInstall);
            return;
        }
        if (TextUtils.isEmpty(email)) {
            callback.onFailed(CGError.CGParamsMissing);
            return;
        }
        presenter.checkEmailVerification(email, new CGResultCallback<JSONObject>() {
            @Override
            public void onFailed(CGError error) {
                callback.onFailed(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                //captcha_token验证邮箱可用,进行发送邮箱验证码。,
                String action = response.optString("action");
                String captcha_token = response.optString("captcha_token");
                // action is only checked for being non-empty, never compared with a value; the
                // captcha_token is what step two needs.
                if (TextUtils.isEmpty(action) || TextUtils.isEmpty(captcha_token)) {
                    callback.onFailed(CGError.FailedToParseAccountResponse);
                } else {
                    sendEmailCode(email, codeLength, captcha_token, callback);
                }
            }
        });
    }

    /**
     * 使用captcha_token发送邮箱验证码
     */
    private void sendEmailCode(String email, int codeLength, String captchaToken, final CGResultCallback<Void> callback) {
        //进行验证码发送
        presenter.requestEmailVerificationCodeWithCaptchaToken(captchaToken, email, codeLength, new CGResultCallback<JSONObject>() {
            // The code-request response is discarded, and the caller receives null as its Void
            // result.
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(null);

            }

            @Override
            public void onFailed(CGError error) {
                callback.onFailed(error);
            }
        });
    }

    /**
     * 6\用户输入验证码之后登陆
     */

    @Override
    public void bindOrLoginWithEmailCode(String email, String code) {
        // As in the request method, these params serve only the RUM reports.
        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        params.addProperty("captcha_code", code);

        //RUM:
        LogUtilAccount.reportLogRumBegin("bind_login_with_email_code", LOG_TAG, "bindOrLoginWithEmailCode", params, "bindOrLoginWithEmailCode start:");
        // Without a presenter the failure goes to the delegate through onBindOrLoginError, not to
        // a callback.
        if (presenter == null) {
            CGError error = CGError.CGModuleNotInstall;

            //RUM:
            LogUtilAccount.reportLogRumFailed("bind_login_with_email_code", LOG_TAG, "bindOrLoginWithEmailCode", params, "bindOrLoginWithEmailCode failed:" + email, error);
            onBindOrLoginErrorsByDelegate(error);
            return;
        }
        // Captured before the request so the delegate learns whether a session was active when the
        // call started.
        boolean oldStateIsActive = isUserLoggedIn();
        // Passes true here, while bindOrLoginWithAgainConfirmLoginEmailCode passes false. The two
        // variants also handle AccountBoundToOther differently.
        presenter.tryBindElseLoginWithEmailCode(email, code, true, new CGResultCallback<CGLoginSession>() {
            @Override
            public void onSuccess(CGLoginSession data) {
                //RUM:
                LogUtilAccount.reportLogRumSuccess("bind_login_with_email_code", LOG_TAG, "bindOrLoginWithEmailCode", params, "bindOrLoginWithEmailCode success:" + email);
                onBindOrLoginSuccessByDelegate(oldStateIsActive, data);
            }

            @Override
            public void onFailed(CGError error) {
                //邮箱对应登陆
                if (CGError.AccountBoundToOther.getErrCode() == error.getErrCode()) {
                    emailAgainConfirmLogin(true);
                } else {
                    //RUM:
                    LogUtilAccount.reportLogRumFailed("bind_login_with_email_code", LOG_TAG, "bindOrLoginWithEmailCode", params, "bindOrLoginWithEmailCode failed:" + email, error);
                    onBindOrLoginErrorsByDelegate(error);
                }
            }
        });
    }

    /**
     * 如果先返回的全部是邮箱绑定相关流程,再次验证回复login调这个接口
     */
    @Override
    public void bindOrLoginWithAgainConfirmLoginEmailCode(String email, String code) {
        // Same request as bindOrLoginWithEmailCode but with false. AccountBoundToOther goes to the
        // delegate with the pending fpid, and the client then decides through
        // emailAgainConfirmLogin.
        JsonObject params = new JsonObject();
        params.addProperty("email", email);
        params.addProperty("captcha_code", code);

        //RUM:
        LogUtilAccount.reportLogRumBegin("bind_login_with_again_confirm_login_email_code", LOG_TAG, "bindOrLoginWithAgainConfirmLoginEmailCode", params, null);
        if (presenter == null) {
            CGError error = CGError.CGModuleNotInstall;
            //RUM:
            LogUtilAccount.reportLogRumFailed("bind_login_with_again_confirm_login_email_code", LOG_TAG, "bindOrLoginWithAgainConfirmLoginEmailCode", params, "bindOrLoginWithAgainConfirmLoginEmailCode failed:" + email, error);
            onBindOrLoginErrorsByDelegate(error);
            return;
        }
        boolean oldStateIsActive = isUserLoggedIn();
        presenter.tryBindElseLoginWithEmailCode(email, code, false, new CGResultCallback<CGLoginSession>() {
            @Override
            public void onSuccess(CGLoginSession data) {
                //RUM:
                LogUtilAccount.reportLogRumSuccess("bind_login_with_again_confirm_login_email_code", LOG_TAG, "bindOrLoginWithAgainConfirmLoginEmailCode", params, "bindOrLoginWithAgainConfirmLoginEmailCode success:" + email);
                onBindOrLoginSuccessByDelegate(oldStateIsActive, data);
            }

            @Override
            public void onFailed(CGError error) {
                if (CGError.AccountBoundToOther.getErrCode() == error.getErrCode()) {
                    //返回AccountBoundToOther需要返回loginfpid
                    String loginFpid = presenter.getPendingEmailBindOrLoginFpid();
                    onBindOrLoginWithAgainConfirmEmail(loginFpid);
                } else {
                    //RUM:
                    LogUtilAccount.reportLogRumFailed("bind_login_with_again_confirm_login_email_code", LOG_TAG, "bindOrLoginWithAgainConfirmLoginEmailCode", params, "bindOrLoginWithAgainConfirmLoginEmailCode failed:" + email, error);
                    onBindOrLoginErrorsByDelegate(error);
                }
            }
        });
    }

    @Override
    public void emailAgainConfirmLogin(boolean isLogin) {
        JsonObject params = new JsonObject();
        params.addProperty("isLogin", isLogin);

        //RUM:
        LogUtilAccount.reportLogRumRecord("email_again_confirm_login", LOG_TAG, "emailAgainConfirmLogin", params, "emailAgainConfirmLogin start :" + isLogin, null);
        if (!isLogin) {
            presenter.clearAgainConfirmLoginParam();
            //RUM:
            LogUtilAccount.reportLogRumRecord("email_again_confirm_login", LOG_TAG, "emailAgainConfirmLogin", params, "emailAgainConfirmLogin clear :false", null);
            return;
        }
        presenter.emailAgainConfirmLogin(new CGResultCallback<CGLoginSession>() {
            @Override
            public void onSuccess(CGLoginSession data) {
                //RUM:
                LogUtilAccount.reportLogRumRecord("email_again_confirm_login", LOG_TAG, "emailAgainConfirmLogin", params, "emailAgainConfirmLogin success:" + isLogin, null);
                // oldStateIsActive is always false on this path, whatever the session state was
                // before.
                onBindOrLoginSuccessByDelegate(false, data);
            }

            @Override
            public void onFailed(CGError error) {
                //RUM:
                LogUtilAccount.reportLogRumRecord("email_again_confirm_login", LOG_TAG, "emailAgainConfirmLogin", params, "emailAgainConfirmLogin failed:" + isLogin, error);

                onBindOrLoginErrorsByDelegate(error);
            }
        });
    }

    /**
     * 登陆流程
     */
    @Override
    public void requestLoginEmailVerificationCode(String email, int codeLength, final CGResultCallback<Void> callback) {
        // Login code request. A null callback ends with a log entry only, and an already active
        // session fails with UserAlreadyLoggedIn before any request.
        LogUtilAccount.reportLogD(LOG_TAG, "requestLoginEmailVerificationCode", "requestLoginEmailVerificationCode start:" + email);
        if (callback == null) {
            LogUtilAccount.reportLogRumE(LOG_TAG, "requestLoginEmailVerificationCode", "callback is null", null);
            return;
        }
        if (isUserLoggedIn()) {
            //当前已经登陆
            CGError error = CGError.UserAlreadyLoggedIn;
            LogUtilAccount.reportLogRumE(LOG_TAG, "requestLoginEmailVerificationCode", "requestLoginEmailVerificationCode UserAlreadyLoggedIn:", error);
            callback.onFailed(error);
            return;
        }
        if (presenter != null) {
            // The presenter's JSON response is not passed on; the caller's Void callback gets
            // null.
            presenter.requestEmailVerificationCode("login", email, codeLength, new CGResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    callback.onSuccess(null);
                }

                @Override
                public void onFailed(CGError error) {
                    LogUtilAccount.reportLogRumE(LOG_TAG, "requestLoginEmailVerificationCode", "requestLoginEmailVerificationCode is error", error);
                    callback.onFailed(error);
                }
            });
        }
    }

    @Override
    public void loginWithEmailCode(String email, String code) {
        // An empty email or code is reported through onLoginError (the delegate), since this
        // method has no callback.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(code)) {
            CGError error = CGError.CGParamsMissing;
            LogUtilAccount.reportLogRumE(LOG_TAG, "loginWithEmailCode", "loginWithEmailCode params is null", error);
            onLoginError(error);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("captcha_code", code);
        // The code is sent as "captcha_code" with the Email_Social type, through the recording
        // login path.
        login(CGAccountType.Email_Social, params);
    }

    @Override
    public void requestBindEmailVerificationCode(String email, int codeLength, final CGResultCallback<Void> callback) {
        LogUtilAccount.reportLogD(LOG_TAG, "requestBindEmailVerificationCode", "requestBindEmailVerificationCode start:" + email);
        if (callback == null) {
            LogUtilAccount.reportLogRumE(LOG_TAG, "requestBindEmailVerificationCode", "callback is null", null);
            return;
        }
        if (!isUserLoggedIn()) {
            //当前未登陆
            CGError error = CGError.UserNotLoggedIn;
            LogUtilAccount.reportLogRumE(LOG_TAG, "requestBindEmailVerificationCode", "requestBindEmailVerificationCode UserNotLoggedIn:", error);
            callback.onFailed(error);
            return;
        }
        if (presenter != null) {
            presenter.requestEmailVerificationCode("bind", email, codeLength, new CGResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    callback.onSuccess(null);
                }

                @Override
                public void onFailed(CGError error) {
                    LogUtilAccount.reportLogRumE(LOG_TAG, "requestBindEmailVerificationCode", "requestBindEmailVerificationCode is error", error);
                    callback.onFailed(error);
                }
            });
        }
    }

    @Override
    public void bindWithEmailCode(String email, String code) {
        // Empty input is reported through onBindAccountError, which honours a pending forced bind
        // like any other bind failure.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(code)) {
            CGError error = CGError.CGParamsMissing;
            LogUtilAccount.reportLogRumE(LOG_TAG, "loginWithEmailCode", "loginWithEmailCode params is null", error);
            onBindAccountError(error);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("captcha_code", code);
        // Uses the shared bind path with Email_Social and the code under "captcha_code".
        bind(CGAccountType.Email_Social, params);
    }


    @Override
    public void requestDeleteAccountEmailVerificationCode(String email, int codeLength, final CGResultCallback<JSONObject> callback) {
        LogUtilAccount.reportLogD(LOG_TAG, "requestDeleteAccountEmailVerificationCode", "requestDeleteAccountEmailVerificationCode start:" + email);
        if (callback == null) {
            LogUtilAccount.reportLogRumE(LOG_TAG, "requestDeleteAccountEmailVerificationCode", "callback is null", null);
            return;
        }

        if (presenter != null) {
            presenter.requestEmailVerificationCode("remove_user", email, codeLength, new CGResultCallback<JSONObject>() {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    callback.onSuccess(jsonObject);
                }

                @Override
                public void onFailed(CGError error) {
                    LogUtilAccount.reportLogRumE(LOG_TAG, "requestDeleteAccountEmailVerificationCode", "requestDeleteAccountEmailVerificationCode onFailed：", error);
                    callback.onFailed(error);
                }
            });
        }
    }

    @Override
    public CGLoginSession getSession() {
        return CGLoginSession.getInstance();
    }

    public boolean isPolicyEnable() {
        return policyEnable;
    }

    /**
     * Only a true updateSocialInfo reaches the delegate. checkSocialInfo passes false to
     * presenter.bindSocialInfo.
     */
    public void onBindSocialInfo(boolean updateSocialInfo, boolean isBindAfterLoginRequest, JSONArray socialInfo) {
        if (updateSocialInfo) {
            delegate.onBindSocialInfo(isBindAfterLoginRequest, socialInfo);
        }
    }

    /**
     * Replaces the single static listener; a later registration silently replaces the earlier one.
     */
    public static void registerRequestPermissionListenerForJs(PermissionUtil.OnRequestPermissionListener listener) {
        permissionListenerForJs = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtil.REQUEST_JS_CODE) {
            HashMap<String, Integer> result = new HashMap<String, Integer>();
            for (int i = 0; i < permissions.length; i++) {
                result.put(permissions[i], grantResults[i]);
            }
            permissionListenerForJs.onRequestPermissionResult(result);
        }
    }

    /**
     * The ...ByDelegate helpers below forward directly to the delegate, with no null check and no
     * VerificationUtils report.
     */
    public void onBindOrLoginSuccessByDelegate(boolean oldStateIsActive, CGLoginSession session) {
        delegate.onBindOrLoginSuccess(oldStateIsActive, session);
    }

    public void onLoginSuccessByDelegate(CGLoginSession session) {
        delegate.onLoginSuccess(session);
    }

    public void onBindOrLoginErrorsByDelegate(CGError error) {
        delegate.onBindOrLoginError(error);
    }

    public void onBindOrLoginWithConfirmBYDelegate(String fpid) {
        delegate.onBindOrLoginWithConfirm(fpid);
    }

    public void onBindOrLoginWithAgainConfirmEmail(String loginFpid) {
        delegate.onBindOrLoginWithAgainConfirmEmail(loginFpid);
    }


    /**
     * Polls until the queue returns null, so jobs queued while a job runs are also run in the same
     * call.
     */
    public void runJobsInQueue() {
        JobQueue.Job job;
        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }


    /**
     * Wipes the persisted map that confirmLogin would replay.
     */
    private void clearLoginStatus() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), LOGIN_PARAMS);
    }



    /**
     * needLogin true means a session is open. After forceBindingAfterMillis since the first login,
     * with force binding enabled, a bind starts instead of reporting success. Example: 4 days =
     * 345,600,000 ms > 259,200,000 ms triggers it.
     */
    protected void onOpenSession(boolean needLogin) {
        if (needLogin) {
            if ((System.currentTimeMillis() - getSession().getFirstLoginMillis()) > forceBindingAfterMillis && enableForceBinding) {
                forceBindingFlag = true;
                bind();
            } else {
                onLoginSuccess(getSession());
            }
        } else {
            // needLogin false replays the last recorded login request. With none recorded it falls
            // back to login(), which repeats the initialization check.
            if (tempAccountType == null) {
                login();
            } else {
                login(tempAccountType, tempParameters);
            }
        }
    }

    /**
     * Refreshes social info, then asks the presenter to bind it. A null session does nothing, and
     * non-social accounts skip the refresh.
     */
    private void checkSocialInfo(final CGLoginSession session, final boolean isBindAfterLoginRequest) {
        if (session == null) {
            return;
        }
        if (!session.getAccountType().getGroup().equals(CGAccountType.Group.Social)) {
            presenter.bindSocialInfo(false, isBindAfterLoginRequest);
        } else {
            CGDataControl.socialUserUpdate(session.getAccountType().getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        // The lowercased social type is added to the data before the presenter
                        // stores it. An exception here skips bindSocialInfo for this call.
                        data.put("social_type", session.getAccountType().getSocialType().toLowerCase(Locale.getDefault()));
                        presenter.socialUserInfoUpdate(data);
                        presenter.bindSocialInfo(false, isBindAfterLoginRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(CGError result) {
                    // A failed refresh still binds the social info already known, so the bind step
                    // is not lost.
                    presenter.bindSocialInfo(false, isBindAfterLoginRequest);
                }
            });
        }
    }

    protected void onLoginSuccess(CGLoginSession session) {
        // Saves the fpid as the most recent user id. A session key is stored only when non-empty,
        // so an empty one leaves the earlier key in place.
        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());
        if (!TextUtils.isEmpty(session.getSessionKey())) {
            ContextConstantUtils.setSessionKey(session.getSessionKey());
        }
        CGDataControl.logUserLogin(session.getFpid());
        // A Platform-group session is not reported yet; it continues into tryBindElseLogin with
        // Google, and success is reported after that.
        if (session.getAccountType().getGroup().equals(CGAccountType.Group.Platform)) {
            tryBindElseLogin(CGAccountType.Google);
        } else {
            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + session.toJsonString(), 1);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("login-success").eTag("login-success-global").logs("login-success-global").build());

            delegate.onLoginSuccess(session);
            // true marks this social-info update as following a login, while onBindAccountSuccess
            // passes false.
            checkSocialInfo(session, true);
            if (enableWelcomeMessage) {
                // The welcome popup is posted on the main looper 2000 ms after the delegate hears
                // of the login, whatever thread this runs on.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoginWelcome();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Null-safe path to the delegate: with no delegate, neither the delegate call nor the
     * VerificationUtils report happens.
     */
    public void onLoginError(CGError result) {
        onDelegateLoginError(result);
    }

    public void onDelegateLoginError(CGError result) {
        if (delegate != null) {
            VerificationUtils.FunctionSendToPc("result", "onLoginError:" + result.toJsonString(), 0);
            delegate.onLoginError(result);
        }
    }


    /**
     * Clears the local CGID info first, then verifies the code with the server and stores the
     * returned cgid_info as the new local state.
     */
    protected void onCgidAutoLogin(String cgid,String cgCode, String third_cgid) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("onCgidAutoLogin").logs(String.format("onCgidAutoLogin cgid:%s,cgcode:%s", cgid, cgCode)).build());

        //清除本地 Cgid 信息
        CGIdHelper.getInstance().clearLocalCGidInfo();

        HashMap<String, String> params = new HashMap<>();
        // The server expects the code under "cg_code" and the id under "cg_social_id".
        params.put("cg_code", cgCode);
        params.put("cg_social_id", cgid);
        CGIDRequest.checkCode(params, new CGIDRequest.Callback() {
            @Override
            public void callback(String result) {
                try {
                    // Throws JSONException when the response or its "cgid_info" object is missing.
                    // That is only printed, and the local CGID info stays cleared.
                    JSONObject dataObject = new JSONObject(result);
                    JSONObject cgid_info = dataObject.getJSONObject("cgid_info");
                    final CGIDInfoBean cgidInfoBean = CGIDCommonUtils.getCgidInfoForJson(cgid_info);
                    // CaltaNixCgidSwitch runs only when a different cgid is already cached
                    // locally. The local cache was cleared at the start of this method, so this
                    // depends on getCgid() not reading only that cache.
                    if (!TextUtils.isEmpty(CGIdHelper.getInstance().getCgid()) && !cgid.equals(CGIdHelper.getInstance().getCgid())){
                        CGIdHelper.getInstance().CaltaNixCgidSwitch(new Gson().toJson(cgidInfoBean));
                    }
                    //保存到本地
                    CGIdHelper.getInstance().setLocalCGIDInfo(cgidInfoBean);
                    //获取未读消息数量
                    CGIdHelper.getInstance().unreadMessage();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Updates social info as a plain bind (false) before reporting.
     */
    protected void onBindAccountSuccess(CGLoginSession session) {
        checkSocialInfo(session, false);
        // A forced bind reports success as a login, since the login was held back in
        // onOpenSession. The flag is cleared first, so only this bind is affected.
        if (forceBindingFlag) {
            forceBindingFlag = false;
            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + session.toJsonString(), 1);
            delegate.onLoginSuccess(session);
        } else {
            VerificationUtils.FunctionSendToPc("result", "onBindAccountSuccess:" + session.toJsonString(), 1);
            delegate.onBindAccountSuccess(session);
        }
    }

    protected void onBindAccountError(CGError error) {
        // Under force binding even a failed bind ends in onLoginSuccess with the current session,
        // so a forced bind can never block the login.
        if (forceBindingFlag) {
            forceBindingFlag = false;
            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
            delegate.onLoginSuccess(getSession());
        } else {
            VerificationUtils.FunctionSendToPc("result", "onBindAccountError:" + error.toJsonString(), 0);
            delegate.onBindAccountError(error);
        }
    }

    /**
     * Both reset helpers report to VerificationUtils first and then call the delegate without a
     * null check.
     */
    protected void onResetPasswordPending(String fpid) {
        VerificationUtils.FunctionSendToPc("result", "onResetPasswordPending:" + fpid, 1);
        delegate.onResetPasswordPending(fpid);
    }

    protected void onResetPasswordError(CGError error) {
        VerificationUtils.FunctionSendToPc("result", "onResetPasswordError:" + error.toJsonString(), 0);
        delegate.onResetPasswordError(error);
    }

    /**
     * Clears the recent user id and the saved login status and resets the current user, all before
     * the delegate hears onLogout.
     */
    protected void onLogout() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID");
        CGDataControl.logUserLogout();
        VerificationUtils.FunctionSendToPc("result", "onLogout", 1);
        clearLoginStatus();
        ContextConstantUtils.getCurrentUser().reset();
        delegate.onLogout();
    }

    /**
     * Reports the close and forwards it; the delegate must be set.
     */
    public void onCloseUserCenter() {
        VerificationUtils.FunctionSendToPc("result", "onCloseUserCenter", 1);
        delegate.onCloseUserCenter();
    }


    /**
     * Leaving the main login UI is reported as a LoginCancel login error, and only when a delegate
     * exists.
     */
    public void backOnmainLoginUI() {
        if (delegate != null) {
            VerificationUtils.FunctionSendToPc("result", "onLoginError:" + CGError.LoginCancel.toJsonString(), 0);
            delegate.onLoginError(CGError.LoginCancel);
        }
    }

    /**
     * Shows a short welcome banner at the top of the current activity. Any missing piece
     * (activity, window, open session, account type, localized text) ends the method without
     * showing anything.
     */
    private void showLoginWelcome() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (null == activity) return;
        Window thisWindow = activity.getWindow();
        if (thisWindow == null) {
            Log.w(LOG_TAG, "Could not get current active window.");
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_login_welcome"), null);

        // The localized template contains "{}", which is replaced below with an identity chosen by
        // account group.
        String welcomMsg = LanguageResourceUtils.getStringBean().fp__account_login_welcome;

        TextView recentUserView;

        CGLoginSession session = getSession();
        // The session must be opened and have an account type, otherwise no welcome text can be
        // built.
        if (!session.isOpened() || session.getAccountType() == null) {
            return;
        }
        recentUserView = popupView.findViewById(ResourceUtils.getId(activity, "fp__account_login_welcome_msg"));
        if (welcomMsg == null) {
            return;
        }
        // Social shows "<sns name> (<type name>)" or the fpid when there is no name, e.g. "Player1
        // (Google)". Express shows the fpid, Email the email, Mobile the mobile number, and
        // unknown groups are logged and fall back to the fpid.
        switch (session.getAccountType().getGroup()) {
            case Social:
                if (session.getSnsName() == null) {
                    welcomMsg = welcomMsg.replace("{}", session.getFpid());
                } else {
                    welcomMsg = welcomMsg.replace("{}", session.getSnsName() + " (" + session.getAccountType().name() + ")");
                }
                break;
            case Express:
                welcomMsg = welcomMsg.replace("{}", session.getFpid());
                break;
            case Email:
                welcomMsg = welcomMsg.replace("{}", session.getEmail());
                break;
            case Mobile:
                welcomMsg = welcomMsg.replace("{}", session.getMobile());
                break;
            default:
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.GLOBAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).errorCode(CGError.UnknownAccountType.getErrCode()).methodName("showLoginWelcome").eTag("get_available_account").logs("Error in showLoginWelcome(): Unknown login type.").build());
                welcomMsg = welcomMsg.replace("{}", session.getFpid());
                break;
        }
        recentUserView.setText(welcomMsg);

        // Full width, a fixed height of 200 px, clipping disabled, and a slide animation style
        // taken from resources.
        final PopupWindow welcomePopup = new PopupWindow(popupView);
        welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        welcomePopup.setHeight(200);
        welcomePopup.setClippingEnabled(false);
        welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(activity, "fp__account_login_welcome_popup_slide"));

        // The dismissal is scheduled before the popup is shown, so the banner stays up for about
        // 3000 ms. new Handler() uses the calling thread's looper, which is the main one when
        // called from onLoginSuccess.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (welcomePopup != null && welcomePopup.isShowing()) {
                    welcomePopup.dismiss();
                }
            }
        }, 3000L);

        // The visible frame's top is used as the y offset, so the banner starts just below the
        // status bar area.
        Rect windowRect = new Rect();
        thisWindow.getDecorView().getWindowVisibleDisplayFrame(windowRect);
        // An activity that is finishing gets no popup; the dismissal posted above finds it not
        // showing and does nothing.
        if (activity.isFinishing()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("show welcome error，activity is finishing.").build());
            return;
        }
        // Anchored to the content view with Gravity.TOP, x offset 0 and y offset windowRect.top.
        welcomePopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, windowRect.top);
    }

    /**
     * These getters return values from the constructor defaults or from the last initialize call
     * that set them.
     */
    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    /**
     * Null unless a config supplied both enable_fanpage and fanpage_url.
     */
    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * Returns the social id stored under the Cgsid platform key, or "" when the response has no
     * such entry.
     */
    public String getCGSIDSocialId(JSONObject jsonObject) {
        Map<String, SessionSocialDetail> socialDetail = getSocialDetail(jsonObject);
        SessionSocialDetail detail = socialDetail.get(CGAccountType.Cgsid.getSocialPlatform());
        return detail != null ? detail.social_id : "";
    }

    /**
     * Prefers "social_detail" and reads "platform_ids" only when that key is absent. A null object
     * gives an empty map, and a later entry for the same platform replaces an earlier one.
     */
    public Map<String, SessionSocialDetail> getSocialDetail(JSONObject jsonObject) {
        Map<String, SessionSocialDetail> result = new HashMap<>();
        if (jsonObject == null) return result;
        if (jsonObject.has("social_detail")) {
            // social_detail格式：[{"<platform>": {"social_id": "...", "nick_name": "...", "avatar_url": ""}},]
            parseSocialDetail(jsonObject.optJSONArray("social_detail"), result);
        } else {
            // platform_ids格式: ["<platform>:<social_id>", ...]
            parsePlatformIds(jsonObject.optJSONArray("platform_ids"), result);
        }
        return result;
    }

    /**
     * social_detail格式：[{"<platform>": {"social_id": "...", "nick_name": "...", "avatar_url": ""}},]
     *
     * @param array  social_detail
     * @param result result
     */
    private void parseSocialDetail(JSONArray array, Map<String, SessionSocialDetail> result) {
        // Only the first key of each item is read. Items that are not objects, or whose value is
        // not an object, are skipped. Example: [{"p": {"social_id": "7", "nick_name": "n"}}] maps
        // "p" to id "7" and nick "n".
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            Iterator<String> keys = item.keys();
            if (!keys.hasNext()) continue;
            String key = keys.next();
            JSONObject value = item.optJSONObject(key);
            if (value == null) continue;
            SessionSocialDetail detail = new SessionSocialDetail();
            detail.social_platform = key;
            detail.nick_name = value.optString("nick_name");
            detail.social_id = value.optString("social_id");
            // Entries with an empty platform key are dropped.
            if (!TextUtils.isEmpty(detail.social_platform)) {
                result.put(detail.social_platform, detail);
            }
        }
    }

    /**
     * platform_ids格式: ["<platform>:<social_id>", ...]
     *
     * @param array  platform_ids
     * @param result result
     */
    private void parsePlatformIds(JSONArray array, Map<String, SessionSocialDetail> result) {
        // Splits each string on ":". "p:7" maps p to 7, and "p:7:x" keeps only "7". A string
        // without a colon, or "p:" (the trailing empty part is removed by split), has fewer than
        // two parts and is skipped.
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i);
            if (TextUtils.isEmpty(item)) continue;
            String[] itemArray = item.split(":");
            if (itemArray.length >= 2) {
                SessionSocialDetail detail = new SessionSocialDetail();
                detail.social_platform = itemArray[0];
                detail.social_id = itemArray[1];
                result.put(detail.social_platform, detail);
            }
        }
    }

    /**
     * Binds a CGSID account, then adds "cgs_social_id" (or "") to the response. A JSONException is
     * only logged and the response still goes to the callback; a null callback is allowed.
     */
    public void tryBindCGSID(String uid, String accessToken, CGResultCallback<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("access_token", accessToken);
        presenter.tryBindWithCallback(CGAccountType.Cgsid, params, new CGResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    jsonObject.put("cgs_social_id", getCGSIDSocialId(jsonObject));
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e)
                            .logs("cgs_social_id JSONException." + e.getMessage()).build());
                }
                if (callback != null) {
                    callback.onSuccess(jsonObject);
                }
            }

            @Override
            public void onFailed(CGError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Same enrichment as tryBindCGSID, applied to a switch rather than a bind.
     */
    public void trySwitchCGSID(String uid, String accessToken, CGResultCallback<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("access_token", accessToken);
        presenter.trySwitchWithCallback(CGAccountType.Cgsid, params, new CGResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    jsonObject.put("cgs_social_id", getCGSIDSocialId(jsonObject));
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e)
                            .logs("cgs_social_id JSONException." + e.getMessage()).build());
                }
                if (callback != null) {
                    callback.onSuccess(jsonObject);
                }
            }

            @Override
            public void onFailed(CGError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Passes the callback through; the presenter produces the CGSIDCode.
     */
    public void getCGSIDCode(CGResultCallback<CGSIDCode> callback) {
        presenter.getCGSIDCode(callback);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void userOnlineMonitor(boolean isOnline) {

    }

    @Override
    public void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback) {

    }

}
