/*
 * Exposes the Google Play billing flow to Unity as static methods. Calls go to the
 * CGGoogleiabHelper or CGPayment singletons, and results come back through GoogleiabDelegate and
 * several anonymous callbacks. Each of those sends a JSON string to the shared Unity callback,
 * naming the Unity handler under CGWrapperUtils.CALLBACK_FUNCTION_NAME. setDelegate registers the
 * delegate together with the subscription-error, non-pre-order and unfetched-product callbacks, so
 * it should run before any call whose result the game waits for. Product lists from Unity arrive
 * as JSON array strings and are copied into Java lists before they reach the helper.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.caltanix.sdk.payment.googleiab.GooglePlayIAPData;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * CGIap SDK的unity对应类。
 */

public class CGGoogleiabWrapper {
    private static String LOG_TAG = "CGGoogleiabWrapper";

    /**
     * Unity receiver that every callback in this class reads at send time. setDelegate replaces
     * it.
     */
    private static CGSDKUnityCallBack callBack = null;
    /**
     * One delegate instance shared by setDelegate and startHelper(String). startHelper(String)
     * also calls its onInitializeError directly to report bad input.
     */
    private static GoogleiabDelegate delegate = new GoogleiabDelegate();


    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;

        CGPayment.getInstance().setDelegate(delegate);

