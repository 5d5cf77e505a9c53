package com.caltanix.sdk.payment.googleiab;
import android.text.TextUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.UnfetchedProduct;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.ListUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    static final String LOG_TAG;
    static BillingClient billingClient;
    CGPayment mCGPayment;
    private String mPaymentAppId;

    private String GOOGLEPLAY_POINTS_CALLBACK = "callback/google_points/";
    private List<String> mProductIdsFormGame = null;
    private ConcurrentHashMap<String, UnfetchedProduct> mUnfetchedProductMap;

    private String mRequestId;
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();
    ConcurrentHashMap<String, ProductDetails> mSkuDetails;
    AtomicInteger startHelperCount = new AtomicInteger(0);

    /**
     * Verifies an unfinished purchase with the payment server. Failed requests call this again,
     * until the purchase has been resent three times.
     */
    public synchronized void setThroughCargoForOngoingPurchases(final String productId, final String serverId, final String throughCargo) {
        final Purchase purchase = getUnfinishedDetails(productId);
        final String clickId = getClickId(productId);
        final CGPayment.PaymentClickType clickType = CGPayment.PaymentClickType.normal;
        final CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo);
        final UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        // A fresh id for every attempt, so each retry's process events carry their own request id.
        // It is later replaced by the server's provider order id when one is returned.
        mRequestId = DeviceUtils.createUuid();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").logs(String.format("setThroughCargoForOngoingPurchases-Purchase purchase:%s", purchase)).build());
        // No stored purchase for this product means there is nothing to verify. The game is told
        // the purchase failed, and no counter entry is created.
        if (purchase == null) {
            CGError cgError = CGError.PurchaseInValidProductIdError;
            cgError.setPaymentError(paymentError);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").errorCode(cgError.getErrCode()).logs(String.format("setThroughCargoForOngoingPurchases-type:%s, productId:%s, throughCargo:%s, providerId:%s, serverId:%s, clickId:%s, clickType:%s, mRequestId:%s, cgError:%s", "payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError.toJsonString())).build());
            mCGPayment.sendResultToDelegateWithFpid(ContextConstantUtils.getUserId(), CGPayment.ResultType.PURCHASEFAIL, cgError);
            return;
        }
        // The counter is keyed by the Purchase object itself, so retries only accumulate while the
        // same instance comes back from getUnfinishedDetails.
        int counter = 0;
        if (mResendCounter.containsKey(purchase)) {
            counter = mResendCounter.get(purchase);
        }

        // The increment is stored before any early return below, so a purchase rejected by its
        // state still uses up an attempt.
        mResendCounter.put(purchase, counter + 1);

        final String signature = purchase.getSignature();
        final String signedData = purchase.getOriginalJson();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "setThroughCargoForOngoingPurchases signedData:" + signedData);
        // An empty original JSON skips the state check and goes straight on to the counter check
        // and server verification.
        if (!TextUtils.isEmpty(signedData)) {
            JsonObject jsonObject = JsonParser.parseString(signedData).getAsJsonObject();
            // A purchaseState of 4 is reported as GoogleIabDebiting and the request is never sent.
            // The counter entry is left in place, so it still counts toward the limit.
            if (jsonObject.has("purchaseState") && 4 == jsonObject.get("purchaseState").getAsInt()) {
                CGError cgError = CGError.GoogleIabDebiting;
                cgError.setPaymentError(paymentError);
                sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").errorCode(cgError.getErrCode()).logs(String.format("setThroughCargoForOngoingPurchases-type:%s, productId:%s, throughCargo:%s, providerId:%s, serverId:%s, clickId:%s, clickType:%s, mRequestId:%s, cgError:%s", "payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError.toJsonString())).build());
                mCGPayment.sendResultToDelegateWithFpid(ContextConstantUtils.getUserId(), CGPayment.ResultType.PURCHASEFAIL, cgError);
                return;
            }
        }
        // After the limit the entry is removed, so a later call for the same purchase starts again
        // from zero.
        if (counter == 3) {
            CGError cgError = CGError.FailedToConnectPaymentServer;
            cgError.setPaymentError(paymentError);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").errorCode(cgError.getErrCode()).logs(String.format("setThroughCargoForOngoingPurchases-type:%s, productId:%s, throughCargo:%s, providerId:%s, serverId:%s, clickId:%s, clickType:%s, mRequestId:%s, cgError:%s", "payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError.toJsonString())).build());
            if (mResendCounter != null && mResendCounter.containsKey(purchase)) {
                mResendCounter.remove(purchase);
            }
            mCGPayment.sendResultToDelegateWithFpid(ContextConstantUtils.getUserId(), CGPayment.ResultType.PURCHASEFAIL, cgError);
        } else {
            sendProcessParams("payment_verification_start", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, null);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").logs(String.format("setThroughCargoForOngoingPurchases-type:%s, productId:%s, throughCargo:%s, providerId:%s, serverId:%s, clickId:%s, clickType:%s, mRequestId:%s, cgError:%s", "payment_verification_start", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, null)).build());

            HashMap<String, String> requsetParams = new HashMap<>();
            requsetParams.put("service_name", "google-point-iab-request");
            requsetParams.put("appid", mPaymentAppId);
            requsetParams.put("uid", ContextConstantUtils.getUserId());
            requsetParams.put("signature", signature);
            requsetParams.put("signed_data", signedData);
            requsetParams.put("product_id", productId);
            // The BI payload is built from the product id alone, with no extra fields.
            requsetParams.put("bi_data", createBaseDateToBiPayment(productId, null).toString());

            requsetParams.put("through_cargo", throughCargo);
            requsetParams.put("appservid", serverId);
            requsetParams.put("cg_request_id", mRequestId);
            // The server is asked to take over delivery of the purchase on its side.
            requsetParams.put("backend_ensure", "true");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").logs("setThroughCargoForOngoingPurchases-Buy sendRequest parameters = " + requsetParams).build());
            // The path is appended to whatever payment domain is current. retryCheckPaymentDomain
            // on network errors may change that domain before the next attempt.
            String url = getPaymentServerUrl() + GOOGLEPLAY_POINTS_CALLBACK;
            CGJsonRequest requestBegin = new CGJsonRequest(url, requsetParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A null body is a final failure. Unlike a parse error or a network error, it
                    // does not trigger a retry.
                    if (response == null) {
                        CGError cgError = CGError.UnsuccessfulPaymentResponsedata;
                        cgError.setPaymentError(paymentError);
                        cgError.setExtra("response is null");
                        sendProcessParams("payment_buy_fail", productId,
                                throughCargo, "", serverId, clickId,
                                clickType, mRequestId, cgError);
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);
                        return;
                    }
                    try {
                        // The raw response is attached to the shared error payload, so any failure
                        // reported from here on includes what the server actually sent.
                        paymentError.setOriginalResponse(response.toString());
                        JSONObject data = response.optJSONObject("data");
                        String providerOrderId = "";
                        if (data != null) {
                            // A non-empty provider order id replaces mRequestId, so the success or
                            // fail events below are reported under the server's order id.
                            providerOrderId = data.optString("provider_order_id");
                            if (!TextUtils.isEmpty(providerOrderId)) {
                                mRequestId = providerOrderId;
                            }
                        }
                        // remove pending purchase
                        cleanLocalPurchaseingObject(productId);
                        // The status must be the integer 1 for success. A missing or non-numeric
                        // status throws JSONException and is handled as a parse failure with a
                        // resend.
                        if (response.getInt("status") == 1) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").logs(String.format("setThroughCargoForOngoingPurchases-type:%s, productId:%s, throughCargo:%s, providerId:%s, serverId:%s, clickId:%s, clickType:%s, mRequestId:%s, cgError:%s", "payment_verification_success", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, null)).build());
                            sendProcessParams("payment_verification_success", productId,
                                    throughCargo, providerOrderId, "", clickId,
                                    clickType, mRequestId, null);
                            // On a "repeated" verification, success is still reported as a process
                            // event, but purchaseCompletedWithFpid is not called again, so the
                            // purchase is not completed a second time.
                            String reason = response.optString("reason", "");
                            if (!TextUtils.isEmpty(reason) && reason.equals("repeated")) {
                                return;
                            }
                            purchaseCompletedWithFpid(ContextConstantUtils.getUserId(), purchase, data, providerOrderId, throughCargo);
                        } else {
                            // A non-1 status is a final answer from the server and is not retried.
                            // Verification-fail and buy-fail events are both sent, and the game
                            // gets PURCHASEFAIL.
                            CGError cgError = CGError.UnsuccessfulPaymentResponsedata;
                            cgError.setPaymentError(paymentError);
                            cgError.setExtra(response.toString());
                            sendProcessParams("payment_verification_fail", productId,
                                    throughCargo, providerOrderId, serverId, clickId,
                                    clickType, mRequestId, cgError);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).className(LOG_TAG).methodName("setThroughCargoForOngoingPurchases").eventParams(requsetParams.toString()).errorCode(cgError.getErrCode()).logs(String.format("setThroughCargoForOngoingPurchases-response:%s--sku:%s--orderid:%s---through_cargo:%s --- uid:%s", response, purchase.getProducts().get(0), purchase.getOrderId(), providerOrderId, userInfo != null ? userInfo.getUid() : "null")).build());
                            mCGPayment.sendResultToDelegateWithFpid(ContextConstantUtils.getUserId(), CGPayment.ResultType.PURCHASEFAIL, cgError);
                            sendProcessParams("payment_buy_fail", productId,
                                    throughCargo, providerOrderId, serverId, clickId,
                                    clickType, mRequestId, cgError);
                        }
                    } catch (JSONException e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).className(LOG_TAG).methodName("setThroughCargoForOngoingPurchases").eventParams(requsetParams.toString()).logs("setThroughCargoForOngoingPurchases-Send request failed, try to re-send").build());
                        e.printStackTrace();
                        // A parse failure is retried through the same method, so it counts against
                        // the same attempt limit as a network error.
                        sendProcessParams("payment_verification_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, CGError.FailedToParsePaymentResponse);
                        setThroughCargoForOngoingPurchases(productId, serverId, throughCargo);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The local pending record is cleared before the retry. The retry then looks
                    // the purchase up again through getUnfinishedDetails.
                    cleanLocalPurchaseingObject(productId);
                    error.printStackTrace();
                    if (error.networkResponse != null) {
                        try {
                            // Volley's error body is raw bytes and is decoded as UTF-8 only for
                            // logging. A decoding problem must not stop the retry below.
                            String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).className(LOG_TAG).methodName("setThroughCargoForOngoingPurchases").eventParams(requsetParams.toString()).logs(String.format("setThroughCargoForOngoingPurchases-Send request failed, try to re-send, statusCode:%s, message:%s", error.networkResponse.statusCode, body)).build());
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).className(LOG_TAG).methodName("setThroughCargoForOngoingPurchases").eventParams(requsetParams.toString()).logs(String.format("setThroughCargoForOngoingPurchases-Send request failed, try to re-send, message:%s", error)).build());
                    }
                    // The payment domain is checked again before resending, so the retry may go to
                    // a different server URL.
                    CGPayment.getInstance().retryCheckPaymentDomain();
                    sendProcessParams("payment_verification_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, CGError.UnsuccessfulPaymentResponsedata);
                    setThroughCargoForOngoingPurchases(productId, serverId, throughCargo);
                }
            });
            NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
            networkExtendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
            requestBegin.setNetworkExtendedParameters(networkExtendedParameters);
            // The signature covers exactly the parameters put into the map above. Any parameter
            // added after this line would not be signed.
            requestBegin.setAuth(EncryptionUtils.makeSignatureV3(requsetParams));
            NetworkUtils.add(requestBegin);
        }
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void startHelper(List<String> productIdsFormGame) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("startHelperCount").logs("startHelperCount：" + startHelperCount).build());
        // A second call while a start is in progress or has succeeded is ignored without any
        // callback to the game.
        if (startHelperCount.get() > 0){
            return;
        }
        startHelperCount.incrementAndGet();
        if (mCGPayment == null) {
            mCGPayment = CGPayment.getInstance();
        }
        //以游戏侧的商品为准，只有包含这个商品才查询详情，提交订单
        ListUtils.removeEmptyStrings(productIdsFormGame);
        if (productIdsFormGame == null || productIdsFormGame.isEmpty()) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.GoogleBillingProductListIsNullFormGame);
        } else {
            mProductIdsFormGame = productIdsFormGame;
            if (!SystemUtil.isNetworkConnected()) {
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.FailToConnectInternet);
            } else {
                UserInfo userInfo = ContextConstantUtils.getCurrentUser();
                if (userInfo != null) {
                    // The details map is sized from the game's list, for example 5 ids give an
                    // initial capacity of 6. Both maps are replaced on every successful start,
                    // which drops results from an earlier start.
                    mSkuDetails = new ConcurrentHashMap<>(productIdsFormGame.size() + 1);
                    mUnfetchedProductMap = new ConcurrentHashMap<>();//商品是否查询成功
                    // An already-connected client is reused. Otherwise detail fetching has to wait
                    // for the connection to finish.
                    if (billingClient != null && billingClient.isReady()) {
                        requestSKUDetails();
                    } else {
                        connectGoogleService(true);
                    }
                    // Returning here keeps startHelperCount at 1, which blocks further starts.
                    return;
                } else {
                    CGError cgError = CGError.InitGoogleIabFailedUnLogin;
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, cgError);
                }
            }
        }
        // initialization failed: allow another start attempt
        startHelperCount.getAndSet(0);
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void tryCompleteUnFinishPayWithHands() {
        checkOngoingPurchases(BillingClient.ProductType.SUBS, false);
        checkOngoingPurchases(BillingClient.ProductType.INAPP, false);
    }

    /**
     * Each entry's value is serialized as productId and statusCode, and the map keys are not used.
     * A field that fails to serialize is skipped and its partial object is still added. A null or
     * empty map gives "[]".
     */
    public String unFetchedProductMapToJsonArray(ConcurrentHashMap<String, UnfetchedProduct> map) {
        JSONArray jsonArray = new JSONArray();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, UnfetchedProduct> entry : map.entrySet()) {
                UnfetchedProduct value = entry.getValue();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("productId", value.getProductId());
                    jsonObject.put("statusCode", value.getStatusCode());
                } catch (Exception ignore) {
                }
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        } else {
            return jsonArray.toString();
        }
    }
}
