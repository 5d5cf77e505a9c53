/*
 * Connects the Adjust marketing helper to Unity. Calls from Unity are passed on to CGAdjustHelper,
 * and its asynchronous results come back to Unity as JSON strings through the callback stored by
 * setDelegate. Each JSON message names the Unity handler under
 * CGWrapperUtils.CALLBACK_FUNCTION_NAME and adds the result fields. Results from
 * buildShortDynamicLink, requestPayload and shareToMessenger come back only through the deep-link
 * delegate that setDelegate installs, so setDelegate must run before those calls for their results
 * to reach Unity.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGAdjustWrapper {
    private static final String LOG_TAG = "CGAdjustWrapper";

    /**
     * Shared by every callback in this class and read when each callback fires, not when its
     * request was made, so a later setDelegate also redirects results still pending; while it is
     * null, messages are logged and dropped.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Stores the Unity callback and registers two listeners with CGAdjustHelper: one for marketing
     * messages and one for deep-link results.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        internlUnityCallback = unityCallBack;

        CGAdjustHelper.registerMarketingListener(new CGAdjustHelper.OnReceiveMarketingMessageListener() {
            @Override
            public void onReceiveMarketingMessage(String channel, String adjustId, String fpid) {
                JsonObject jsonResult = new JsonObject();
                jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnReceiveMarketingMessage");
                jsonResult.addProperty("channel", channel);
                jsonResult.addProperty("label", adjustId);
                jsonResult.addProperty(CGWrapperUtils.FPID, fpid);
                UnitSendMessage(internlUnityCallback, jsonResult.toString());
            }
        });

        CGAdjustHelper.getInstance().setAdjustDeepLinkDelegate(new CGAdjustHelper.AdjustDeepLinkDelegate() {
            @Override
            public void OnBuildShortLinkCallback(String shortUrl, CGError error) {

                JsonObject jsonResult = new JsonObject();
                jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBuildShortLinkCallback");
                // A null or empty short URL leaves out the "shortLink" key, so Unity must treat a
                // missing key as no link; an error, when present, is added beside it.
                if (!TextUtils.isEmpty(shortUrl)) {
                    jsonResult.addProperty("shortLink", shortUrl);
                }
                if (error != null) {
                    // The error's JSON is added as a string value, so Unity receives escaped JSON
                    // text under this key rather than a nested object.
                    jsonResult.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, jsonResult.toString());

            }

            @Override
            public void OnRequestPayloadCallback(String payload, CGError error) {
                JsonObject jsonResult = new JsonObject();
                jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestPayloadCallback");
                if (!TextUtils.isEmpty(payload)) {
                    jsonResult.addProperty("payload", payload);
                }
                if (error != null) {
                    jsonResult.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, jsonResult.toString());
            }

            // Reports only whether the share failed: with no error, the message carries the
            // handler name alone.
            @Override
            public void OnShareToMessengerCallback(CGError error) {
                JsonObject jsonResult = new JsonObject();
                jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareToMessengerCallback");

                if (error != null) {
                    jsonResult.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, jsonResult.toString());
            }
        });
    }

    /**
     * Logs each message with the current thread name, then forwards it only if a callback is
     * given; with a null callback the message is dropped.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String jsonString) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", jsonString, Thread.currentThread().getName()));
        if (unityCallBack != null)
            unityCallBack.onCommonResult(jsonString);
    }

    public static void adjustTrackEvent(String eventToken) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "adjust wrapper trace event token = " + eventToken);
        CGAdjustHelper.getInstance().adjustTrackEvent(eventToken);
    }

    /**
     * Tracks an event with extra string parameters taken from a flat JSON object; a null or empty
     * extraData falls back to the token-only overload. For example, token "abc" with {"level":"5"}
     * tracks "abc" with the map {level=5}.
     */
    public static void adjustTrackEvent(String token, String extraData) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "adjust wrapper trace event token = " + token);
        if (TextUtils.isEmpty(extraData)) {
            adjustTrackEvent(token);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(extraData);
                Iterator iterator = jsonObject.keys();
                HashMap<String, String> map = new HashMap <>();

                // Each value is read with getString and stored under its key; a duplicate key
                // cannot occur because the keys come from a single JSONObject.
                while (iterator.hasNext()) {
                    String currentKey = (String) iterator.next();
                    String currentValue = jsonObject.getString(currentKey);
                    map.put(currentKey, currentValue);
                }

                CGAdjustHelper.getInstance().adjustTrackEvent(token, map);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void requestCampaign() {
        CGAdjustHelper.getInstance().requestCampaign(new CGAdjustHelper.RequestCampaignCallback() {
            @Override
            public void onRequestCampaign(String result) {
                JsonObject jsonResult = new JsonObject();
                jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestCampaign");
                // A null result is sent as "" so the "campaign" key is always present; the
                // attribution and ADID requests below follow the same rule.
                jsonResult.addProperty("campaign", null != result ? result : "");
                UnitSendMessage(internlUnityCallback, jsonResult.toString());
            }
        });
    }

    public static void requestAdjustAttribution() {
        CGAdjustHelper.getInstance().requestAdjustAttribution(new CGAdjustHelper.RequestAdjustAttributionCallback() {
            @Override
            public void onRequestAdjustAttribution(String result) {
                JsonObject jsonResult = new JsonObject();
                jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestAdjustAttribution");
                jsonResult.addProperty("attribution", null != result ? result : "");
                UnitSendMessage(internlUnityCallback, jsonResult.toString());
            }
        });
    }

    public static void requestIsHighQualityUserFromAds() {
        CGAdjustHelper.getInstance().requestIsHighQualityUserFromAds(new CGAdjustHelper.RequestIsHighQualityUserFromAds() {
            @Override
            public void onRequestIsHighQualityUserFromAds(boolean result) {
                JsonObject jsonResult = new JsonObject();
                jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestIsHighQualityUserFromAds");
                // Sent as a JSON boolean, not a string.
                jsonResult.addProperty("isHighQualityUser", result);
                UnitSendMessage(internlUnityCallback, jsonResult.toString());
            }
        });
    }

    public static void requestADID() {
        CGAdjustHelper.getInstance().requestAdjustId(new CGAdjustHelper.RequestADIDCallback() {
            @Override
            public void onRequestADID(String result) {
                JsonObject jsonResult = new JsonObject();
                jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestADID");
                jsonResult.addProperty("adid", null != result ? result : "");
                UnitSendMessage(internlUnityCallback, jsonResult.toString());
            }
        });
    }

    /**
     * Parses the JSON text into a ShortDynamicLinkBean with Gson; malformed text makes Gson throw
     * JsonSyntaxException, which is not caught here. The built link arrives later in
     * OnBuildShortLinkCallback.
     */
    public static void buildShortDynamicLink(String shortDynamicLinkBeanDetail) {
        Gson gson = new Gson();
        ShortDynamicLinkBean br = gson.fromJson(shortDynamicLinkBeanDetail, ShortDynamicLinkBean.class);
        CGAdjustHelper.getInstance().buildShortDynamicLink(br);
    }

    /**
     * Parses the same bean format as buildShortDynamicLink; the result arrives in
     * OnShareToMessengerCallback.
     */
    public static void shareToMessenger(String shortDynamicLinkBeanDetail) {
        Gson gson = new Gson();
        ShortDynamicLinkBean sdl = gson.fromJson(shortDynamicLinkBeanDetail, ShortDynamicLinkBean.class);
        CGAdjustHelper.getInstance().shareToMessenger(sdl);
    }

    /**
     * The payload arrives later in OnRequestPayloadCallback, which setDelegate registers.
     */
    public static void requestPayload() {
        CGAdjustHelper.getInstance().requestPayload();
    }
}
