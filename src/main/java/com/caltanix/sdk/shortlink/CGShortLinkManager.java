package com.caltanix.sdk.shortlink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGSLFirebaseConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The SDK's short links. Building: the link config is posted to the short-link service
 * ({@code <domain>/shortlink/create}), which answers {@code {"status":1,"data":{"short_link":...}}}.
 * Receiving: a link that opened the launch activity (a VIEW intent) carries the payload in its
 * {@code payload} query parameter; each registered watcher whose prefix it matches gets the
 * payload once per link. The sender and token of a received link are kept for the BI
 * login_from_shortlink report.
 */
public class CGShortLinkManager {

    private static final String LOG_TAG = "CGShortLinkManager";
    private static final String CREATE_PATH = "shortlink/create";
    private static final String KEY_SENDER_ID = "CONTEXT_UTILS_SENDER_ID";
    private static final String KEY_TOKEN = "CONTEXT_UTILS_TOKEN";

    private static final CGShortLinkManager instance = new CGShortLinkManager();

    private final List<Monitor> monitors = new CopyOnWriteArrayList<>();

    private static final class Monitor {
        final CGShortLinkMonitorPayloadConfig config;
        final ICGPayLoadResultHandler handler;
        String deliveredLink;

        Monitor(CGShortLinkMonitorPayloadConfig config, ICGPayLoadResultHandler handler) {
            this.config = config;
            this.handler = handler;
        }
    }

    private CGShortLinkManager() {
    }

    /**
     * @return the single instance
     */
    public static CGShortLinkManager getInstance() {
        return instance;
    }

    /**
     * Registers a payload watcher, replacing the same handler's earlier one of that type. It gets
     * payloads from the next resume of the launch activity on, or on request
     * ({@link #getPayloadWithType}).
     *
     * @param config  the watcher's type and link prefix
     * @param handler receives the payloads
     */
    public void setDelegateMonitorPayloadWithConfig(CGShortLinkMonitorPayloadConfig config, ICGPayLoadResultHandler handler) {
        if (config == null || handler == null) {
            return;
        }
        // The copy-on-write list iterates over a snapshot, so removing during the loop is allowed.
        // Handlers are compared by identity.
        for (Monitor m : monitors) {
            if (m.handler == handler && m.config.getType() == config.getType()) {
                monitors.remove(m);
            }
        }
        monitors.add(new Monitor(config, handler));
    }

    /**
     * Answers the watchers of a type with the payload of the link that opened the app, or with
     * {@link CGError#DynamicLinkRequestPayloadFail} and "" when there is none for them.
     *
     * @param type the watchers' type
     */
    public void getPayloadWithType(CGBuildShortLinkType type) {
        Uri link = getIncomingLink();
        for (Monitor m : monitors) {
            if (m.config.getType() != type) {
                continue;
            }
            // parsePayload also saves the link's sender and token.
            String payload = matches(m, link) ? parsePayload(link) : null;
            if (TextUtils.isEmpty(payload)) {
                // This is also the answer when the app was not opened by a link, or when the link
                // is not this watcher's.
                m.handler.OnPayLoadResult(CGError.DynamicLinkRequestPayloadFail, "", type);
            } else {
                // The link is marked delivered so that the next onResume does not hand it to this
                // watcher again.
                m.deliveredLink = link.toString();
                m.handler.OnPayLoadResult(null, payload, type);
            }
        }
    }

