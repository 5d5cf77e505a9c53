/*
 * Adds a calendar event described by a JSON string and reports the outcome to Unity as a JSON
 * message. The string is parsed into an event bean, passed with the currently active context to
 * the system calendar utility, and success or failure is mapped to two distinct handler names,
 * with error text attached on failure only when an error object is supplied. The Unity callback
 * lives in a public static field set by setDelegate and is read when the result arrives, so
 * setDelegate must come first or the result is only logged.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.calendar.CGCalendarCallback;
import com.caltanix.sdk.utils.calendar.CGSSilentCalendarEventBean;
import com.caltanix.sdk.utils.calendar.CGSystemCalendarUtils;
import com.google.gson.JsonObject;

import java.util.Locale;

public class SystemCalendarUtilWrapper implements Proguard {
    private static final String LOG_TAG = "SystemCalendarUtilWrapper";
    /**
     * Key names written into every message this class sends; the Unity side looks up the handler
     * name and error under these keys.
     */
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static String MESSAGE = "message";
    public static String ERROR = "error";


    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(),"unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        SystemCalendarUtilWrapper.internlUnityCallback = unityCallBack;
    }

    /**
     * Unlike the web shop wrapper, the target callback is a parameter; the listeners pass the
     * static field as it stands when they fire, and a null target means the message is only
     * logged.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack,String data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s",data,Thread.currentThread().getName()));
        if (unityCallBack != null) {
            unityCallBack.onCommonResult(data);
        }
    }

    /**
     * 添加静默日历
     *
     * @param bean json
     */
    public static void addEventSilent(String bean) {
        // Parsing happens before the calendar call, so the argument must be JSON that this bean's
        // fromJson accepts.
        CGSSilentCalendarEventBean calendarEventBean = CGSSilentCalendarEventBean.fromJson(bean);
        // The active context is fetched at call time rather than kept, so the event is added
        // against whichever context is current when Unity calls in.
        CGSystemCalendarUtils.getInstance().addEventSilent(ContextConstantUtils.getActiveContext(), calendarEventBean, new CGCalendarCallback() {
            @Override
            public void onSuccess() {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnAddEventSilentSucceeded");
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }

            @Override
            public void onError(CGSDKError cgsdkError) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnAddEventSilentFailed");
                if (cgsdkError != null) {
                    // The error is embedded as its JSON text, so the Unity side parses the error
                    // value a second time.
                    jsonObject.addProperty(ERROR, cgsdkError.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }
        });
    }


    //<editor-fold desc="internal">
    public static CGSDKUnityCallBack internlUnityCallback;
    //</editor-fold>
}
