package com.caltanix.sdk.payment.googleiab;
import android.text.TextUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.UnfetchedProduct;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Billing helper: receives purchase updates as the PurchasesUpdatedListener and turns
 * product and purchase data into JSON strings. The billing client and provider id are static, so
 * every instance shares them.
 */
public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    static final String LOG_TAG = CGGoogleiabHelper.class.getSimpleName();

    private boolean isDeducted;
    CGPayment mCGPayment;
    boolean mHelperStarted;

    private String                      mBuyProductid           = null;
    static  BillingClient               billingClient           = null;
    static  String                      providerId;
    String                              mUid                    = null;
    private String                      mRequestServerId        = null;

    private List<String>                mNonConsumpProductIdsFormGame = null;
    private AtomicInteger               buyCount = new AtomicInteger(0);
    private ConcurrentHashMap<String, Purchase> mUnfinishedProds;


    private Purchase _purchaseing = null;
    private AtomicInteger   mAtomicInteger;

    /**
     * Builds a JSON array with one object per product detail. An empty or null map gives "[]". As
     * a side effect, each fetched product id is removed from unfetchedProductMap, so the caller's
     * map is left holding only products that were never returned.
     */
    public String mapToProductDetailsString(ConcurrentHashMap<String, ProductDetails> productDetailsMap, ConcurrentHashMap<String, UnfetchedProduct> unfetchedProductMap) {
        JSONArray productDetailsJson = new JSONArray();

        if (productDetailsMap == null || productDetailsMap.isEmpty()) {
            return productDetailsJson.toString();
        }

        try {
            for (ConcurrentHashMap.Entry<String, ProductDetails> entry : productDetailsMap.entrySet()) {
                ProductDetails productDetails = entry.getValue();
                if (unfetchedProductMap != null && !unfetchedProductMap.isEmpty()) {
                    unfetchedProductMap.remove(productDetails.getProductId());
                }

                JSONObject productDetailsChildren = new JSONObject();
                productDetailsChildren.put("productId", productDetails.getProductId());
                productDetailsChildren.put("type", productDetails.getProductType());
                productDetailsChildren.put("title", productDetails.getName());
                productDetailsChildren.put("name", productDetails.getProductId());
                productDetailsChildren.put("description", productDetails.getDescription());

                // INAPP products take their price from the one-time offer. Any other type is read
                // as a subscription.
                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    productDetailsChildren.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    // Amounts are in micros: 990000 means 0.99 in price_currency_code.
                    productDetailsChildren.put("price_amount_micros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                    productDetailsChildren.put("price_currency_code", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                } else {
                    // Only the first offer and its first pricing phase are used. For an offer that
                    // starts with a trial or intro phase, that phase's price is the one reported.
                    ProductDetails.PricingPhase pricingPhase = productDetails.
                            getSubscriptionOfferDetails().get(0).
                            getPricingPhases().getPricingPhaseList().
                            get(0);

                    productDetailsChildren.put("price", pricingPhase.getFormattedPrice());
                    productDetailsChildren.put("price_amount_micros", pricingPhase.getPriceAmountMicros());
                    productDetailsChildren.put("price_currency_code", pricingPhase.getPriceCurrencyCode());
                }
                productDetailsJson.put(productDetailsChildren);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return productDetailsJson.toString();
    }

    /**
     * Returns "[]" when there are no purchases or productDetailsMap is null, and logs the array
     * before returning it.
     */
    public String mapToPurchaseDetailsString(ConcurrentHashMap<String, Purchase> purchaseMap, ConcurrentHashMap<String, ProductDetails> productDetailsMap) {
        JSONArray purchaseDetailsJson = new JSONArray();

        if (purchaseMap == null || purchaseMap.isEmpty() || productDetailsMap == null) {
            return purchaseDetailsJson.toString();
        }


        for (ConcurrentHashMap.Entry<String, Purchase> entry : purchaseMap.entrySet()) {
            Purchase purchase = entry.getValue();
            JSONObject purchaseDetailsChildren = new JSONObject();
            // Only the first product id of each purchase is used, both as the lookup key and in
            // the output.
            String productId = purchase.getProducts().get(0);
            ProductDetails productDetails = productDetailsMap.get(productId);

            // Unacknowledged purchases are skipped, so only acknowledged ones can appear in the
            // result.
            if (!purchase.isAcknowledged()) {
                continue;
            }

            try {
                // A purchase whose product details are missing is reported as a subscription
                // ("sub"), the same as a real SUBS product.
                if (productDetails == null || !productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    purchaseDetailsChildren.put("product_id", purchase.getProducts().get(0));
                    purchaseDetailsChildren.put("transaction_id", purchase.getOrderId());
                    purchaseDetailsChildren.put("create_ts", purchase.getPurchaseTime());
                    purchaseDetailsChildren.put("product_type", "sub");
                }
                else {
                    // An acknowledged INAPP product is marked "nonconsume" only if it is in the
                    // game's non-consumable list and not the test-cancel product.
                    if (isNonConsumpProduct(productId) && !isTestNonConsumpCancelProduct(productId)) {
                        purchaseDetailsChildren.put("product_id", purchase.getProducts().get(0));
                        purchaseDetailsChildren.put("create_ts", purchase.getPurchaseTime());
                        purchaseDetailsChildren.put("product_type", "nonconsume");
                        purchaseDetailsJson.put(purchaseDetailsChildren);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            purchaseDetailsJson.put(purchaseDetailsChildren);
        }

        String logs = String.format("UNFINISH SKU:%s", purchaseDetailsJson.toString());

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("mapToPurchaseDetailsString")
                .eTag("payment-system-to-sdk-callback-buy")
                .className(LOG_TAG)
                .logs(logs)
                .build());

        return purchaseDetailsJson.toString();
    }



    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders() {
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                String type;
                if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() >= 0) {
                    // The counter starts at 0 when both SUBS and INAPP are queried, and at 1 when
                    // only SUBS is queried.
                    mAtomicInteger = new AtomicInteger(0);
                    type = BillingClient.ProductType.SUBS;
                    checkOngoingPurchases(type, true);

                    type = BillingClient.ProductType.INAPP;
                } else {
                    mAtomicInteger = new AtomicInteger(1);
                    type = BillingClient.ProductType.SUBS;
                }
                checkOngoingPurchases(type, true);
            }
        });
    }


    @Override
    public void onDestroy() {
        // The connection is ended only while the client reports ready. In that case the static
        // client is cleared in finally, even if endConnection throws.
        if (billingClient != null && billingClient.isReady()) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                mHelperStarted = false;
                billingClient = null;
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purs) {
        int responseCode = result.getResponseCode();
        CGError error;
        String clickId;


        String logs = String.format("BillingResult purchases:%s,responseCode:%s", purs != null, responseCode);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(logs)
                .build());

        if (purs != null && !purs.isEmpty()) {
            if (mUnfinishedProds == null) {
                mUnfinishedProds = new ConcurrentHashMap<>();
            }
            // The map is keyed by the first product id only. A later purchase of the same product
            // replaces the earlier entry, and the map is never cleared here.
            for (Purchase purchase : purs) {
                mUnfinishedProds.put(purchase.getProducts().get(0), purchase);
            }
        }

        // The buy counter is reset on every callback, whether it reports success, cancel or
        // failure.
        buyCount.getAndSet(0);
        if (responseCode == BillingClient.BillingResponseCode.OK && purs != null) {
            isDeducted = true;
            List<String> nonPreorderProds = new ArrayList<>();
            for (Purchase purchase: purs) {
                String buyProviderId = obtainProviderId(purchase);

                String productId = purchase.getProducts().get(0);
                // The click id is always looked up by mBuyProductid, not by this purchase's own
                // product id. Purchases for other products therefore report the click id of the
                // pending buy.
                clickId = getClickId(mBuyProductid);
                sendProcessParams("payment_deduction_success", productId, "", buyProviderId, "", clickId, CGPayment.PaymentClickType.normal, "", null);

                logs = String.format("Purchases_get purchase:%s, buyfpid:%s,userfpid:%s, ProviderId:%s", purchase, purchase.getAccountIdentifiers(), ContextConstantUtils.getCurrentUser().getUid(), buyProviderId);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("onPurchasesUpdated")
                        .eTag("onPurchasesUpdated_detail")
                        .className(LOG_TAG)
                        .eventParams(purchase.toString())
                        .logs(logs)
                        .build());

                // Only the purchase whose first product id matches mBuyProductid is sent on to
                // sendRequest. The break stops the loop there, so purchases after it in the same
                // update are neither logged nor added to nonPreorderProds.
                if (productId.equals(mBuyProductid)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .methodName("onPurchasesUpdated")
                            .eTag("onPurchasesUpdated_buy")
                            .className(LOG_TAG)
                            .eventParams(purchase.toString())
                            .logs(String.format("onPurchasesUpdated_buy:%s, buyfpid:%s,userfpid:%s, ProviderId:%s", purchase.toString(), purchase.getAccountIdentifiers(), ContextConstantUtils.getCurrentUser().getUid(), buyProviderId))
                            .build());


                    _purchaseing = purchase;

                    sendRequest(purchase, true);
                    break;
                } else if (TextUtils.isEmpty(buyProviderId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // nonPreorder type
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .methodName("onPurchasesUpdated")
                            .eTag("onPurchasesUpdated_nonPreorder")
                            .eventParams(purchase.toString())
                            .logs(String.format("nonPreorder purchase:%s", purchase))
                            .build());
                    // A purchase that does not match the pending buy is collected here only when
                    // it has no provider id and is already PURCHASED. Pending purchases are
                    // skipped.
                    nonPreorderProds.add(productId);
                }
            }
            // 非buySku的处理
            if (!nonPreorderProds.isEmpty()) {
                nonPreorderPurchasesCallback(nonPreorderProds);
            }
            return;
        }

        // This is the default error for codes with no branch of their own. FEATURE_NOT_SUPPORTED
        // and unknown codes keep it and only get the response code added as extra text.
        error = CGError.GoogleIabFailedToBuy ;
        CGError.PaymentError paymentError = new CGError.PaymentError(mBuyProductid, "");
        clickId = getClickId(mBuyProductid);

        // A user cancel returns early. It reports payment_buy_fail but not payment_deduction_fail,
        // which the other failure codes send before notifying the delegate.
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            error = CGError.GoogleIabUserCanceled;
            error.setPaymentError(paymentError);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendProcessParams("payment_buy_fail", mBuyProductid, "", providerId, mRequestServerId, clickId, CGPayment.PaymentClickType.normal, "", error);
            deleteClickId(mBuyProductid);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("onPurchasesUpdated")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .className(LOG_TAG)
                    .errorCode(error.getErrCode())
                    .eventParams(purs != null ? purs.toString() : "")
                    .logs("Google billing USER_CANCELED")
                    .build());


            return;
        } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            error = CGError.GoogleBillingUnavailableOnDevice;
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            error = CGError.GoogleIabItemUnavailable;
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            error = CGError.GoogleIabAlreadyOwned;
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            error =CGError.GoogleServiceUnavailableToPurchase;
        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            error.setExtra(String.format("errorcode:%d, discription:FEATURE_NOT_SUPPORTED", responseCode));
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            error = CGError.GoogleBillingServiceDisConnect;
        } else {
            error.setExtra("errorcode:" + responseCode);
        }
        error.setPaymentError(paymentError);

        logDetailHint(responseCode);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .thirdSdkErrorCode(String.valueOf(responseCode))
                .errorCode(error.getErrCode())
                .methodName("onPurchasesUpdated")
                .eTag("payment-system-to-sdk-callback-buy")
                .className(LOG_TAG)
                .eventParams(purs != null ? purs.toString() : "")
                .logs(String.format("(onPurchasesUpdated)Google billing payment fail:%s", error.toJsonString()))
                .build());

        // For every failure other than a cancel, the order is: deduction-fail event, delegate
        // notified, buy-fail event, then the click id is deleted. The click id is read first (line
        // 272) so that all these events carry it.
        sendProcessParams("payment_deduction_fail", mBuyProductid, "", providerId, mRequestServerId, clickId, CGPayment.PaymentClickType.normal, "", error);
        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);

        sendProcessParams("payment_buy_fail", mBuyProductid, "", providerId, mRequestServerId, clickId, CGPayment.PaymentClickType.normal, "", error);
        deleteClickId(mBuyProductid);
    }

    @Override
    public void onResume() {
        // Unfinished payments are retried on the payment thread pool, not on the calling thread.
        // This is skipped until mCGPayment is set.
        if (mCGPayment != null) {
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryUnfinish runing");
                    tryCompleteUnFinishPayWithHands();
                }
            });
        }
        super.onResume();
    }

    @Override
    public void onUserLogin(String uid) {
        // An empty or null uid is ignored, and the previous uid is kept.
        if (!TextUtils.isEmpty(uid)) {
            this.mUid = uid;
        }
    }

    @Deprecated
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void paymentServerApi(int type, String purchaseInfo) {
        // A type of 0 means SUBS, and any other value means INAPP.
        String itemType = (type == 0) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        String jsonPurchaseInfo;
        String signature;
        try {
            JSONObject purchaseInfoObj = new JSONObject(purchaseInfo);
            signature = purchaseInfoObj.getString("signature");
            if (purchaseInfoObj.has("signature")) {
                purchaseInfoObj.remove("signature");
                purchaseInfoObj.remove("type");
                jsonPurchaseInfo = purchaseInfoObj.toString();

                String logs = "jsonPurchaseInfo:" + jsonPurchaseInfo;
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .className(LOG_TAG)
                        .logs(logs)
                        .build());
            }
            Purchase buyPur = new Purchase(itemType, signature);
            sendRequest(buyPur, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void paymentServerApi(GooglePlayIAPData data) {
        if (data != null) {
            try {
                String logs = "paymentServerApi purchaseInfo:" + data.purchaseInfo;
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .className(LOG_TAG)
                        .logs(logs)
                        .build());
                // Building the Purchase parses purchaseInfo as JSON, so malformed data ends up in
                // the catch below and nothing is sent.
                Purchase buyPur = new Purchase(data.purchaseInfo, data.signature);
                sendRequestFromOutSide(buyPur, data);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "paymentServerApi:" + e.toString());
            }
        }
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> ids) {
        // Clearing the old list also empties the list object the caller passed in earlier. The new
        // list is kept by reference, not copied.
        if (mNonConsumpProductIdsFormGame != null) {
            mNonConsumpProductIdsFormGame.clear();
            mNonConsumpProductIdsFormGame = null;
        }
        mNonConsumpProductIdsFormGame = ids;
    }




}
