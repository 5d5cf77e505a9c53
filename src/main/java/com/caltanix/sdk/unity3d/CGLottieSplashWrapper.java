/*
 * Shows a Lottie splash for Unity and reports its outcome. setDelegate stores the Unity callback;
 * showLottieSplash registers a finish listener, then on the main thread calls
 * LottieHelp.getInstance().showLottieSplash by reflection. Both the listener's result and any
 * reflection failure go to lottieFlashCallUnity, which sends an "OnSplashResult" message with one
 * of the status constants below.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.lottie.LottieHelp;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.util.Locale;

public class CGLottieSplashWrapper {
    private static String LOG_TAG = "CGLottieSplashWrapper";
    private static CGSDKUnityCallBack callBack;

    /**
     * Status codes sent to Unity under "status"; this class itself sends only SPLASHING_FAIL, and
     * the other codes come through the listener.
     */
    public static final int SPLASHING = 1;
    public static final int SPLASHING_SUCCESS = 2;
    public static final int SPLASHING_FAIL = 3;


    public static void setDelegate(CGSDKUnityCallBack unityCallBack){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
    }

    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(),"unity UnitSendMessage:%s ,currentThread:%s", message, Thread.currentThread().getName()));
        if (unityCallBack != null){
            unityCallBack.onCommonResult(message);
        }
    }


    /**
     * The listener is registered before the splash is posted to the main thread, so a result
     * reported as soon as the splash starts is not missed.
     */
    public  static  void showLottieSplash(){
        LottieHelp.getInstance().registerLottieSplashListener(new LottieHelp.OnLottieSplashFinishedListener() {
            @Override
            public void OnSplashResult(int status, CGError error) {
                lottieFlashCallUnity(status,error);
            }
        });
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                try {

                    Object tmpObj = ReflectionUtils.invokeStaticMethod("com.caltanix.lottie.LottieHelp","getInstance",null);
                    // If getInstance returns null, no splash is shown and no result is sent.
                    if (null != tmpObj){
                        ReflectionUtils.invokeInstanceMethod(tmpObj,"showLottieSplash", new Class[0]);
                    }
                }catch (Exception e){
                    // Any exception from the reflective calls is reported as SPLASHING_FAIL with
                    // this error and its extra text.
                    CGError error = CGError.LottieSplashUnChecked;
                    error.setExtra("invokeStaticMethod showLottieSplash fail");
                    lottieFlashCallUnity(SPLASHING_FAIL,error);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends nothing when no delegate is set; otherwise it always includes the status, and the
     * error's JSON is added as a string only when an error is given.
     */
    private static void lottieFlashCallUnity( int status, CGError error){
        if (null != callBack){
            JsonObject jsonResult = new JsonObject();
            jsonResult.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSplashResult");
            if(null != error){
                jsonResult.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            }
            jsonResult.addProperty("status",status);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSplashResult :%s",jsonResult.toString()));
            UnitSendMessage(callBack,jsonResult.toString());
        }
    }
}
