/*
 * Connects the SDK's smart-help customer-service screens to Unity. setDelegate stores the Unity
 * callback and registers one listener with the CGSmarthelpHelper singleton. That listener turns
 * its three events, for unread count, view shown and view closed, into JSON messages sent through
 * CGWrapperUtils.UnitSendMessage. The other methods forward their requests to the same singleton,
 * so unread counts and view results come back only through that listener.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.smarthelp.CGSmarthelpHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CGSmartHelpWrapper implements Proguard {
    private static String LOG_TAG = CGSmartHelpWrapper.class.getSimpleName();
    /**
     * This field is read when each event fires, so replacing it with a later setDelegate redirects
     * events and clearing it to null makes them be logged and dropped.
     */
    private static CGSDKUnityCallBack callBack;

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        CGSmarthelpHelper.getInstance().setDelegate(new CGShowHelpViewInterface.ShowSmartHelpCallback() {
            @Override
            public void onReceiveCSMessage(int unReadCount, CGError error) {
                // With no callback the event is logged at error level and discarded; it is not
                // queued for a delegate set later.
                if (callBack != null) {
                    JsonObject messageJO = new JsonObject();
                    messageJO.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnReceiveSmartHelpMessage");
                    // unreadCount is sent even when an error is present, so Unity should check the
                    // error key before trusting the count.
                    messageJO.addProperty("unreadCount", unReadCount);
                    if(error != null){
                        messageJO.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    }
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unreadMessageCount success :%s", messageJO.toString()));
                    CGWrapperUtils.UnitSendMessage(callBack, messageJO.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "unreadMessageCount success ,but callback is null");
                }
            }
            @Override
            public void onShowHelpViewCallback(CGError error) {
                if(callBack != null) {
                    JsonObject messageJO = new JsonObject();
                    messageJO.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShowSmartHelpView");
                    // With no error the message holds only the function name, which marks the view
                    // as shown successfully.
                    if(error != null) {
                        messageJO.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    }
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onShowHelpViewCallback success :%s", messageJO.toString()));
                    CGWrapperUtils.UnitSendMessage(callBack, messageJO.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onShowHelpViewCallback success ,but callback is null");
                }
            }

            @Override
            public void onCloseCSView(CGError error) {
                if(callBack != null) {
                    JsonObject messageJO = new JsonObject();
                    messageJO.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCloseSmartHelpView");
                    if(error != null) {
                        messageJO.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    }
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onShowHelpViewCallback success :%s", messageJO.toString()));
                    CGWrapperUtils.UnitSendMessage(callBack, messageJO.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onShowHelpViewCallback success ,but callback is null");
                }
            }
        });
    }

    public static void showHelpView(int viewType) {
        CGShowHelpViewInterface.CGSmartHelpViewType cgViewType = null;
        // 0 selects FAQ and 1 selects Conversation; any other value, such as 2, leaves cgViewType
        // null and passes that null on to the helper.
        if(viewType == 0) {
            cgViewType = CGShowHelpViewInterface.CGSmartHelpViewType.FAQ;
        }else if(viewType == 1) {
            cgViewType = CGShowHelpViewInterface.CGSmartHelpViewType.Conversation;
        }
        CGSmarthelpHelper.getInstance().showHelpView(cgViewType);
    }

    public static void requestUnreadMessage() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "unity RequestUnreadMessageCount unityCallBack");
        // The count is not returned here; it arrives later as an OnReceiveSmartHelpMessage with an
        // unreadCount field.
        CGSmarthelpHelper.getInstance().requestUnreadMessageCount();
    }
    public static void setCustomTags(String strTAG){
        // A null or empty string is logged and ignored, so the helper's tags stay as they were.
        if(TextUtils.isEmpty(strTAG)){
            LogUtil.terminal(LogUtil.LogType.e, null, "CGHelpshiftWrapper", "setCustomTags has null strTag");

            return;
        }

        LogUtil.terminal(LogUtil.LogType.e, null, "CGHelpshiftWrapper", "setCustomTags strTag" + strTAG );
        // Gson throws on malformed JSON, and getAsJsonObject throws when the top-level value is
        // not an object, such as "[1]"; neither exception is caught here, so both reach the
        // caller.
        JsonObject dict = JsonParser.parseString(strTAG).getAsJsonObject();
        CGSmarthelpHelper.getInstance().setCustomTags(dict);
    }
    public static boolean setGradualRolloutTag(boolean status){
        // The helper's boolean result is returned to Unity unchanged.
        return CGSmarthelpHelper.getInstance().setGradualRolloutTag(status);
    }
}