    /**
     * Asks the short-link service for a short link.
     *
     * @param config  the link config
     * @param handler receives the link, or {@link CGError#DynamicLinkBuildFail} (incomplete config),
     *                {@link CGError#FailedToGetShortLink} (request failed) or
     *                {@link CGError#ShortLinkNotExist} (no link in the answer)
     */
    public void buildShortLinkWithConfig(CGSLFirebaseConfig config, final ICGBuildShortLinkResultHandler handler) {
        StringBuilder reason = new StringBuilder();
        if (config == null || !config.isAvailable(reason)) {
            CGError error = CGError.DynamicLinkBuildFail;
            error.setExtra(reason.toString());
            handler.OnBuildShortLinkResult(error, null);
            return;
        }
        final String url = StringUtils.supplementingSlash(config.getDomain()) + CREATE_PATH;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SHARE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("buildShortLinkWithConfig")
                .logs("build short link, url:" + url + ", link:" + config.getLink())
                .build());
        CGURLRequestUtils.CGJsonRequest(url, config.toRequestParams(), new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject data) {
                // A missing data object or an empty short_link is reported as ShortLinkNotExist.
                String shortLink = data == null ? "" : data.optString("short_link");
                if (TextUtils.isEmpty(shortLink)) {
                    handler.OnBuildShortLinkResult(CGError.ShortLinkNotExist, null);
                } else {
                    handler.OnBuildShortLinkResult(null, shortLink);
                }
            }

            @Override
            public void onFail(CGError e) {
                CGError error = CGError.FailedToGetShortLink;
                error.setExtra(e == null ? "" : e.toJsonString());
                handler.OnBuildShortLinkResult(error, null);
            }
        });
    }

    /**
     * The launch activity came back: a link it was opened with since is handed to its watchers.
     */
    public void onResume() {
        dispatch(getIncomingLink());
    }

    /**
     * The launch activity is gone: the links handed out are forgotten, the watchers stay.
     */
    public void onDestroy() {
        for (Monitor m : monitors) {
            // These are cleared so the same link is handed out again once the launch activity
            // comes back.
            m.deliveredLink = null;
        }
    }

    /**
     * @return the data of the VIEW intent that started the current activity, or null
     */
    public Uri getIncomingLink() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        // A launcher start or any other non-VIEW intent gives null, so nothing is dispatched.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }
        return intent.getData();
    }

    /**
     * Reads the payload of a received link and keeps its sender and token (when it has both) for
     * the BI login report.
     *
     * @param link a received link, may be null
     * @return the payload, or null
     */
    public static String parsePayload(Uri link) {
        // getQueryParameter throws on opaque URIs such as "mailto:x", so those return null here.
        if (link == null || !link.isHierarchical()) {
            return null;
        }
        String senderId = link.getQueryParameter("sender_id");
        String token = link.getQueryParameter("token");
        // The values are kept only when both are present; a link with just one of them changes
        // neither stored value.
        if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(token)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_SENDER_ID, senderId);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_TOKEN, token);
        }
        return link.getQueryParameter("payload");
    }

    private void dispatch(Uri link) {
        // A link without a payload is skipped before any watcher is marked delivered for it.
        if (link == null || !link.isHierarchical() || TextUtils.isEmpty(link.getQueryParameter("payload"))) {
            return;
        }
        String text = link.toString();
        for (Monitor m : monitors) {
            // Links are compared by their whole text, so a link reaches each watcher once until
            // onDestroy, while a different link is delivered again.
            if (matches(m, link) && !text.equals(m.deliveredLink)) {
                m.deliveredLink = text;
                String payload = parsePayload(link);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SHARE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("dispatch")
                        .logs("short-link payload for " + m.config.getType() + ": " + payload)
                        .build());
                m.handler.OnPayLoadResult(null, payload, m.config.getType());
            }
        }
    }

    /**
     * A watcher with a prefix takes the links that start with it; one without takes the links
     * no prefixed watcher takes.
     */
    private boolean matches(Monitor m, Uri link) {
        if (link == null) {
            return false;
        }
        String text = link.toString();
        String prefix = m.config.getRequestUrl();
        if (!TextUtils.isEmpty(prefix)) {
            // The prefix is matched against the full link text, scheme included.
            return text.startsWith(prefix);
        }
        // An unprefixed watcher gives way to any prefixed watcher that takes the link. When no
        // prefixed watcher does, every unprefixed watcher takes it.
        for (Monitor other : monitors) {
            String otherPrefix = other.config.getRequestUrl();
            if (!TextUtils.isEmpty(otherPrefix) && text.startsWith(otherPrefix)) {
                return false;
            }
        }
        return true;
    }
}
