/*
 * Connects the push-notification module to Unity. setDelegate stores the Unity callback and
 * registers a CGCaffeine listener that turns each of its four events into a JSON message naming
 * the Unity handler. The remaining methods check or open the notification settings of the current
 * activity. Notification permission is reported with the same codes everywhere: 3 when enabled and
 * 2 otherwise.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class CGCaffeineWrapper {
  private static final String LOG_TAG = "CGCaffeineWrapper";

  /**
   * Read each time a listener event fires, so replacing it through setDelegate changes where later
   * events go; while it is null, messages are only logged.
   */
  public static CGSDKUnityCallBack internlUnityCallback;

  public static void setDelegate(CGSDKUnityCallBack unityCallBack){
    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
    internlUnityCallback = unityCallBack;

    CGCaffeine.registerPushNotificationListener(new CGCaffeine.OnReceivePushNotificationListener() {
      @Override
      public void onReceivePushNotification(String channel, boolean appIsActive, String callbackPushData) {
        JsonObject jsonResult = new JsonObject();
        jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkReceiveNotificationMessage");
        jsonResult.addProperty("channel", channel);
        // App state is coded as 1 when the app is active and 2 otherwise.
        jsonResult.addProperty("appState", appIsActive ? 1:2);
        jsonResult.addProperty(CGWrapperUtils.MESSAGE, callbackPushData);
        UnitSendMessage(internlUnityCallback, jsonResult.toString());
      }

      @Override
      public void onPushRegisterReady(boolean isRegisterSucc, String regId){
        JsonObject jsonResult = new JsonObject();
        jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkPushRegisterReadyMessage");
        jsonResult.addProperty("isRegister",isRegisterSucc);
        jsonResult.addProperty("pushToken", regId);
        UnitSendMessage(internlUnityCallback, jsonResult.toString());
      }

      @Override
      public void onPushNotificationClickBack(String pushDataInfo) {
        JsonObject jsonResult = new JsonObject();
        jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPushNotificationClickBack");
        jsonResult.addProperty("pushMessage",pushDataInfo);
        UnitSendMessage(internlUnityCallback, jsonResult.toString());
      }

      @Override
      public void onNotificationAuthorizationStatus(boolean authorizationGranted) {
        JsonObject jsonResult = new JsonObject();
        jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnNotificationAuthorizationStatus");
        jsonResult.addProperty("status", authorizationGranted ? 3:2);
        UnitSendMessage(internlUnityCallback, jsonResult.toString());
      }
    });
  }

  /**
   * Logs the message and the calling thread, then delivers it only when the callback is not null.
   */
  public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String jsonString){
    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", jsonString, Thread.currentThread().getName()));
    if (unityCallBack != null)
      unityCallBack.onCommonResult(jsonString);
  }

  /**
   * Sends the current permission state to Unity right away under the
   * "OnGetNotificationAuthorizationStatus" handler, with 3 meaning enabled and 2 meaning not
   * enabled.
   */
  public static void getAppNotificationAuthorizationStatus(){
    JsonObject jsonResult = new JsonObject();
    int  status = DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity()) ? 3:2;
    jsonResult.addProperty("callback_function_name", "OnGetNotificationAuthorizationStatus");
    jsonResult.addProperty("status", status);
    UnitSendMessage(internlUnityCallback,jsonResult.toString());
  }

  /**
   * Returns the same check synchronously as a boolean instead of sending a message.
   */
  public static boolean isNotificationStatus(){

    return DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity());
  }

  public static void showNotificationSettings(){
    DeviceUtils.gotoNotificationSetting(ContextConstantUtils.getCurrentActivity());
  }

}
