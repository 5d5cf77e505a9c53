package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.google.android.gms.common.GoogleApiAvailability;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    static final String LOG_TAG;

    ConcurrentHashMap<String, ProductDetails> mSkuDetails;
    private ConcurrentHashMap<String, Purchase> mUnfinishedProds;

    /**
     * 未获取成功的商品
     */
    private ConcurrentHashMap<String, UnfetchedProduct> mUnfetchedProductMap;
    /**
     * 是否主动打开 Google Play 服务以解决连接问题
     */
    private boolean mIsTryingStartGoogleService = false;
    private String mRequestId;
    private boolean mIsFacebookPurchase = false;
    private boolean mIsInValideCount = true;
    static BillingClient billingClient;

    private List<String> mProductIdsFormGame = null;
    private List<String> mNonConsumpProductIdsFormGame = null;
    CGPayment mCGPayment;

    private String mPaymentAppId;

    ArrayList<String> mCurrencyWhiteList = null;

    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();

    private boolean isDeducted;
    private AtomicInteger deductCount = new AtomicInteger(0);
    AtomicInteger startHelperCount = new AtomicInteger(0);
    private static boolean isAutoCompleteUnfinishOrder;

    final void popGoogleServiceUnableError(Activity activity, GoogleApiAvailability apiAvailability, int resultCode) {
        // start google play service activity
        CGError err = CGError.DeviceUnSupportGoogleService;
        // The Play Services resolution dialog is shown only when it was asked for and the error
        // can be resolved by the user; the reported error then changes to say that purchases are
        // unavailable.
        if (mIsTryingStartGoogleService && apiAvailability.isUserResolvableError(resultCode)) {
            apiAvailability.getErrorDialog(activity, resultCode, 2404).show();
            err = CGError.GoogleServiceUnavailableToPurchase;
        }
        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, err);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .errorCode(err.getErrCode())
                .thirdSdkErrorCode(String.valueOf(resultCode))
                .logs("google service is not availability:" + err.toJsonString())
                .build());
    }

    private void purchaseCompleted(final Purchase purchase, JSONObject jsonObject, String providerId, String IAAResultStr) {
        String fpid = obtainPurchasedFpid(purchase);
        purchaseCompletedWithFpid(fpid, purchase, jsonObject, providerId, IAAResultStr);
    }

    private void purchaseCompletedWithFpid(final String fpid, final Purchase purchase, JSONObject jsonObject, String providerId, String IAAResultStr) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .methodName("purchaseCompleted")
                .logs("start purchaseCompleted，IsBackendEnsure is true")
                .build());

        // The first product of the purchase is used as the SKU throughout; the other products in a
        // multi-product purchase are ignored here.
        String skuId = purchase.getProducts().get(0);
        String clickId = getClickId(skuId);
        CGPayment.PaymentClickType clickType = getClickType(clickId);

        // Offline games receive the IAA result string, and online games receive the provider id in
        // its place.
        if (ContextConstantUtils.IS_OFFLINE_GAMES) {
            mCGPayment.sendResultToDelegateWithFpid(fpid, CGPayment.ResultType.PURCHASESUCCESS, skuId, IAAResultStr);
        } else {
            mCGPayment.sendResultToDelegateWithFpid(fpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, skuId, providerId);
        }
        sendProcessParams("payment_buy_success", skuId, IAAResultStr, providerId, "", clickId, clickType, mRequestId, null);

        try {
            jsonObject.put("type", "googleiap");
            // Title and type are added only when the product's details were fetched earlier;
            // otherwise the BI payload goes without them.
            ProductDetails pd = mSkuDetails.get(purchase.getProducts().get(0));
            if (pd != null) {
                jsonObject.put("title", pd.getTitle());
                jsonObject.put("product_type", pd.getProductType());
            }
            if (null != mCGPayment) {
                mCGPayment.sendBiPayment(purchase.getProducts().get(0),
                        purchase.getOrderId(), providerId, jsonObject, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Facebook purchase log is sent only for products whose details are known, and only
        // when the payload allows it.
        if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getProducts().get(0))) {
            if (isSendFbPurchaseLog(jsonObject)) {
                sendPurchaseLogToFacebook(skuId);
            }
        }
        // Cleanup runs after the delegate and the BI report have been sent, so the click id is
        // still available while they are built.
        deleteClickId(skuId);
        if (mUnfinishedProds != null && !mUnfinishedProds.isEmpty()) {
            mUnfinishedProds.remove(skuId);
        }
        // The resend counter is keyed by the Purchase object, so the entry is removed only if that
        // same instance was the one stored.
        if (mResendCounter != null) {
            mResendCounter.remove(purchase);
        }
    }

    private String replaceCurrencySymbol(String priceStr, String symbol, String isoCode) {
        String newStr = priceStr;
        // Only a price beginning with "$" is rewritten; any other price string is returned
        // unchanged, and a null isoCode also leaves it unchanged.
        if (priceStr.startsWith("$") && isoCode != null) {
            // When the currency code equals the symbol passed in, the code is prefixed rather than
            // substituted, so "$1.99" with symbol and code both "USD" becomes "USD$1.99".
            if (isoCode.equals(symbol)) {
                newStr = isoCode + priceStr;
            } else if (!priceStr.startsWith(isoCode)) {
                newStr = priceStr.replace("$", isoCode);
            }
        }
        return newStr;
    }

    private void requestDetailFromType(List<String> productIds, String type) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(type)
                    .build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // The listener chains the queries: an INAPP response always triggers the SUBS query,
        // whether or not INAPP succeeded, and only the SUBS response reports init success or
        // failure to the delegate.
        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (mSkuDetails == null) {
                        // Sized from the game's product list plus one; the map is created only on
                        // the first successful response and is reused for later ones.
                        mSkuDetails = new ConcurrentHashMap<>(mProductIdsFormGame.size() + 1);
                    }
                    if (mUnfetchedProductMap == null) {
                        mUnfetchedProductMap = new ConcurrentHashMap<>();
                    }
                    List<ProductDetails> productDetailsList = result.getProductDetailsList();
                    List<UnfetchedProduct> unfetchedProductList = result.getUnfetchedProductList();

                    // Null lists from the billing result are treated as empty so the loops and the
                    // size checks below never throw.
                    if (productDetailsList == null) {
                        productDetailsList = Collections.emptyList();
                    }
                    if (unfetchedProductList == null) {
                        unfetchedProductList = Collections.emptyList();
                    }

                    String logInfo = String.format("Retrieved products information:%s,productDetailsList=%s,unfetchedProductList=%s", type, productDetailsList, unfetchedProductList);

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .className(LOG_TAG)
                            .methodName("requestDetailFromType_start")
                            .eTag("payment-system-to-sdk-callback-buy")
                            .eventParams(mProductIdsFormGame + "")
                            .currentState("success")
                            .logs(logInfo)
                            .build());

                    // Only the first returned product's currency is checked against the whitelist;
                    // one mismatch marks the whole batch and the flag is never set back to true
                    // here.
                    if (mCurrencyWhiteList != null && !mCurrencyWhiteList.isEmpty() && !productDetailsList.isEmpty()) {
                        ProductDetails pd = productDetailsList.get(0);
                        String isoCode = null;
                        if (type.equals(BillingClient.ProductType.INAPP) && pd.getOneTimePurchaseOfferDetails() != null) {
                            isoCode = pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        }
                        if (type.equals(BillingClient.ProductType.SUBS) && pd.getSubscriptionOfferDetails() != null && !pd.getSubscriptionOfferDetails().isEmpty()) {
                            ProductDetails.SubscriptionOfferDetails offerDetails = pd.getSubscriptionOfferDetails().get(0);
                            // For subscriptions the currency comes from the first pricing phase of
                            // the first offer.
                            ProductDetails.PricingPhase pp = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                            isoCode = pp.getPriceCurrencyCode();
                        }
                        // If neither branch found a code, isoCode stays null and is looked up as
                        // null in the whitelist.
                        if (!mCurrencyWhiteList.contains(isoCode)) {
                            mIsInValideCount = false;
                        }
                    }

                    for (ProductDetails item : productDetailsList) {
                        mSkuDetails.put(item.getProductId(), item);
                    }
                    for (UnfetchedProduct item : unfetchedProductList) {
                        mUnfetchedProductMap.put(item.getProductId(), item);
                    }

                    UserInfo currentUser = ContextConstantUtils.getCurrentUser();
                    // Unfinished purchases are checked only after details for this type are
                    // stored, so they can be matched against mSkuDetails, and only when a user is
                    // logged in.
                    if (isAutoCompleteUnfinishOrder && currentUser != null) {
                        checkOngoingPurchases(type, false);
                    }
                } else {
                    // Resetting the counter lets a later start attempt run again after a failed
                    // query.
                    startHelperCount.getAndSet(0);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .thirdSdkErrorCode(String.valueOf(responseCode))
                            .errorCode(CGError.InitGoogleIabFailed.getErrCode())
                            .className(LOG_TAG)
                            .logs(String.format("queryProductDetailsAsync error，type:%s,responseCode:%s,Message:%s", type, responseCode, billingResult.getDebugMessage()))
                            .build());


                    logDetailHint(responseCode);

                }

                if (BillingClient.ProductType.INAPP.equals(type)) {
                    requestDetailFromType(mProductIdsFormGame, BillingClient.ProductType.SUBS);
                } else if (BillingClient.ProductType.SUBS.equals(type)) {
                    // Success depends on the accumulated map, not on this SUBS response, so
                    // products fetched by the INAPP query alone still give PAYINITSUCCESS.
                    if (mSkuDetails != null && !mSkuDetails.isEmpty()) {
                        String productList = mapToProductDetailsString(mSkuDetails, mUnfetchedProductMap);
                        startHelperCount.getAndSet(0);
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, productList);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("requestDetailFromType_PAYINITSUCCESS")
                                .className(LOG_TAG)
                                .eTag("payment-system-to-sdk-callback-buy")
                                .logs("PAYINITSUCCESS " + productList)
                                .build());
                    } else {
                        startHelperCount.getAndSet(0);
                        // 函数内禁止调用不带 errCode 的 sendResultToDelegate

                        String billingResultDeMsg = billingResult.getDebugMessage();
                        CGError err = CGError.InitGoogleIabFailed;
                        // The error constant is shared, and setExtra changes it for every later
                        // user of InitGoogleIabFailed.
                        err.setExtra(String.format("request sdkDetails error,responseCode:%s,debugmessage:%s - %s", responseCode, TextUtils.isEmpty(billingResultDeMsg) ? "null" : billingResultDeMsg, type));

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("requestDetailFromType")
                                .eTag("payment-system-to-sdk-callback-buy")
                                .errorCode(err.getErrCode())
                                .logs(err.toJsonString())
                                .build());

                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, err);

                    }
                    // Unfetched products are reported separately after the success or failure
                    // callback, only on the SUBS leg, so each init round reports them once.
                    if (mUnfetchedProductMap != null && !mUnfetchedProductMap.isEmpty()) {
                        String UnfetchedProductListStr = unFetchedProductMapToJsonArray(mUnfetchedProductMap);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("unFetchedProductMap")
                                .logs("UnfetchedProductListStr:" + UnfetchedProductListStr)
                                .build());
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.UNFETCHEDPRODUCTRESPONSE, UnfetchedProductListStr);
                    }
                }
            }
        };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    final void requestSKUDetails() {
        CGError err = CGError.GoogleBillingProductListIsNullFormGame;
        // An empty or missing product list fails init at once and resets the start counter so a
        // retry is possible.
        if (null == mProductIdsFormGame || mProductIdsFormGame.size() <= 0) {
            startHelperCount.getAndSet(0);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .className(LOG_TAG)
                    .eTag("payment-system-to-sdk-callback-buy")
                    .errorCode(err.getErrCode())
                    .logs(err.toJsonString())
                    .build());

            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, err);
            return;
        }

        err = CGError.GoogleBillingClientIsNull;
        // The client must exist and be connected before any query; otherwise init fails with its
        // own error code.
        if (null == billingClient || !billingClient.isReady()) {
            startHelperCount.getAndSet(0);
            // 函数内禁止调用不带 errCode 的 sendResultToDelegate
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .errorCode(err.getErrCode())
                    .className(LOG_TAG)
                    .eventParams(mProductIdsFormGame.toString())
                    .logs(err.toJsonString())
                    .build());

            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, err);
            return;
        }
        // in-app products are queried first; subscriptions follow in the response callback
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                requestDetailFromType(mProductIdsFormGame, BillingClient.ProductType.INAPP);
            }
        });
    }

    private void resetDeductionState() {
        // Nothing happens unless a deduction is pending.
        if (!isDeducted) return;
        // With no non-consumable products there is nothing to wait for, so the deduction flag
        // clears at once.
        if (mNonConsumpProductIdsFormGame == null || mNonConsumpProductIdsFormGame.size() == 0) {
            isDeducted = false;
            return;
        }
        // The counter is shared across calls: the first call only increments it, and the second
        // clears both the flag and the counter.
        if (deductCount.incrementAndGet() >= 2) {// reset only after the second check
            isDeducted = false;
            deductCount.getAndSet(0);
        }
    }


    final void resetStartHelper(boolean isNetWorkError) {
        // Only a network error frees the start counter; other callers keep it so a start already
        // running is not repeated.
        if (isNetWorkError) {
            startHelperCount.getAndSet(0);
        }
    }

    private void saveCountryCode(String countryCode) {
        // The country code is written both to the in-memory key-value store and to local storage
        // under a separate key.
        ContextConstantUtils.setNormalKV("country_code_billing", countryCode);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "privacy_country_code", countryCode);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "country_code_billing:" + countryCode);
    }

    /**
     * Builds one payment RUM event. Optional fields are added only when present, and price and
     * currency come from the cached product details.
     */
    final void sendProcessParams(String path, String sku, String orderSource, String providerId, String orderId, String clickId, CGPayment.PaymentClickType clickType, String cgOrderId, CGError err) {
        CGPaymentReportLog.Builder builder = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .paymentAppId(mPaymentAppId)
                .className(LOG_TAG)
                .throughCargo(orderSource)
                .path(path)
                .productId(sku)
                .providerId(providerId)
                .gateWay("googleiap");
        if (err != null) {
            builder.errorCode(err.getErrCode())
                    .errorMsg(err.toJsonString());
        }

        if (!TextUtils.isEmpty(orderId)) {
            builder.serverId(orderId);
        }
        if (!TextUtils.isEmpty(clickId)) {
            builder.clickId(clickId);
        }
        if (clickType != null) {
            builder.clickType(clickType.name());
        }
        if (!TextUtils.isEmpty(providerId)) {
            builder.cgRequestId(providerId);
        }
        if (sku != null && mSkuDetails != null && mSkuDetails.containsKey(sku)) {
            ProductDetails pd = mSkuDetails.get(sku);
            if (pd != null) {
                // Prices are in micros, so dividing by 1E06 turns 1990000 into "1.99".
                if (pd.getProductType().equals("inapp")) {
                    if (pd.getOneTimePurchaseOfferDetails() != null) {
                        double pri = pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                        String amount = String.valueOf(pri / 1E06);
                        String currencyCode = pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        builder.amount(amount);
                        builder.currencyCode(currencyCode);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .className(LOG_TAG)
                                .methodName("sendRequestfromOutSide")
                                .eTag("get_pice")
                                .logs(String.format("sendRequestfromOutSide get_inapp_pice :%s ,%s", sku, "pd.getOneTimePurchaseOfferDetails()==null"))
                                .build());
                    }
                } else {
                    // Any product that is not "inapp" is treated as a subscription; a missing
                    // offer or phase throws, and the exception is logged so the event is still
                    // sent without an amount.
                    try {
                        ProductDetails.PricingPhase pricingPhase = pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                        double pri = pricingPhase.getPriceAmountMicros();
                        String amount = String.valueOf(pri / 1E06);
                        String currencyCode = pricingPhase.getPriceCurrencyCode();
                        builder.amount(amount);
                        builder.currencyCode(currencyCode);
                    } catch (Exception ex) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .className(LOG_TAG)
                                .methodName("sendRequestfromOutSide")
                                .eTag("get_pice")
                                .logs(String.format("sendRequestfromOutSide get_sub_pice :%s", ex.getMessage()))
                                .build());
                    }

                }
            }
        }
        // A still-unfinished purchase for this SKU adds its order id and purchase state to the
        // event.
        Purchase pd = getUnfinishedDetails(sku);
        if (pd != null) {
            builder.transactionId(pd.getOrderId()).state(pd.getPurchaseState());
        }
        CGRum.getInstance().sendEventAction(builder.build().getParamsJson(), RumChannel.Payment);

    }

}
