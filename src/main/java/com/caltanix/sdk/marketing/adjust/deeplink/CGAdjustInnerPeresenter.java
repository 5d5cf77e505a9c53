/*
 * The link settings from the Adjust config are kept here and used to build share links through
 * CGShortLinkManager for the logged-in user, with results sent to one AdjustDeepLinkDelegate.
 * initialize must run first, since buildLink and isOurLink read the fields it fills. A payload can
 * arrive before a delegate is set: parseDelayDeeplinkPayload and requestPayload store it in
 * payloadCache, and setAdjustDeepLinkDelegate replays it. shareToMessenger chains buildLink, share
 * and, after the Messenger activity returns, onActivityResult; each step reports failure through
 * OnShareToMessengerCallback.
 */
package com.caltanix.sdk.marketing.adjust.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.config.CGSLFirebaseConfig;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Adjust helper's share links: builds them through the SDK's short-link service from the
 * Adjust config, shares them to Messenger, and hands the delegate the payload of the link the
 * app was opened with (a deferred deep link from Adjust, or the launch intent's link).
 */
public class CGAdjustInnerPeresenter implements IDeeplinkmPresenter {

    private static final String LOG_TAG = "CGAdjustHelper";
    private static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";
    /**
     * onActivityResult matches this code to recognise the return from the Messenger share started
     * in share().
     */
    private static final int SHARE_REQUEST_CODE = 991;

    /**
     * Settings start empty, so before initialize isOurLink matches no link and buildLink passes
     * empty settings.
     */
    private String deeplink = "";
    private String domain = "";
    private String baseUrl = "";
    private String bundleId = "";
    private String appStoreId = "";

    private CGAdjustHelper.AdjustDeepLinkDelegate delegate;
    /**
     * Last non-empty payload seen; it is only ever overwritten by another non-empty one, so later
     * delegates and requestPayload calls keep getting it.
     */
    private String payloadCache = "";

    /**
     * Made once by CGAdjustHelper.
     */
    public CGAdjustInnerPeresenter() {
    }

    @Override
    public boolean initialize(JSONObject helperConfig) throws JSONException {
        // optString gives an empty string for a missing key, so absent settings are never null;
        // the method always reports success.
        deeplink = helperConfig.optString("deeplink");
        domain = helperConfig.optString("domain");
        baseUrl = helperConfig.optString("baselink");
        bundleId = helperConfig.optString("ios_bundle_id");
        appStoreId = helperConfig.optString("app_store_id");
        return true;
    }

    @Override
    public void parseDelayDeeplinkPayload(Uri uri) {
        // Only a non-empty result is kept, so a deferred link without a payload leaves an earlier
        // cached one in place.
        String payload = CGShortLinkManager.parsePayload(uri);
        if (TextUtils.isEmpty(payload)) {
            return;
        }
        payloadCache = payload;
        if (delegate != null) {
            delegate.OnRequestPayloadCallback(payload, null);
        }
    }

    /**
     * A payload that came before the delegate is handed to it at once.
     */
    @Override
    public void setAdjustDeepLinkDelegate(CGAdjustHelper.AdjustDeepLinkDelegate delegate) {
        this.delegate = delegate;
        // Replays the cache, so a delegate set after the deferred link arrived still receives it,
        // and setting a delegate again delivers it again.
        if (delegate != null && !TextUtils.isEmpty(payloadCache)) {
            delegate.OnRequestPayloadCallback(payloadCache, null);
        }
    }

    @Override
    public void buildShortDynamicLink(ShortDynamicLinkBean bean) {
        // Both the link and any error go to the delegate; e.g. with no user id it gets (null,
        // UserNotLoggedIn) without a network call.
        buildLink(bean, new ICGBuildShortLinkResultHandler() {
            @Override
            public void OnBuildShortLinkResult(CGError error, String shortlink) {
                if (delegate != null) {
                    delegate.OnBuildShortLinkCallback(shortlink, error);
                }
            }
        });
    }

    /**
     * The Messenger share returns no outcome, so its return counts as done.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, a cancel included, is reported with a null error.
        if (requestCode == SHARE_REQUEST_CODE && delegate != null) {
            delegate.OnShareToMessengerCallback(null);
        }
    }

    /**
     * Answers with the deferred deep-link payload, else the launch link's, else
     * {@link CGError#DynamicLinkRequestPayloadFail}.
     */
    @Override
    public void requestPayload() {
        if (delegate == null) {
            return;
        }
        // The cached payload wins; the launch link is parsed only when nothing is cached, and only
        // if it starts with the configured deeplink or baselink.
        String payload = payloadCache;
        if (TextUtils.isEmpty(payload)) {
            Uri link = CGShortLinkManager.getInstance().getIncomingLink();
            if (link != null && isOurLink(link.toString())) {
                payload = CGShortLinkManager.parsePayload(link);
            }
        }
        if (TextUtils.isEmpty(payload)) {
            delegate.OnRequestPayloadCallback(null, CGError.DynamicLinkRequestPayloadFail);
        } else {
            // Caching a payload found in the launch link lets a later delegate get it replayed.
            payloadCache = payload;
            delegate.OnRequestPayloadCallback(payload, null);
        }
    }

    @Override
    public void shareToMessenger(ShortDynamicLinkBean bean) {
        buildLink(bean, new ICGBuildShortLinkResultHandler() {
            @Override
            public void OnBuildShortLinkResult(CGError error, String shortlink) {
                // On a build error the share is not attempted and the error goes straight to the
                // delegate.
                if (error != null) {
                    if (delegate != null) {
                        delegate.OnShareToMessengerCallback(error);
                    }
                    return;
                }
                share(shortlink);
            }
        });
    }

    private boolean isOurLink(String link) {
        // A plain prefix test: with deeplink set to P, any link starting with P matches; an empty
        // setting is skipped because every string starts with the empty string.
        return (!TextUtils.isEmpty(deeplink) && link.startsWith(deeplink))
                || (!TextUtils.isEmpty(baseUrl) && link.startsWith(baseUrl));
    }

    /**
     * Builds a share link for the logged-in user.
     */
    private void buildLink(ShortDynamicLinkBean bean, ICGBuildShortLinkResultHandler handler) {
        // The logged-in user id becomes the link's sender; without one the handler gets
        // UserNotLoggedIn at once, on the calling thread.
        String uid = ContextConstantUtils.getUserId();
        if (TextUtils.isEmpty(uid)) {
            handler.OnBuildShortLinkResult(CGError.UserNotLoggedIn, null);
            return;
        }
        // A null bean gives an empty payload rather than failing.
        CGSLFirebaseConfig config = new CGSLFirebaseConfig.Builder(deeplink)
                .androidPackageName(ContextConstantUtils.getActiveContext().getPackageName())
                .appStoreId(appStoreId)
                .baseLink(baseUrl)
                .iosBundleId(bundleId)
                .senderId(uid)
                .domain(domain)
                .appId(CGBi.getAppTag())
                .dataVersion(CGBi.getDataVersion())
                .gameId(ContextConstantUtils.getGameId())
                .payload(bean == null ? "" : bean.getPayload())
                .build();
        CGShortLinkManager.getInstance().buildShortLinkWithConfig(config, handler);
    }

    /**
     * Sends the link to Messenger; the outcome comes back through onActivityResult.
     */
    private void share(String shortLink) {
        // Messenger is checked first, so a missing app sends no share_shortlink event.
        if (!SystemUtil.isAppInstall(MESSENGER_PACKAGE_NAME)) {
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(CGError.AppNotInStalled);
            }
            return;
        }
        // The token is the last path segment; split drops trailing empty strings, so a link ending
        // in a slash still yields the segment before it.
        String[] parts = shortLink.split("/");
        HashMap<String, Object> biData = new HashMap<>();
        biData.put("token", parts[parts.length - 1]);
        biData.put("sender_id", ContextConstantUtils.getUserId());
        // Sent before the activity starts, so a share that then fails with OpenAppFailed has still
        // been reported.
        CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.share_shortlink, biData);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shortLink);
        shareIntent.setType("text/plain");
        // Restricting the intent to Messenger's package sends it straight there without a chooser.
        shareIntent.setPackage(MESSENGER_PACKAGE_NAME);
        // Any failure here, including a null current activity, is logged and turned into
        // OpenAppFailed for the delegate.
        try {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            activity.startActivityForResult(shareIntent, SHARE_REQUEST_CODE);
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("shareToMessenger")
                    .logs("Messenger share not started: " + e)
                    .build());
            if (delegate != null) {
                delegate.OnShareToMessengerCallback(CGError.OpenAppFailed);
            }
        }
    }
}