        // Errors from the ongoing-subscription check go through this separate callback and reach
        // Unity as OnCheckOngoingSubscriptOrdersError, not through the main delegate.
        CGPayment.getInstance().setCheckOnGoingSubScriptOrderErrorDelegate(new CGPayment.CheckOnGoingSubScriptOrderErrorDelegate() {
            @Override
            public void onCheckOnGoingSubScriptOrderError(CGError error) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnCheckOngoingSubscriptOrdersError");
                result.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                CGWrapperUtils.UnitSendMessage(callBack, result.toString());
            }
        });

        setNonPreOrderPurchasesCallback();

        // Reports a product id that could not be fetched; the plain id is sent under MESSAGE.
        CGPayment.getInstance().setUnfetchedProductResponseCallback(new CGPayment.UnfetchedProductResponseCallback() {
            @Override
            public void onUnfetchedProductResponse(String productId) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnUnfetchedProductResponse");
                result.addProperty(CGWrapperUtils.MESSAGE, productId);

                CGWrapperUtils.UnitSendMessage(callBack, result.toString());
            }
        });
    }


    /**
     * Also called from setDelegate. It registers a callback that forwards lists of non-pre-order
     * purchases to Unity.
     */
    public static void setNonPreOrderPurchasesCallback(){
        CGPayment.getInstance().setNonPreOrderPurchasesCallback(new CGPayment.NonPreOrderPurchasesCallback() {
            @Override
            public void onNonPreOrderPurchasesCallback(List<String> list) {
                // A null or empty list sends nothing. Otherwise a list such as a, b is sent under
                // MESSAGE as the JSON text ["a","b"].
                if (list != null && !list.isEmpty()) {
                    JsonObject result = new JsonObject();
                    result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnNonPreOrderPurchasesCallback");
                    result.addProperty(CGWrapperUtils.MESSAGE, new org.json.JSONArray(list).toString());

                    CGWrapperUtils.UnitSendMessage(callBack, result.toString());
                }
            }
        });
    }


    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper() {
        // Starts the helper with a null product list, unlike the String overload, which only
        // starts it when given a non-empty list.
        CGGoogleiabHelper.getInstance().startHelper(null);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setNonConsumptionProductids(String strings) {
        // A malformed string is only printed, and an empty array skips setNonConsumpProductIds, so
        // the helper is not updated in either case.
        try {
            org.json.JSONArray array = new org.json.JSONArray(strings);
            if (array.length() > 0) {
                List<String> list = new ArrayList<>(array.length());
                // size is read once, and the loop copies each element in order; for example,
                // ["p1","p2"] becomes a two-item list.
                for (int i = 0, size = array.length(); i < size; i++) {
                    list.add(array.getString(i));
                }

                CGGoogleiabHelper.getInstance().setNonConsumpProductIds(list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper(String strings) {
        // Registers the delegate here as well, so initialization results are routed to it even if
        // setDelegate was never called. The Unity receiver itself is still set only by
        // setDelegate.
        CGPayment.getInstance().setDelegate(delegate);
        try {
            org.json.JSONArray array = new org.json.JSONArray(strings);
            if (array.length() > 0) {
                List<String> list = new ArrayList<>(array.length());
                for (int i = 0, size = array.length(); i < size; i++) {
                    list.add(array.getString(i));
                }

                CGGoogleiabHelper.getInstance().startHelper(list);
            } else {
                // An empty array never starts the helper. It is reported as InitGoogleIabFailed
                // through the delegate, the same way a parse failure is in the catch below.
                if (delegate != null) {
                    delegate.onInitializeError(CGError.InitGoogleIabFailed);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onInitializeError(CGError.InitGoogleIabFailed);

        }
    }

    public static void buy(String productId, String throughCargo) {
        CGGoogleiabHelper.getInstance().buy(productId, throughCargo);
    }

    public static void buy(String productId, String throughCargo, String protocolPriceText) {
        CGGoogleiabHelper.getInstance().buy(productId, null, throughCargo);
    }

    public static void paymentServerApi(String paramsData) {
        // paramsData is converted into GooglePlayIAPData by strToObj before the helper receives
        // it.
        GooglePlayIAPData data  = GooglePlayIAPData.strToObj(paramsData);
        CGGoogleiabHelper.getInstance().paymentServerApi(data);
    }

    public static void checkOngoingSubscripthonOrders() {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGGoogleiabWrapper", "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        // Results come back through onCheckOnGoingSubScriptOrder on the delegate, or through the
        // separate error callback registered in setDelegate.
        CGGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
    }

    public static void tryCompleteUnFinishPayWithHands() {
        CGGoogleiabHelper.getInstance().tryCompleteUnFinishPayWithHands();
    }

    public static void getThroughCargoWithProviderOrderId(String providerOrderId) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGGoogleiabWrapper", "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        CGGoogleiabHelper.getInstance().getThroughCargoWithProviderOrderId(providerOrderId);
    }


    public static boolean canMakePurchases(){
        // The only call in this class that returns its answer directly instead of through a Unity
        // message.
        return CGGoogleiabHelper.getInstance().canMakePurchases();
    }


    public static void setThroughCargoForOngoingPurchases(String throughCargo, String productId, String providerOrderId) {
        // The helper takes productId, providerOrderId, throughCargo, which is a different order
        // from this method's own parameters.
        CGGoogleiabHelper.getInstance().setThroughCargoForOngoingPurchases(productId, providerOrderId, throughCargo);
    }


    public static void fetchStoreCountryCode() {
        // The country code is sent under the literal key country_code rather than a CGWrapperUtils
        // constant.
        CGGoogleiabHelper.getInstance().fetchStoreCountryCode(new CGPayment.FetchStoreCountryCodeCallback() {
            @Override
            public void onFetchStoreCountryCodeComplete(String countryCode) {
                JsonObject result = new JsonObject();
                result.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnFetchStoreCountryCodeComplete");
                result.addProperty("country_code", countryCode);
                CGWrapperUtils.UnitSendMessage(callBack, result.toString());
            }
        });
    }
    /**
     * Maps each CGPayment.Delegate event to one Unity handler name. Errors are serialized with
     * toJsonString and placed under ERROR as a string.
     */
    private static class GoogleiabDelegate implements CGPayment.Delegate {
        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentPurchaseSuccess");
            jsonStr.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            // productId and throughCargo travel together so the game can match the success to the
            // purchase it started.
            jsonStr.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);

            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());

        }

        @Override
        public void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId) {
            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentPurchaseSuccessWithOrderId");
            jsonStr.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jsonStr.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);

            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());
        }

        @Override
        public void onPurchaseError(CGError error) {
            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentPurchaseError");
            jsonStr.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());
        }

        @Override
        public void onInitializeSuccess(String errorStr) {
            // A null message is replaced with an empty string, so MESSAGE holds a string rather
            // than JSON null.
            if (errorStr == null) {
                errorStr = "";
            }

            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentInitializeSuccess");
            jsonStr.addProperty(CGWrapperUtils.MESSAGE, errorStr);

            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());

        }

        @Override
        public void onInitializeError(CGError error) {
            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnPaymentInitializeError");
            jsonStr.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());

        }

        @Override
        public void onOrderInfoSuccess(String throughCargo, String productId) {

            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoSuccess");
            jsonStr.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
            jsonStr.addProperty(CGWrapperUtils.PRODUCT_ID, productId);


            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());

        }

        @Override
        public void onOrderInfoError(CGError error) {

            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoError");
            jsonStr.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());

        }

        @Override
        public void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo) {

            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCreateOrderIdComplete");
            jsonStr.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jsonStr.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            jsonStr.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);


            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());
        }

        @Override
        public void onCheckOnGoingSubScriptOrder(String result) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGGoogleiabWrapper", "checkOngoingSubscripthonOrders：" + result.toString());

            JsonObject jsonStr = new JsonObject();
            jsonStr.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            jsonStr.addProperty(CGWrapperUtils.MESSAGE, result);

            CGWrapperUtils.UnitSendMessage(callBack, jsonStr.toString());
        }
    }
}
