/*
 * Picks a customer-support presenter and forwards help-view, tag, unread-count, login, language
 * and activity-result calls to it. The presenter is either the in-house SmarthelpPresenter or a
 * Helpshift proxy fetched by class name through ReflectionUtils. In China mode the choice comes
 * straight from the init config's "downgrade" flag. Elsewhere it waits for a two-stage network
 * fetch: a domain list returns CDN hosts, and the CDN's JSON fills mConfig, csType and
 * gradualRolloutTag. A persisted per-user rollout tag can switch a "helpshift" config to
 * smarthelp. Show results return through onShowHelpViewCallback to a one-shot callback and the
 * delegate.
 */
package com.caltanix.sdk.support.smarthelp;

import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.internal.UrlArrayRequest;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.smarthelp.presenter.SmarthelpPresenter;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance; all of its state is instance fields shared
 * between the public entry points and the network callbacks.
 */
public class CGSmarthelpHelper extends BaseSupportHelper {
    public static final String SMARTHELP_KEY = "smarthelp";
    public static final String HELPSHIFT_KEY = "helpshift";
    private static final String LOG_TAG = CGSmarthelpHelper.class.getSimpleName();
    /**
     * Written only by initChina, where true selects the Helpshift proxy instead of
     * SmarthelpPresenter.
     */
    public boolean downgrade = false;

    public boolean rolloutTag = false; // 灰度测试tag
    public boolean isSetRolloutTag = false; // 是否设置过灰度tag
    public boolean gradualRolloutTag = false; //是否灰度测试
    /**
     * The CDN config JSON stored by requestCSCDN; while it is null, initPresenter cannot build a
     * smarthelp presenter.
     */
    public JSONObject mConfig = null;
    public String mUid = null;
    /**
     * Starts empty, so until a fetch succeeds it matches neither HELPSHIFT_KEY nor SMARTHELP_KEY
     * and the rollout checks all fail.
     */
    public String csType = "";

    /**
     * Set from "smarthelp_in_use" outside China; it gates showHelpViewGlobal, setGradualRolloutTag
     * and requestUnreadMessageCount there.
     */
    public boolean use = false;
    /**
     * True while an initGlobal fetch chain is in flight; it is reset when either stage succeeds or
     * fails.
     */
    private AtomicBoolean isTry = new AtomicBoolean(false);

    /**
     * Kept so each presenter built later can be given the same delegate in initPresenter or
     * initChina.
     */
    private CGShowHelpViewInterface.ShowSmartHelpCallback delegate;
    private CGShowHelpViewInterface presenter;
    /**
     * Volatile because it is written from request callbacks and read by callers on other threads.
     */
    private volatile boolean moduleInitialized;
    /**
     * One-shot callback for showConversation, answered and cleared in onShowHelpViewCallback.
     */
    private CGCallback mCGCallback;

    /**
     * Private so the only instance is the one held by Single.
     */
    private CGSmarthelpHelper() {
    }

    public static CGSmarthelpHelper getInstance() {
        return CGSmarthelpHelper.Single.instance;
    }

    /**
     * Also pushes the delegate to the current presenter; a presenter created afterwards receives
     * it when it is built.
     */
    public void setDelegate(CGShowHelpViewInterface.ShowSmartHelpCallback delegate) {
        this.delegate = delegate;
        setPresenterCallback(delegate);
    }

