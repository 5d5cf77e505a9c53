package com.caltanix.sdk.support.smarthelp.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.smarthelp.CGSmarthelpHelper;
import com.caltanix.sdk.support.smarthelp.info.CSSmartHelpBaseInfo;
import com.caltanix.sdk.support.smarthelp.view.SmarthelpActivity;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.language.LanguageResourceDownloadUtils;
import com.caltanix.sdk.utils.language.model.SmarthelpLanguageModel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The smart-help provider: shows the help web page ({@link SmarthelpActivity}) and keeps the
 * player's unread-message count.
 * <p>
 * Its config is the smart-help config (outside China the CDN's base config, in China the local
 * one). Besides what the page reads from it ({@code app_getAppInfo} hands it the whole config as
 * {@code smarthelp_config}), this class reads:
 * <ul>
 * <li>{@value #KEY_WEB_URL}: the help page; opened with the query {@code type} ("faq" or
 * "conversation"), {@code lang} (the help-page language tag) and {@code game_id};</li>
 * <li>{@value #KEY_UNREAD_URL}: GET with {@code game_id}, {@code fpid}, {@code device_id} and
 * {@code lang}, answering {@code {"status":1,"data":{"unread_count":n}}};</li>
 * <li>{@code backgroundColor}: see {@link CSSmartHelpBaseInfo}.</li>
 * </ul>
 * Outside China the screen's texts come from the CS language resources
 * ({@link CGUrlConfigHolder#getCsLanguageResourceUrl()}, model {@value #LANGUAGE_MODEL}).
 * <p>
 * While a player is logged in and the help page is closed, the unread count is polled every
 * {@value #POLL_INTERVAL_MS} ms and reported when it changes.
 */
public class SmarthelpPresenter implements CGShowHelpViewInterface {

    private static final String TAG = "SmarthelpPresenter";
    /** Config key of the help page's address. */
    public static final String KEY_WEB_URL = "web_url";
    /** Config key of the unread-message count endpoint. */
    public static final String KEY_UNREAD_URL = "unread_message_url";
    /** Model name of the smart-help texts in the CS language resources. */
    public static final String LANGUAGE_MODEL = "smarthelp";
    /** Extra of {@link SmarthelpActivity}: the page to load. */
    public static final String EXTRA_WEB_URL = "smart_help_web_url";
    /** Extra of {@link SmarthelpActivity}: the {@link CGSmartHelpViewType} shown. */
    public static final String EXTRA_VIEW_TYPE = "smart_help_is_faq";
    private static final long POLL_INTERVAL_MS = 60 * 1000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private volatile JSONObject config;
    private volatile CSSmartHelpBaseInfo info;
    private volatile SmarthelpLanguageModel languageModel;
    private volatile JsonObject customTags;
    private volatile ShowSmartHelpCallback delegate;
    /** The view type opened and not yet reported as shown or given up; null when none. */
    private volatile CGSmartHelpViewType pendingShow;
    private boolean polling;
    /** The last count reported by the poll; -1 before the first. */
    private int lastUnreadCount = -1;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!polling) {
                return;
            }
            fetchUnreadCount(false);
            mainHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private SmarthelpPresenter() {
    }

    /**
     * @return the presenter
     */
    public static SmarthelpPresenter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the device's guest id, as the help page's {@code device_id}
     */
    public static String getGuid() {
        return DeviceUtils.retrieveOrCreateGuid(ContextConstantUtils.getActiveContext());
    }

    @Override
    public void initialize(JSONObject config) {
        this.config = config;
        try {
            info = config != null ? gson.fromJson(config.toString(), CSSmartHelpBaseInfo.class) : null;
        } catch (Exception e) {
            info = null;
        }
        log(CGLog.LogLevel.d, "initialize, config: " + config);
        loadLanguage(null);
        if (!TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            startPoll();
        }
    }

    @Override
    public void setDelegate(ShowSmartHelpCallback callback) {
        this.delegate = callback;
    }

    @Override
    public void requestUnreadMessageCount() {
        fetchUnreadCount(true);
    }

    @Override
    public void setCustomTags(JsonObject tags) {
        this.customTags = tags;
    }

    /**
     * Opens the help page. The show result goes to {@link CGSmarthelpHelper#onShowHelpViewCallback}
     * once the page reports it loaded ({@link #sendTriggeredSuccess}) or the player leaves before
     * that ({@link #sendTriggeredFailedUserGiveUp}); a page that can't be opened is reported at
     * once.
     */
    @Override
    public void showHelpView(CGSmartHelpViewType viewType) {
        log(CGLog.LogLevel.d, "showHelpView: " + viewType);
        if (viewType == null) {
            CGSmarthelpHelper.getInstance().onShowHelpViewCallback(CGError.CGParamsError);
            return;
        }
        String webUrl = config != null ? config.optString(KEY_WEB_URL) : "";
        if (TextUtils.isEmpty(webUrl)) {
            CGSmarthelpHelper.getInstance().onShowHelpViewCallback(CGError.CGSmarthelpModuleCDNUnConfigured);
            return;
        }
        Context context = ContextConstantUtils.getCurrentActivity();
        if (context == null) {
            context = ContextConstantUtils.getActiveContext();
        }
        if (context == null) {
            CGSmarthelpHelper.getInstance().onShowHelpViewCallback(CGError.CGActivityIsNull);
            return;
        }
        String url = Uri.parse(webUrl).buildUpon()
                .appendQueryParameter("type", viewType == CGSmartHelpViewType.FAQ ? "faq" : "conversation")
                .appendQueryParameter("lang", helpLanguage(null))
                .appendQueryParameter("game_id", ContextConstantUtils.getGameId())
                .build().toString();
        Intent intent = new Intent(context, SmarthelpActivity.class);
        intent.putExtra(EXTRA_WEB_URL, url);
        intent.putExtra(EXTRA_VIEW_TYPE, viewType);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        pendingShow = viewType;
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            pendingShow = null;
            log(CGLog.LogLevel.e, "showHelpView failed: " + e);
            CGSmarthelpHelper.getInstance().onShowHelpViewCallback(CGError.CGActivityIsNull);
        }
    }

    /**
     * The help page reported it loaded: reports the show as successful (once per opening).
     */
    public void sendTriggeredSuccess(CGSmartHelpViewType viewType) {
        if (pendingShow == null) {
            return;
        }
        pendingShow = null;
        log(CGLog.LogLevel.d, "triggered success: " + viewType);
        CGSmarthelpHelper.getInstance().onShowHelpViewCallback(null);
    }

    /**
     * The player closed the help screen. Before the page loaded, the show is reported as given
     * up ({@link CGError#CGUserCancelled}); after it loaded, this does nothing.
     */
    public void sendTriggeredFailedUserGiveUp(CGSmartHelpViewType viewType) {
        if (pendingShow == null) {
            return;
        }
        pendingShow = null;
        log(CGLog.LogLevel.e, "triggered failed, user gave up: " + viewType);
        CGSmarthelpHelper.getInstance().onShowHelpViewCallback(CGError.CGUserCancelled);
    }

    /**
     * The help screen closed: tells the delegate and resumes the unread-count poll.
     */
    public void closeView() {
        ShowSmartHelpCallback callback = delegate;
        if (callback != null) {
            callback.onCloseCSView(null);
        }
        if (!TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            startPoll();
        }
    }

    /**
     * Stops the unread-count poll while the help screen is open.
     */
    public void closeCsPoll() {
        stopPoll();
    }

    /**
     * @return the screen's look from the config, or null
     */
    public CSSmartHelpBaseInfo getInfo() {
        return info;
    }

    /**
     * @return the screen's texts in the current language, or null while not loaded
     */
    public SmarthelpLanguageModel getResourceLanguage() {
        return languageModel;
    }

    /**
     * @return the game's custom tags for the help page, or JSON null
     */
    public JsonElement getCustomTags() {
        JsonObject tags = customTags;
        return tags != null ? tags : JsonNull.INSTANCE;
    }

    /**
     * @return the smart-help config for the help page, or JSON null
     */
    public JsonElement getSmarthelpConfig() {
        JSONObject current = config;
        return current != null ? JsonParser.parseString(current.toString()) : JsonNull.INSTANCE;
    }

    /**
     * Results of the help screen's file chooser go to SmarthelpActivity itself; nothing to do.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onUserLogout() {
        stopPoll();
        lastUnreadCount = -1;
    }

    @Override
    public void onUserLogin(String userId) {
        lastUnreadCount = -1;
        startPoll();
    }

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
        languageModel = null;
        loadLanguage(SystemUtil.getLanguageCode(language));
    }

    @Override
    public void destroy() {
        stopPoll();
        pendingShow = null;
    }

    @Override
    public void netWorkConnection(boolean connection) {
        if (connection && languageModel == null) {
            loadLanguage(null);
        }
    }

    /**
     * @param languageCode an SDK language code; null for the game's (else the device's)
     * @return the help page's language tag, e.g. "en" or "zh-Hans"
     */
    private static String helpLanguage(String languageCode) {
        String code = languageCode;
        if (TextUtils.isEmpty(code)) {
            code = LanguageResourceUtils.getGameLanguageCode();
        }
        if (TextUtils.isEmpty(code)) {
            code = SystemUtil.getLanguageCode();
        }
        return code != null ? CGSmarthelpHelper.getGameLang(code) : "en";
    }

    /** Loads the screen's texts (outside China; there they are string resources). */
    private void loadLanguage(String languageCode) {
        String host = CGUrlConfigHolder.getCsLanguageResourceUrl();
        if (ContextConstantUtils.IS_CHINA || TextUtils.isEmpty(host)) {
            return;
        }
        LanguageResourceDownloadUtils.requestResourceMd5(host, helpLanguage(languageCode), LANGUAGE_MODEL,
                SmarthelpLanguageModel.class, new LanguageResourceDownloadUtils.LanguageCallback<SmarthelpLanguageModel>() {
                    @Override
                    public void callback(SmarthelpLanguageModel model) {
                        if (model != null) {
                            languageModel = model;
                        }
                    }
                });
    }

    private void startPoll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacks(pollTask);
                polling = true;
                mainHandler.postDelayed(pollTask, POLL_INTERVAL_MS);
            }
        });
    }

    private void stopPoll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                polling = false;
                mainHandler.removeCallbacks(pollTask);
            }
        });
    }

    /**
     * @param requested true for the game's own request: every result, errors included, goes to
     *                  the delegate; the poll reports only a changed count
     */
    private void fetchUnreadCount(final boolean requested) {
        String url = config != null ? config.optString(KEY_UNREAD_URL) : "";
        if (TextUtils.isEmpty(url)) {
            if (requested) {
                reportUnread(0, CGError.CGSmarthelpModuleCDNUnConfigured);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        String uid = ContextConstantUtils.getUserId();
        params.put("fpid", uid != null ? uid : "");
        params.put("device_id", getGuid());
        params.put("lang", helpLanguage(null));
        CGJsonRequest request = new CGJsonRequest(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int status = response.optInt("status");
                if (status != 1) {
                    log(CGLog.LogLevel.e, "unread count failed: " + response);
                    if (requested) {
                        reportUnread(0, CGError.fromCode(status));
                    }
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                int count = data != null ? data.optInt("unread_count") : 0;
                if (requested || count != lastUnreadCount) {
                    lastUnreadCount = count;
                    reportUnread(count, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log(CGLog.LogLevel.e, "unread count failed: " + error);
                if (requested) {
                    reportUnread(0, CGError.FailedToConnectToAccountServer);
                }
            }
        });
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.SMARTHELP_MODULE;
        request.setNetworkExtendedParameters(extendedParameters);
        NetworkUtils.add(request);
    }

    private void reportUnread(int count, CGError error) {
        ShowSmartHelpCallback callback = delegate;
        if (callback != null) {
            callback.onReceiveCSMessage(count, error);
        }
    }

    private static void log(CGLog.LogLevel level, String text) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SMARTHELP_MODULE)
                .logLevel(level)
                .logType(CGLog.LogType.rum)
                .logs(text)
                .build());
    }

    private static class Holder {
        private static final SmarthelpPresenter INSTANCE = new SmarthelpPresenter();
    }
}
