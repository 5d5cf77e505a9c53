package com.caltanix.sdk.unity3d;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;

import java.util.Locale;

/**
 * Shared pieces of the Unity wrappers: the JSON keys of the messages sent to C#, sending one
 * message, and running code on the main thread.
 */
public final class CGWrapperUtils implements Proguard {
    private static final String LOG_TAG = "CGWrapperUtils";

    /** Key naming the C# handler of a message. */
    public static final String CALLBACK_FUNCTION_NAME = "callback_function_name";
    /** Key of an error, a CGError JSON string. */
    public static final String ERROR = "error";
    /** Key of a free-form message. */
    public static final String MESSAGE = "message";
    /** Key of a product id. */
    public static final String PRODUCT_ID = "productId";
    /** Key of the game's pass-through payment data. */
    public static final String THROUGH_CARGO = "throughCargo";
    /** Key of the store's order id. */
    public static final String PROVIDER_ORDER_ID = "providerOrderId";
    /** Key of a short link. */
    public static final String SHORT_LINK = "shortLink";
    /** Key of a deep-link payload. */
    public static final String PAYLOAD = "payload";
    /** Key of the SDK user id. */
    public static final String FPID = "fpid";
    /** Key of a reward name. */
    public static final String NAME = "name";
    /** Key of a reward amount. */
    public static final String AMOUNT = "amount";
    /** Key of an ad unit (placement) id. */
    public static final String AD_UNIT_ID = "adUnitId";
    /** Key of the ad format (banner, interstitial, rewarded, ...). */
    public static final String ADVERTISING_FUNCTION = "advertisingFunction";
    /** Key of the ad network. */
    public static final String ADVERTISING_PLATFORM = "advertisingPlatform";
    /** Key of an ad revenue record, a JSON string. */
    public static final String AD_INCOMME_DATA = "adIncomeData";

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private CGWrapperUtils() {
    }

    /**
     * Logs the message and hands it to the callback; with a null callback it is dropped.
     *
     * @param unityCallBack the C# side's callback, may be null
     * @param json          the message
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String json) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", json, Thread.currentThread().getName()));
        if (unityCallBack != null) {
            unityCallBack.onCommonResult(json);
        }
    }

    /**
     * Posts the runnable to the main looper; it runs later even when called on the main thread.
     *
     * @param runnable the work, ignored when null
     */
    public static void runInMain(Runnable runnable) {
        if (runnable != null) {
            MAIN_HANDLER.post(runnable);
        }
    }
}