    public void setPresenterCallback(CGShowHelpViewInterface.ShowSmartHelpCallback delegate) {
        if (presenter != null) {
            presenter.setDelegate(delegate);
        }
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .className(LOG_TAG)
                        .logs(String.format("Config:%s,Version:%s", config, ContextConstantUtils.unitySdkVersion))
                        .build());
        if (ContextConstantUtils.IS_CHINA) {
            initChina(config);
        } else {
            // optBoolean yields false when the key is missing, so an absent flag disables the
            // module and skips the fetch.
            boolean smarthelp_in_use = config.optBoolean("smarthelp_in_use");
            use = smarthelp_in_use;

            if (!smarthelp_in_use) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .className(LOG_TAG)
                                .logs(String.format("%s.smarthelp not use", LOG_TAG))
                                .build());
                return;
            }

            // Restores the rollout group saved by setGradualRolloutTag so it survives a restart;
            // the user id falls back to the last stored one when no user is active yet.
            rolloutTag = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG", false);
            mUid = ContextConstantUtils.getUserId();
            if (TextUtils.isEmpty(mUid)) {
                mUid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            }
            initGlobal(new CGCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                    String type = csType;
                    // Example: csType "helpshift", a non-empty uid, gradual_rollout 1 and a stored
                    // tag of true give "smarthelp"; if any of these fails, the fetched csType is
                    // used as is.
                    if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
                        type = SMARTHELP_KEY;
                    }
                    initPresenter(type, mConfig);
                }

                @Override
                public void onError(CGError err) {
                    // Leaves the module marked uninitialized so the next showHelpViewGlobal call
                    // starts the fetch again.
                    moduleInitialized = false;
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "install error:" + err);
                }
            });
        }
    }

    /**
     * 灰度测试分组结果
     *
     * @return false:设置失败，通常是因为已经设置过tag，或者不满足灰度测试条件
     * true:设置成功
     */
    public boolean setGradualRolloutTag(boolean strTag) {
        // Accepts the grouping only once per login session. It needs a fetched "helpshift" config
        // with gradual rollout on and a known user. isSetRolloutTag is cleared again in
        // onUserLogout.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "setGradualRolloutTag strTag:" + strTag);
        if (ContextConstantUtils.IS_CHINA) {
            return false;
        }
        if (!use) {
            return false;
        }
        if (!HELPSHIFT_KEY.equals(csType)) {
            return false;
        }
        if (!gradualRolloutTag) {
            return false;
        }
        if (TextUtils.isEmpty(mUid)) {
            return false;
        }
        if (isSetRolloutTag) {
            return false;
        }
        // Marked before the presenter is rebuilt, so a second call returns false even if that
        // rebuild fails.
        isSetRolloutTag = true;
        rolloutTag = strTag;
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logType(CGLog.LogType.rum)
                        .methodName("setGradualRolloutTag")
                        .logs(LOG_TAG + ".setGradualRolloutTag : " + rolloutTag)
                        .build());
        // Persisted under the same key initialize reads and onUserLogout wipes.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG", strTag);

        String type = csType;
        if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
            type = SMARTHELP_KEY;
        }

        // The presenter is rebuilt whether the tag is true or false; false keeps the Helpshift
        // proxy, and the return value reports whether a presenter exists.
        return initPresenter(type, mConfig);
    }

    @Override
    public void netWorkConnection(boolean connected) {
        if (presenter != null) {
            presenter.netWorkConnection(connected);
        }
    }

    /**
     * A second call before the first answer replaces the stored callback, and the earlier one is
     * not invoked.
     */
    public void showConversation(CGCallback cgCallback) {
        mCGCallback = cgCallback;
        showHelpView(CGShowHelpViewInterface.CGSmartHelpViewType.Conversation);
    }

    public void showHelpView(CGShowHelpViewInterface.CGSmartHelpViewType viewType) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-showHelpView :" + viewType);
        if (ContextConstantUtils.IS_CHINA) {
            showHelpViewChina(viewType);
        } else {
            showHelpViewGlobal(viewType);
        }
    }

    public void showHelpViewChina(CGShowHelpViewInterface.CGSmartHelpViewType viewType) {
        if (presenter != null) {
            presenter.showHelpView(viewType);
        }
    }

    /**
     * mCGCallback fires at most once and is then cleared; the delegate, in contrast, is told on
     * every call.
     */
    public void onShowHelpViewCallback(final CGError cgError) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-onShowHelpViewCallback :" + (cgError != null ? cgError.toJsonString() : ""));

        if (mCGCallback != null) {
            if (cgError != null) {
                mCGCallback.onError(cgError);
            } else {
                mCGCallback.onSuccess(null);
            }
            mCGCallback = null;
        }

        if (delegate != null) {
            delegate.onShowHelpViewCallback(cgError);
        }
    }

    /**
     * With the module switched off, the caller gets CGSmarthelpModuleNotSupportedForUse at once
     * and no fetch is made.
     */
    public void showHelpViewGlobal(CGShowHelpViewInterface.CGSmartHelpViewType viewType) {
        if (!use) {
            onShowHelpViewCallback(CGError.CGSmarthelpModuleNotSupportedForUse);
            return;
        }

        // Shows directly only when a presenter exists and initialization succeeded; otherwise it
        // runs the fetch and then shows.
        if (presenter != null && moduleInitialized) {
            presenter.showHelpView(viewType);
        } else {
            initGlobal(new CGCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                    String type = csType;
                    if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
                        type = SMARTHELP_KEY;
                    }
                    // If no presenter could be built, for example because csType matches neither
                    // key, the caller gets CGModuleNotInstall instead of a view.
                    if (initPresenter(type, mConfig) && CGSmarthelpHelper.this.presenter != null) {
                        CGSmarthelpHelper.this.presenter.showHelpView(viewType);
                    } else {
                        onShowHelpViewCallback(CGError.CGModuleNotInstall);
                    }
                }

                @Override
                public void onError(CGError err) {
                    moduleInitialized = false;
                    // Passes through the error from initGlobal, including
                    // CGSmarthelpModuleInitializing when another fetch is already running.
                    onShowHelpViewCallback(err);
                }
            });
        }
    }

    public void setCustomTags(JsonObject tags) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-setCustomTags :" + tags);

        if (presenter != null) {
            presenter.setCustomTags(tags);
        }
    }

    public void requestUnreadMessageCount() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, LOG_TAG + "-requestUnreadMessageCount");
        // In China mode use is never set, so only the IS_CHINA flag lets the request through; a
        // missing presenter reports a count of 0 with CGModuleNotInstall.
        if (ContextConstantUtils.IS_CHINA || use) {
            if (presenter != null) {
                presenter.requestUnreadMessageCount();
            } else if (delegate != null) {
                delegate.onReceiveCSMessage(0, CGError.CGModuleNotInstall);
            }
        } else {
            if (delegate != null) {
                delegate.onReceiveCSMessage(0, CGError.CGSmarthelpModuleNotSupportedForUse);
            }
        }
    }

    @Override
    public void onUserLogin(String userId) {
        // Updates mUid first so that later rollout checks see the new user.
        mUid = userId;
        if (presenter != null) {
            presenter.onUserLogin(userId);
        }
    }

    @Override
    public void onUserLogout() {
        // A user who was in the smarthelp rollout group is moved back to the fetched csType
        // presenter before the tag is cleared.
        if (HELPSHIFT_KEY.equals(csType) && !TextUtils.isEmpty(mUid) && gradualRolloutTag && rolloutTag) {
            initPresenter(csType, mConfig);
        }

        // Resets the rollout state for the next user, both in memory and in storage, so
        // setGradualRolloutTag can be accepted again.
        mUid = "";
        isSetRolloutTag = false;
        rolloutTag = false;
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CGSDK_ROLLOUT_TAG");

        // When the rollout switch above ran, this is the freshly built presenter.
        if (presenter != null) {
            presenter.onUserLogout();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (presenter != null) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Destroys the old presenter before choosing a new one. "helpshift" loads the proxy by
     * reflection, and "smarthelp" needs a non-null config to initialize SmarthelpPresenter. The
     * return value is the new moduleInitialized.
     */
    private boolean initPresenter(String type, JSONObject config) {
        if (presenter != null) {
            presenter.destroy();
        }

        if (HELPSHIFT_KEY.equals(type)) {
            presenter = (CGShowHelpViewInterface)ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftProxy","getInstance",null);
        } else {
            if (config != null && SMARTHELP_KEY.equals(type)) {
                presenter = SmarthelpPresenter.getInstance();
                presenter.initialize(config);
            }
        }

        moduleInitialized = presenter != null;
        // Re-attaches the delegate, because the presenter may now be a different object.
        setPresenterCallback(delegate);

        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .className(LOG_TAG)
                        .logs(String.format("initPresenter,moduleInitialized is %s, type is %s，config is %s", moduleInitialized, type, config))
                        .build());
        return moduleInitialized;
    }

    /**
     * China mode makes no network fetch; the config passed to initialize goes straight to
     * SmarthelpPresenter unless downgrade selects the proxy.
     */
    private void initChina(JSONObject config) throws Exception {
        downgrade = config.optBoolean("downgrade");
        if (downgrade) {
            presenter = (CGShowHelpViewInterface)ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftProxy","getInstance",null);
        } else {
            presenter = SmarthelpPresenter.getInstance();
            presenter.initialize(config);
        }
        setPresenterCallback(delegate);
        moduleInitialized = presenter != null;

        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .className(LOG_TAG)
                        .logs(String.format("initPresenter,moduleInitialized is %s, config is %s", moduleInitialized, config))
                        .build());
    }

    private void initGlobal(CGCallback cgCallback) {
        // When already initialized it reports success with a null object, so callers repeat type
        // selection with the stored mConfig.
        if (moduleInitialized) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .className(LOG_TAG)
                            .logs(String.format("%s.initGlobal already initialized", LOG_TAG))
                            .build());
            if (cgCallback != null) {
                cgCallback.onSuccess(null);
            }
            return;
        }

        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .className(LOG_TAG)
                        .logs(String.format("%s.initGlobal start：" + isTry.get(), LOG_TAG))
                        .build());

        // A concurrent request is rejected with an error rather than queued behind the running
        // fetch.
        if (isTry.get()) {
            if (null != cgCallback) {
                cgCallback.onError(CGError.CGSmarthelpModuleInitializing);
            }
            return;
        }

        // Set before the request starts so overlapping calls hit the check above. The domain array
        // lists the primary URL before the backup.
        isTry.set(true);
        JSONArray domains = new JSONArray();
        domains.put(CGUrlConfigHolder.getFpcsDomainUrl());
        domains.put(CGUrlConfigHolder.getFpcsBackupDomainUrl());

        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("service_name", "cdn_request");
        UrlArrayRequest request = new UrlArrayRequest(
                0,
                5,
                null,
                domains, new HashMap<String, String>(),
                new URLRequestCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Hands the "cs_cdn_host" array to the second stage; isTry stays true
                        // until that stage ends.
                        JSONArray cdnDomain = response.optJSONArray("cs_cdn_host");
                        requestCSCDN(cdnDomain, cgCallback);
                    }

                    @Override
                    public void onFail(CGError error) {
                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                                        .logLevel(CGLog.LogLevel.e)
                                        .logType(CGLog.LogType.rum)
                                        .className(LOG_TAG)
                                        .logs(String.format("%s.initGlobal,onFail is %s", LOG_TAG, error.toJsonString()))
                                        .build());

                        // Cleared so that a later call can retry the whole fetch.
                        isTry.set(false);
                        moduleInitialized = false;

                        if (null != cgCallback) {
                            cgCallback.onError(CGError.CGModuleNotInstall);
                        }
                    }
                });

        request.startRequests();
    }

    public void requestCSCDN(JSONArray cdnDomain, CGCallback cgCallback) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .className(LOG_TAG)
                        .logs(String.format("%s-initGlobal-requestCSCDN start", LOG_TAG))
                        .build());

        // For example, environment "prod" and game id "42" request
        // "/smarthelp/base_config/prod/42.json" against each CDN host.
        String url = String.format("/smarthelp/base_config/%s/%s.json", RuntimeConstantsUtils.getEnvironment(), ContextConstantUtils.getGameId());
        UrlArrayRequest request = new UrlArrayRequest(
                0,
                5,
                url,
                cdnDomain,
                new HashMap<String, String>(),
                new URLRequestCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        isTry.set(false);

                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .className(LOG_TAG)
                                        .logs(String.format("%s-initGlobal-requestCSCDN onSuccess：%s", LOG_TAG, response))
                                        .build());

                        // The response becomes the shared config read by every later presenter
                        // build and rollout check.
                        mConfig = response;
                        // optString returns an empty string for a missing key, which leaves no
                        // presenter type selectable.
                        csType = response.optString("cs_type");
                        // Only the value 1 enables gradual rollout; a missing key reads as 0.
                        gradualRolloutTag = response.optInt("gradual_rollout") == 1;

                        if (null != cgCallback) {
                            cgCallback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onFail(CGError error) {
                        LogUtil.terminal(
                                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SMARTHELP_MODULE)
                                        .logLevel(CGLog.LogLevel.e)
                                        .eTag("requestCSCDN")
                                        .logType(CGLog.LogType.rum)
                                        .logs(String.format("%s-initGlobal-requestCSCDN onFail：%s", LOG_TAG, error))
                                        .build());

                        isTry.set(false);
                        moduleInitialized = false;

                        if (null != cgCallback) {
                            cgCallback.onError(CGError.CGModuleNotInstall);
                        }
                    }
                });

        request.startRequests();

    }

    /**
     * Maps platform language codes to the Hans/Hant script forms. Examples: "zh_CN" gives
     * "zh-Hans", "zh-Hant-HK" contains "zh-Hant" and gives "zh-Hant", "in" gives "id", and "en" is
     * returned unchanged. A null argument throws on the first equals call.
     */
    public static String getGameLang(String lang) {
        if (lang.equals("zh_CN") || lang.equals("zh-CN") || lang.contains("zh-Hans")) {
            return "zh-Hans";
        } else if (lang.equals("zh_TW") || lang.equals("zh-TW") || lang.contains("zh-Hant")) {
            return "zh-Hant";
        } else if (lang.equals("in")) {
            return "id";
        } else {
            return lang;
        }
    }

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage cgLanguage) {
        if (presenter != null) {
            presenter.onGameLanguageChange(cgLanguage);
        }
    }

    /**
     * Holder class whose static field is created on first access to getInstance, with Java class
     * initialization making the creation happen once.
     */
    private static class Single {
        private static final CGSmarthelpHelper instance = new CGSmarthelpHelper();
    }
}
