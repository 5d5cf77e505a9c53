package com.caltanix.sdk.marketing.adjust.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.dynamicproxy.aop.CGApiAnnotation;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Adjust helper's share-link and deep-link presenter, called through AopInvocationHandler so
 * that each call is logged (user-facing actions also to RUM).
 */
public interface IDeeplinkmPresenter {

    /**
     * @param helperConfig the Adjust config: {@code deeplink}, {@code domain}, {@code baselink},
     *                     {@code ios_bundle_id}, {@code app_store_id}
     * @return true once read
     * @throws JSONException on a malformed config
     */
    @CGApiAnnotation(moduleName = "marketing", logTag = "CGAdjustHelper", needRumReport = true)
    boolean initialize(JSONObject helperConfig) throws JSONException;

    /**
     * @param uri the deferred deep link Adjust received
     */
    @CGApiAnnotation(moduleName = "marketing", logTag = "CGAdjustHelper", needRumReport = true)
    void parseDelayDeeplinkPayload(Uri uri);

    /**
     * @param delegate receives payloads, built links and share results
     */
    @CGApiAnnotation(moduleName = "marketing", logTag = "CGAdjustHelper", needRumReport = true)
    void setAdjustDeepLinkDelegate(CGAdjustHelper.AdjustDeepLinkDelegate delegate);

    /**
     * @param bean what the link carries
     */
    @CGApiAnnotation(moduleName = "marketing", logTag = "CGAdjustHelper", needRumReport = true)
    void buildShortDynamicLink(ShortDynamicLinkBean bean);

    /**
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the result data
     */
    @CGApiAnnotation(moduleName = "marketing", logTag = "CGAdjustHelper", needRumReport = false)
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Answers the delegate with the payload the app was opened with.
     */
    @CGApiAnnotation(moduleName = "marketing", logTag = "CGAdjustHelper", needRumReport = false)
    void requestPayload();

    /**
     * @param bean what the shared link carries
     */
    @CGApiAnnotation(moduleName = "marketing", logTag = "CGAdjustHelper", needRumReport = true)
    void shareToMessenger(ShortDynamicLinkBean bean);
}
