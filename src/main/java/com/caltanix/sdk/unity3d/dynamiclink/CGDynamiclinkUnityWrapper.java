/*
 * Bridges the dynamic-link helper to Unity. Each static entry point logs its argument and forwards
 * it to the CGDynamiclinkHelper singleton. One shared delegate turns the helper's results into
 * JSON strings and sends them through the stored Unity callback. setDelegate has to run first,
 * because it both stores that callback and registers the delegate with the helper; when the stored
 * callback is null, each delegate method logs an error instead of sending. gotoLink does not use
 * the helper and opens a link in whatever activity handles a VIEW intent.
 */
package com.caltanix.sdk.unity3d.dynamiclink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.firebase.dynamiclink.CGDynamiclinkHelper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CGDynamicLink SDK的unity对应类。
 */

class CGDynamiclinkUnityWrapper {
    private static String LOG_TAG = "CGDynamiclinkUnityWrapper";

 
    /**
     * Unity-side receiver shared by every delegate method. It is null until setDelegate stores
     * one, and each later setDelegate call replaces it.
     */
    private static CGSDKUnityCallBack callBack = null;
    /**
     * A single delegate instance created with the class. It reads callBack each time it is
     * invoked, so a later setDelegate redirects messages without building a new delegate.
     */
    private static CGDynamiclinkHelper.Delegate delegate = new CGDynamiclinkHelper.Delegate() {
        @Override
        public void onBuildShortLinkSuccess(String shortLink) {
            if (callBack != null){
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("onBuildShortLink callback success :%s", shortLink));

                JsonObject result = new JsonObject();
                // Builds, with Gson, an object such as {CALLBACK_FUNCTION_NAME:
                // "onBuildShortLinkSuccess", SHORT_LINK: shortLink}; the actual key strings come
                // from CGWrapperUtils, and the function name tells the Unity side which handler to
                // run.
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onBuildShortLinkSuccess");
                result.addProperty(CGWrapperUtils.SHORT_LINK, shortLink);
                CGWrapperUtils.UnitSendMessage(callBack, result.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, "onBuildShortLink success ,but callback is null");
            }
        }
        @Override
        public void onRequestPayloadSuccess(String payload) {
            if (callBack != null){
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("onRequestPayload callback success :%s", payload));

                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onRequestPayloadSuccess");
                // The payload string is passed through unchanged under the PAYLOAD key, so Unity
                // receives exactly what the helper returned.
                result.addProperty(CGWrapperUtils.PAYLOAD, payload);
                CGWrapperUtils.UnitSendMessage(callBack, result.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, "onRequestPayload success ,but callback is null");
            }


        }

        @Override
        public void onBuildShortLinkFail(CGError error) {
            if (callBack != null) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onBuildShortLinkFail");
                // toJsonString produces JSON text, and addProperty stores it as a string value.
                // Unity therefore sees the error as an escaped string nested inside the outer
                // object, not as a nested object.
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("onBuildShortLinkFail  :%s", result.toString()));

                CGWrapperUtils.UnitSendMessage(callBack, result.toString());

            } else {
                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, "onBuildShortLinkFail success ,but callback is null");
            }

        }

        @Override
        public void onRequestPayloadFail(CGError error) {

            if (callBack != null) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onRequestPayloadFail");
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("onRequestPayloadFail  :%s", result.toString()));

                CGWrapperUtils.UnitSendMessage(callBack, result.toString());

            } else {
                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, "onRequestPayloadFail success ,but callback is null");
            }
        }

        @Override
        public void onShareToMessengerUnknow() {
            if (callBack != null) {
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "onShareToMessengerUnknow callback success :%s");

                // This method builds its message with org.json instead of Gson. put can throw
                // JSONException; the exception is only printed, and the message is sent either
                // way.
                JSONObject json = new JSONObject();
                try {
                    json.put(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onShareToMessengerUnknow");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                CGWrapperUtils.UnitSendMessage(callBack,json.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, "onShareToMessengerUnknow success ,but callback is null");
            }
        }

        @Override
        public void onShareToMessengerFail(CGError error) {
            if (callBack != null) {
                // Same shape as the other failure messages: the function name plus the serialized
                // error under ERROR.
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"onShareToMessengerFail");
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("onShareToMessengerFail success :%s", result.toString()));

                CGWrapperUtils.UnitSendMessage(callBack,result.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG, "onShareToMessengerFail success ,but callback is null");
            }
        }
    };

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));

        // The callback is stored first and the shared delegate is registered after it. Calling
        // this again swaps the callback while the helper keeps the same delegate object.
        callBack = unityCallBack;
        CGDynamiclinkHelper.getInstance().setDelegate(delegate);
    }

    public static void buildShortDynamicLink(String payload){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("unity buildShortDynamicLink payload:%s",payload));
        // Results of this call arrive asynchronously through onBuildShortLinkSuccess or
        // onBuildShortLinkFail on the delegate, not as a return value.
        CGDynamiclinkHelper.getInstance().buildShortDynamicLink(payload);
    }

    public static void shareToMessenger(String payload){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("unity shareToMessenger payload:%s",payload));
        CGDynamiclinkHelper.getInstance().shareToMessenger(payload);
    }

    public static void requestPayload(){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("unity requestPayload"));
        // Results arrive through onRequestPayloadSuccess or onRequestPayloadFail on the delegate.
        CGDynamiclinkHelper.getInstance().requestPayload();
    }

    /**
     * Opens link with a VIEW intent from the current activity. It does nothing when there is no
     * current activity or when the link is null or empty. When no installed activity can handle
     * the intent, it only logs.
     */
    public static void gotoLink(String link){

        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("unity gotoLink: %s", link));

        // An activity context is used because starting an activity from a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK, which this intent does not set.
        Context cxt = ContextConstantUtils.getCurrentActivity();
        if (cxt == null) {
            return;
        }

        if(!TextUtils.isEmpty(link)) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri contentUrl = Uri.parse(link);
            intent.setData(contentUrl);
            // resolveActivity returns null when nothing can handle the URI; checking first avoids
            // the ActivityNotFoundException that startActivity would otherwise throw.
            if (intent.resolveActivity(cxt.getPackageManager()) != null) {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(cxt,intent);
            }else {
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("当前没有安装浏览器: %s", link));
            }
        }
    }

    /**
     * Logs a fixed trace line through Logger.d and then starts the intent from the given context.
     * It returns early if the intent is null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);} }
