/*
 * Connects a Unity game to the CGAdvertising singleton in both directions. Static entry points
 * take integer codes for ad platform and ad role, turn them into enum values through getAdType and
 * getAdFunction, and forward the call. In the other direction, two delegate objects turn SDK
 * events into JSON strings and pass them through UnitSendMessage to the one stored Unity callback.
 * setDelegate must run first: it stores that callback and registers both delegates with the
 * singleton. Any event that arrives while the callback is null is only logged. Each outgoing
 * message carries CALLBACK_FUNCTION_NAME, which names the Unity handler for the event, plus fields
 * specific to that event.
 */
package com.caltanix.sdk.unity3d.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdIncomeData;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingDuty;
import com.caltanix.sdk.advertising.CGAdvertising.CGAdvertisingType;
import com.caltanix.sdk.advertising.CGPreLoadAdDelegate;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

public class CGAdvertisingUnityWrapper {
    private static String LOG_TAG = "CGAdvertisingUnityWrapper";
    /**
     * Shared by both delegate objects and UnitSendMessage, which check it on every event. It stays
     * null until setDelegate runs. Calling setDelegate again replaces it, so later events go only
     * to the newest callback.
     */
    private static CGAdvertisingUnityCallBack callBack;

    /**
     * Handles main ad lifecycle events from CGAdvertising. Each method checks callBack, builds a
     * fresh JsonObject with a function name and the event's fields, logs it at debug level and
     * sends the serialized string. When callBack is null, nothing is sent and an error line is
     * logged. Unity tells events apart only by the function-name string, so renaming one of these
     * strings breaks the matching handler on the Unity side.
     */
    private static CGAdDelegate delegate = new CGAdDelegate() {
        @Override
        public void onAdInited(CGAdvertisingType adType) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdvertisingInited");
                // Sends the enum constant's name rather than its integer code. For example, an
                // init from the MaxAd platform arrives as "MaxAd", not the 4 that getAdType maps
                // from.
                jsonObject.addProperty(CGWrapperUtils.ADVERTISING_PLATFORM, adType.name());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdvertisingInited success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdvertisingInited success ,but callback is null");
            }
        }
        @Override
        public void onAdInitedFail(CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdvertisingFail");
                // The error is serialized with toJsonString and stored as a string property. Unity
                // therefore receives a JSON document nested as a quoted string inside the message,
                // and must parse it a second time.
                jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdvertisingInited fail :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdvertisingInited fail ,but callback is null");
            }
        }
        @Override
        public void onAdLoaded(CGAdvertisingDuty adFunType, String placementId) {

            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdLoaded");
                // Carries the ad role as its enum name, such as "InterstitialAd", alongside the
                // placement ID the load was issued for.
                jsonObject.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, adFunType.name());
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdLoaded success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdLoaded success ,but callback is null");
            }
        }
        @Override
        public void onAdFailedToLoad(CGAdvertisingDuty adFunType, String placementId, CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdFailedToLoad");
                jsonObject.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, adFunType.name());
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToLoad  :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToLoad  ,but callback is null");
            }
        }
        @Override
        public void onAdOpened(CGAdvertisingDuty adFunType, String placementId) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                // The SDK's opened event reaches Unity under the name "onAdShown", not
                // "onAdOpened". The log text below still says onAdOpened.
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdShown");
                jsonObject.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, adFunType.name());
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdOpened success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdOpened success ,but callback is null");
            }
        }
        @Override
        public void onAdFailedToShow(CGAdvertisingDuty adFunType, String placementId, CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdFailedToShow");
                jsonObject.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, adFunType.name());
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToShow success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToShow success ,but callback is null");
            }
        }
        @Override
        public void onAdClosed(CGAdvertisingDuty adFunType, String placementId) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdClosed");
                jsonObject.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, adFunType.name());
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdClosed success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdClosed success ,but callback is null");
            }
        }
        @Override
        public void onAdClicked(CGAdvertisingDuty adFunType, String placementId) {

            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdClicked");
                jsonObject.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION, adFunType.name());
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdClicked success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdClicked success ,but callback is null");
            }
        }
        @Override
        public void onRewarded(String name, double amount, String placementId) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onRewarded");
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                // Gson adds amount as a JSON number and name as a string. A reward of 10.0 coins
                // therefore appears as a numeric 10.0 next to the reward name.
                jsonObject.addProperty(CGWrapperUtils.AMOUNT, amount);
                jsonObject.addProperty(CGWrapperUtils.NAME, name);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onRewarded success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onRewarded success ,but callback is null");
            }
        }

        @Override
        public AdIncomeData onAdIncomeNotice(AdIncomeData adIncomeData) {
            // A null income object is treated the same as a missing callback. Both cases log the
            // same message and send nothing.
            if (callBack == null || adIncomeData == null) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnAdIncomeNotice  ,but callback is null");
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAdIncomeNotice");
                // The income data's JSON object is converted to a string before it is added, so it
                // also arrives in Unity as a nested JSON string.
                jsonObject.addProperty(CGWrapperUtils.AD_INCOMME_DATA, adIncomeData.getJSONOBject().toString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnAdIncomeNotice  :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
            // Returns null on both branches, so whatever uses the return value never gets income
            // data back from this delegate.
            return null;
        }
    };

    /**
     * Handles the three preload events with the same check, build, log and send steps as the main
     * delegate. These messages carry only the placement ID, plus the error string on failure. They
     * hold no platform or ad role field, so Unity must match them by placement ID.
     */
    private static final CGPreLoadAdDelegate cgPreLoadAdDelegate = new CGPreLoadAdDelegate() {
        @Override
        public void onAdPreloaded(String placementId) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdPreloaded");
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdPreloaded success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdPreloaded success ,but callback is null");
            }
        }
        @Override
        public void onAdPreloadedExhaustedForPreloadID(String placementId) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdPreloadedExhaustedForPreloadID");
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdPreloadedExhaustedForPreloadID success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdPreloadedExhaustedForPreloadID success ,but callback is null");
            }
        }
        @Override
        public void onAdFailedToPreload(String placementId, CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onAdFailedToPreload");
                jsonObject.addProperty(CGWrapperUtils.AD_UNIT_ID, placementId);
                jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onAdFailedToPreload success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onAdFailedToPreload success ,but callback is null");
            }
        }
    };

    /**
     * Stores the callback before registering the delegates, so an event delivered during or right
     * after registration already finds it. A null argument still registers both delegates. Events
     * are then logged and dropped until a non-null callback is set.
     */
    public static void setDelegate(CGAdvertisingUnityCallBack unityCallBack) {
        // Logs only whether the callback is null, not the object itself.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        CGAdvertising.getInstance().setDelegate(delegate);
        CGAdvertising.getInstance().setPreLoadAdDelegate(cgPreLoadAdDelegate);
    }

    /**
     * Forwards to the singleton's initSubMoudle. Whether init events arrive depends on setDelegate
     * having registered the delegate beforehand.
     */
    public static void install() {
        CGAdvertising.getInstance().initSubMoudle();
    }

    /**
     * The integer platform code goes through getAdType. A code outside 0 to 4 forwards a null type
     * to CGAdvertising.
     */
    public static void loadRewardAd(int adType, String placementId) {
        CGAdvertising.getInstance().loadRewardAd(getAdType(adType), placementId);
    }

    public static void showRewardAd(int adType, String placementId) {
        CGAdvertising.getInstance().showRewardAd(getAdType(adType), placementId);
    }

    public static boolean isRewardAdLoaded(int adType, String placementId) {
        return CGAdvertising.getInstance().isRewardAdLoaded(getAdType(adType), placementId);
    }

    /**
     * The wrapper takes the platform code first, but CGAdvertising.loadAd takes the ad role first
     * and the platform second. showAd and isAdLoaded follow the same reordering, while the preload
     * methods keep platform first.
     */
    public static void loadAd(int adType, int adFunType, String placementId) {
        CGAdvertising.getInstance().loadAd(getAdFunction(adFunType), getAdType(adType), placementId);
    }

    public static void showAd(int adType, int adFunType, String placementId) {
        CGAdvertising.getInstance().showAd(getAdFunction(adFunType), getAdType(adType), placementId);
    }

    public static boolean isAdLoaded(int adType, int adFunType, String placementId) {
        return CGAdvertising.getInstance().isAdLoaded(getAdFunction(adFunType), getAdType(adType), placementId);
    }

    /**
     * Maps the code with getAdType and returns whatever the singleton reports for that platform
     * enum.
     */
    public static boolean isModuleInstalled(int adType) {
        return CGAdvertising.getInstance().isModuleInstalled(getAdType(adType));
    }

    /**
     * Passes straight through to the singleton with no argument mapping.
     */
    public static void ShowMaxDebuggerTool() {
        CGAdvertising.getInstance().ShowMaxDebuggerTool();
    }

    /**
     * Every outgoing event goes through here. The log line records the calling thread's name, and
     * the callback runs on that same thread because nothing here switches threads. It is public,
     * so other code can push arbitrary strings to Unity. With a null callBack, only the log line
     * happens.
     */
    public static void UnitSendMessage(String jsonObject_str) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s",jsonObject_str, Thread.currentThread().getName()));
        if(callBack != null) {
            callBack.onAdvertisingCommon(jsonObject_str);
        }
    }

    /**
     * Converts Unity's integer platform code to an enum: 0 HuaweiAd, 1 MopubAd, 2 AdmobAd, 3
     * ToponAd, 4 MaxAd. Any other value, including negatives, returns null. For example, a call
     * with adType 3 resolves to ToponAd.
     */
    private static CGAdvertisingType getAdType(int adtype) {
        CGAdvertisingType ret = null;
        switch (adtype) {
            case 0:
                ret = CGAdvertisingType.HuaweiAd;
                break;
            case 1:
                ret = CGAdvertisingType.MopubAd;
                break;
            case 2:
                ret = CGAdvertisingType.AdmobAd;
                break;
            case 3:
                ret = CGAdvertisingType.ToponAd;
                break;
            case 4:
                ret = CGAdvertisingType.MaxAd;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Converts Unity's integer role code: 0 RewardAd, 1 InterstitialAd, 2 OpenAd. Any other value
     * returns null. The Unity side must use the same numbering, since the codes are fixed only by
     * this switch.
     */
    private static CGAdvertisingDuty getAdFunction(int adFunType) {
        CGAdvertisingDuty ret = null;
        switch (adFunType) {
            case 0:
                ret = CGAdvertisingDuty.RewardAd;
                break;
            case 1:
                ret = CGAdvertisingDuty.InterstitialAd;
                break;
            case 2:
                ret = CGAdvertisingDuty.OpenAd;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Runs only when an active context exists; otherwise it returns without doing anything. The
     * AdMob helper is reached by class name through reflection, so this class compiles without
     * that module. Any exception is caught and printed, including a missing class or method, and
     * is never thrown to the Unity caller.
     */
    public static void admobTestSuit(){
        if(ContextConstantUtils.getActiveContext() != null){
            // Obtains the helper's instance through its static getInstance. That instance is then
            // the receiver for the reflective call below.
            Object admobInstance = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.admob.CGAdmobHelper", "getInstance", null);
            try {
                Class<?> admobClz = Class.forName("com.caltanix.sdk.advertising.admob.CGAdmobHelper");
                // Looks up openAdmobTestSuite with no parameters, so the method must be public and
                // take no arguments for getMethod to find it.
                Method admobMethod = admobClz.getMethod("openAdmobTestSuite",new Class[]{});
                admobMethod.invoke(admobInstance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Platform and role codes are mapped as in the other methods. preloadCount is passed on
     * unchanged, with no range check here.
     */
    public static void preloadAd(int adType, int adFunType, String placementId,int preloadCount) {
        CGAdvertising.getInstance().preloadAd(getAdType(adType),getAdFunction(adFunType),placementId,preloadCount);
    }
    /**
     * Uses the platform-first argument order of the preload methods and returns the singleton's
     * answer for the mapped enums.
     */
    public static boolean hasPreAdLoaded(int adType, int adFunType, String placementId) {
        return CGAdvertising.getInstance().hasPreAdLoaded(getAdType(adType), getAdFunction(adFunType), placementId);
    }
    /**
     * Shows a preloaded ad for the mapped platform, role and placement. Its result is reported
     * only through the preload and main delegate events, not through a return value.
     */
    public static void showPreAd(int adType, int adFunType, String placementId) {
        CGAdvertising.getInstance().showPreAd(getAdType(adType), getAdFunction(adFunType), placementId);
    }
    public static void useOpenAd(boolean usePreAd, String placementId) {
        //do nothing
    }

}
