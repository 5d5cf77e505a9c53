package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.google.android.gms.common.GoogleApiAvailability;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    private static final String GOOGLE_PROVIDER_ID = "11";
    static final String LOG_TAG = "CGGoogleiabHelper";
    private static final int RESEND_TIME = 3;
    static BillingClient billingClient;
    private static String mPaymentServerUrl;
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.0.0.0", 0);
    static String providerId = null;
    private static boolean isAutoCompleteUnfinishOrder = true;
    private static final CGGoogleiabHelper instance = new CGGoogleiabHelper();

    private HashMap<String, String> availableCurrencyList;
    private long buyTime;
    private boolean isDeducted;
    private AtomicInteger mAtomicInteger;
    CGPayment mCGPayment;
    private String mGooglePublisher;
    boolean mHelperStarted;
    private String mPaymentAppId;
    private String mRequestId;
    ConcurrentHashMap<String, ProductDetails> mSkuDetails;
    private ConcurrentHashMap<String, UnfetchedProduct> mUnfetchedProductMap;
    private ConcurrentHashMap<String, Purchase> mUnfinishedProds;
    private String mBuyProductid = null;
    String mUid = null;
    private boolean mIsUsePaymentUrl = false;
    private String GOOGLEPLAY_IAP_CALLBACK = "callback/googleplayiap/";
    private String GOOGLEPLAY_POINTS_CALLBACK = "callback/google_points/";
    private String mRequestServerId = null;
    private String mFbLogPurchaseTestList = null;
    private boolean mIsTryingStartGoogleService = false;
    private boolean mIsFacebookPurchase = false;
    private boolean mIsBackendEnsure = true;
    private boolean mIsInValideCount = true;
    private List<String> mProductIdsFormGame = null;
    private List<String> mNonConsumpProductIdsFormGame = null;
    ArrayList<String> mCurrencyWhiteList = null;
    ArrayList<String> mTestNonConsumeCannelList = null;
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();
    private AtomicInteger deductCount = new AtomicInteger(0);
    private AtomicInteger buyCount = new AtomicInteger(0);
    AtomicInteger startHelperCount = new AtomicInteger(0);
    AtomicBoolean isTryConnectingGoogleService = new AtomicBoolean(false);
    private AtomicInteger mAtomicIntegerInit = new AtomicInteger(0);
    private Purchase _purchaseing = null;

    /**
     * Queries owned purchases of one product type ("inapp" or "subs"), records them in
     * mUnfinishedProds and resends the eligible ones to the server. When notifyDelegate is set it
     * reports the unfinished list as CHECKSUBSCRIPTORDERLIST, or an error as
     * CHECKSUBSCRIPTORDERLISTERROR.
     */
    private void checkOngoingPurchases(final String productType, final boolean notifyDelegate) {
        // Without a ready client or a loaded product map, nothing can be matched; this falls
        // through to the error branch at the bottom.
        if (billingClient != null && billingClient.isReady() && mSkuDetails != null) {
            if (mSkuDetails.isEmpty()) {
                // The delegate is only told when notifyDelegate is set and mAtomicInteger is
                // already positive. Otherwise the counter is bumped, so the next check for the
                // other product type is the one that reports.
                if (notifyDelegate && mAtomicInteger != null && mAtomicInteger.get() > 0) {
                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLISTERROR, CGError.GoogleBillingRequestSKUDetailListIsNull);
                } else {
                    if (mAtomicInteger != null) {
                        mAtomicInteger.incrementAndGet();
                    }
                }
                return;
            }

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build();
            // Runs on the billing callback thread. Every exit path below either reports to the
            // delegate or bumps mAtomicInteger, so a caller checking two product types gets one
            // delegate report only once the counter is already above zero.
            billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult1, purchases) -> {
                        if (billingResult1.getResponseCode() != 0) {
                            CGError error = CGError.PaymentSdkAPIExecutionFailed;
                            error.setExtra(billingResult1.getResponseCode() + ":" + billingResult1.getDebugMessage());
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .errorCode(error.getErrCode())
                                    .logs("checkOngoingPurchases onQueryPurchasesResponse error:" + error.toJsonString())
                                    .build());
                            if (notifyDelegate && mAtomicInteger != null && mAtomicInteger.get() > 0) {
                                mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLISTERROR, error);
                            } else {
                                if (mAtomicInteger != null) {
                                    mAtomicInteger.incrementAndGet();
                                }
                            }
                            return;
                        }
                        // Created lazily because the first query can arrive before anything else
                        // has set up the map.
                        if (this.mUnfinishedProds == null) {
                            this.mUnfinishedProds = new ConcurrentHashMap<>();
                        }

                        // No owned purchases of this type. The delegate may still be sent whatever
                        // earlier type checks put in mUnfinishedProds.
                        if (purchases.size() <= 0) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                    .logType(CGLog.LogType.rum).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("checkOngoingPurchases")
                                    .eTag("payment-system-to-sdk-callback-buy_UNFINISH")
                                    .className(CGGoogleiabHelper.LOG_TAG)
                                    .logs(String.format("NOT UNFINISH SKU : %s", productType))
                                    .build());

                            if (notifyDelegate && mAtomicInteger != null && mAtomicInteger.get() > 0) {
                                this.mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, this.mapToPurchaseDetailsString(this.mUnfinishedProds, this.mSkuDetails));
                            } else {
                                if (mAtomicInteger != null) {
                                    mAtomicInteger.incrementAndGet();
                                }
                            }
                            this.resetDeductionState();
                            return;
                        }

                        JSONArray purchaseArray = new JSONArray();
                        purchases.forEach((purchase) -> {
                            // Only the first product of each purchase is used as its key. A
                            // purchase holding several products is tracked under its first id
                            // only.
                            String productId = (String)purchase.getProducts().get(0);
                            String clickId = getClickId(productId);
                            ProductDetails pd = mSkuDetails.get(productId);
                            JSONObject purchaseJson = new JSONObject();
                            try {
                                purchaseJson.put("click_id", clickId);
                                purchaseJson.put("product_id", productId);
                                purchaseJson.put("transaction_id", purchase.getOrderId());
                                purchaseJson.put("isAcknowledged", purchase.isAcknowledged());
                                // Falls back to the queried type when the product has no loaded
                                // details.
                                purchaseJson.put("product_type", pd != null ? pd.getProductType() : productType);
                                purchaseJson.put("state", purchase.getPurchaseState());
                                purchaseJson.put("autoRenewing", purchase.isAutoRenewing());
                                purchaseJson.put("create_ts", purchase.getPurchaseTime());
                                purchaseJson.put("provider_order_id", obtainProviderId(purchase));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            purchaseArray.put(purchaseJson);
                            // Keyed by product id, so a later purchase of the same id replaces an
                            // earlier one in the map.
                            this.mUnfinishedProds.put(productId, purchase);
                        });

                        CGPaymentReportLog.Builder reportBuilder = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .className(CGGoogleiabHelper.LOG_TAG)
                                .paymentAppId(this.mPaymentAppId);
                        reportBuilder.response(purchaseArray.toString());
                        // The report path depends on isDeducted, which is read here before
                        // resetDeductionState below.
                        String path = isDeducted ? "payment_request_for_deliver" : "payment_request_unfinished_detail";
                        reportBuilder.path(path);
                        CGRum.getInstance().sendEventAction(reportBuilder.build().getParamsJson(), RumChannel.Payment);
                        this.resetDeductionState();
                        // For subscriptions, the list goes straight to the delegate and nothing is
                        // resent. This happens only when the game gave no non-consumable ids, the
                        // delegate is to be notified and the counter is positive; in every other
                        // case the counter is bumped and resending continues.
                        if (productType.equals("subs")) {
                            if ((this.mNonConsumpProductIdsFormGame != null && this.mNonConsumpProductIdsFormGame.size() > 0) || !notifyDelegate || this.mAtomicInteger == null || this.mAtomicInteger.get() <= 0) {
                                if (this.mAtomicInteger != null) {
                                    this.mAtomicInteger.incrementAndGet();
                                }
                            } else {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("checkOngoingPurchases")
                                        .eTag("payment-system-to-sdk-callback-buy")
                                        .className(CGGoogleiabHelper.LOG_TAG)
                                        .logs(String.format("NOT UNFINISH SKU : %s", productType))
                                        .build());
                                String detailsString = this.mapToPurchaseDetailsString(this.mUnfinishedProds, this.mSkuDetails);
                                this.mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, detailsString);
                                return;
                            }
                        }

                        List<String> pendingProductIds = new ArrayList<>();

                        for (Purchase purchase : purchases) {
                            String obfuscatedAccountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("checkOngoingPurchases")
                                    .eTag("payment-system-to-sdk-callback-buy_purchase")
                                    .className(CGGoogleiabHelper.LOG_TAG)
                                    .logs(String.format("checkOngoingPurchases:%s,type:%s,payFpid:%s,userFpid:%s", purchase.toString(), productType, obfuscatedAccountId, ContextConstantUtils.getCurrentUser().getUid()))
                                    .build());

                            String sku = purchase.getProducts().get(0);
                            // A product that matches the purchase currently in flight is skipped.
                            // That purchase is finished by the ongoing buy flow, which avoids a
                            // double delivery.
                            if (_purchaseing != null && sku.equals(_purchaseing.getProducts().get(0))) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[7.0.46.0]checkOngoingPurchases hint productId:%s", sku));
                            } else {
                                // State 1 is PURCHASED. A purchased item with no provider order id
                                // cannot be matched to a server order, so it is collected and
                                // handed to nonPreorderPurchasesCallback instead of being sent.
                                if (TextUtils.isEmpty(obtainProviderId(purchase)) && purchase.getPurchaseState() == 1) {
                                    pendingProductIds.add(sku);
                                    continue;
                                }

                                ProductDetails pd = mSkuDetails.get(sku);
                                boolean shouldSend;
                                // Products with no loaded details take the second branch, which
                                // uses the state and acknowledgement rules.
                                if (pd != null && pd.getProductType().equals("inapp")) {
                                    // an acknowledged non-consumable is only resent when it is marked for cancel testing
                                    shouldSend = !isNonConsumpProduct(sku) || !purchase.isAcknowledged() || isTestNonConsumpCancelProduct(sku);
                                } else {
                                    // only purchased and not yet acknowledged items are delivered
                                    shouldSend = purchase.getPurchaseState() == 1 && !purchase.isAcknowledged();
                                }
                                if (shouldSend) {
                                    sendRequest(purchase, true);
                                }
                            }
                        }

                        // Called once with all collected ids, after the loop has finished.
                        if (!pendingProductIds.isEmpty()) {
                            nonPreorderPurchasesCallback(pendingProductIds);
                        }
                        
                        // The delegate is called on the UI thread, and the list is built there so
                        // it includes everything put in mUnfinishedProds above.
                        if (notifyDelegate && mAtomicInteger != null && mAtomicInteger.get() > 0) {
                            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    String detailsString = mapToPurchaseDetailsString(mUnfinishedProds, mSkuDetails);
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d)
                                                .methodName("checkOngoingPurchases")
                                                .eTag("payment-system-to-sdk-callback-buy")
                                                .className(CGGoogleiabHelper.LOG_TAG)
                                                .eventParams(productType)
                                                .logs(String.format("onGoingOrders:%s", mUnfinishedProds))
                                            .build());
                                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, detailsString);
                                }
                            });
                        }
                    });
            // The result is delivered asynchronously from the callback, never from this call.
            return;
        } else {
            // Client not ready or products not loaded: the same counter-or-report rule applies,
            // using GoogleBillingClientIsNull as the error.
            if (!notifyDelegate || mAtomicInteger == null || mAtomicInteger.get() <= 0) {
                if (mAtomicInteger != null) {
                    mAtomicInteger.incrementAndGet();
                }
            } else {
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLISTERROR, CGError.GoogleBillingClientIsNull);
            }
            resetDeductionState();
        }
    }
    /**
     * Clears the in-flight purchase only when it is for the given product. A null productId would
     * throw if a purchase is in flight.
     */
    private void cleanLocalPurchaseingObject(String productId) {
        if (this._purchaseing != null && productId.equals(this._purchaseing.getProducts().get(0))) {
            this._purchaseing = null;
        }
    }
    /**
     * Connects billing once Google Play services is available. If services are unavailable and
     * mIsTryingStartGoogleService is set, Play is first asked to make services available, and the
     * connection is retried on success. reportFailure controls whether the user sees an error
     * dialog.
     */
    private void connectGoogleService(boolean reportFailure) {
        if (this.mCGPayment == null) {
            this.mCGPayment = CGPayment.getInstance();
        }

        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // This status code is kept so the error dialog can show the specific problem.
        int googlePlayServicesAvailable = availability.isGooglePlayServicesAvailable(currentActivity);
        if (availability.isGooglePlayServicesAvailable(currentActivity) != 0) {
            if (this.mIsTryingStartGoogleService) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Let Google Play services try to fix itself, then connect again
                        availability.makeGooglePlayServicesAvailable(currentActivity).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                createBillingClient(currentActivity, reportFailure);
                            } else if (reportFailure) {
                                popGoogleServiceUnableError(currentActivity, availability, googlePlayServicesAvailable);
                            }
                        });
                    }
                });
            } else if (reportFailure) {
                // Resets the start attempt counter before reporting that services are unavailable,
                // so a later start begins counting from zero.
                startHelperCount.getAndSet(0);
                popGoogleServiceUnableError(currentActivity, availability, googlePlayServicesAvailable);
            }

        } else {
            createBillingClient(currentActivity, reportFailure);
        }
    }
    /**
     * Consumes a verified in-app purchase so it can be bought again. Success is reported to the
     * delegate only after Google accepts the consume. On failure the purchase stays owned, and
     * later checks of unfinished orders can resend it.
     */
    private void consumeInApp(Purchase purchase, JSONObject biParams, String providerOrderId, String payload) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("consumeInApp")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeInApp:" + purchase.getProducts().get(0))
                .build());
        String productId = purchase.getProducts().get(0);
        String clickId = getClickId(productId);
        // Click id and type are captured before the async call, so every process report below uses
        // the same values.
        CGPayment.PaymentClickType clickType = getClickType(clickId);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            int responseCode = billingResult.getResponseCode();
            // Response code 0 means OK. Any other code is treated as a failed purchase, even
            // though the server may already have accepted the order.
            if (responseCode == 0) {
                String obfuscatedAccountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                sendProcessParams("payment_consume_success", productId, "", providerOrderId, "", clickId, clickType, mRequestId, null);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("checkOngoingPurchases")
                        .eTag("payment_consume_id_verification")
                        .className(CGGoogleiabHelper.LOG_TAG)
                        .logs(String.format("Verification fpid. purchase:%s, payfpid:%s, current fpid:%s", purchase.toString(), obfuscatedAccountId, ContextConstantUtils.getCurrentUser().getUid()))
                        .build());
                String purchasedFpid = obtainPurchasedFpid(purchase);
                // Offline games get the caller's payload back, while online games get the provider
                // order id. The delegate result type differs to match.
                if (ContextConstantUtils.IS_OFFLINE_GAMES) {
                    mCGPayment.sendResultToDelegateWithFpid(purchasedFpid, CGPayment.ResultType.PURCHASESUCCESS, productId, payload);
                } else {
                    mCGPayment.sendResultToDelegateWithFpid(purchasedFpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, productId, providerOrderId);
                }
                sendProcessParams("payment_buy_success", productId, "", providerOrderId, "", clickId, clickType, mRequestId, null);
                try {
                    biParams.put("type", "googleiap");
                    ProductDetails pd = mSkuDetails.get(purchase.getProducts().get(0));
                    // This throws if the product has no loaded details; only JSONException is
                    // caught here.
                    biParams.put("title", pd.getTitle());
                    biParams.put("product_type", pd.getProductType());
                    if (mCGPayment != null) {
                        mCGPayment.sendBiPayment(purchase.getProducts().get(0), purchase.getOrderId(), providerOrderId, biParams, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The Facebook purchase log is sent only for products that have loaded details and
                // pass the test list check in isSendFbPurchaseLog.
                if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getProducts().get(0)) && isSendFbPurchaseLog(biParams)) {
                    sendPurchaseLogToFacebook(productId);
                }
                // Local bookkeeping is cleared only after success, so a failed consume leaves the
                // purchase eligible for resend.
                deleteClickId(productId);
                if (mUnfinishedProds != null && mUnfinishedProds.size() > 0) {
                    mUnfinishedProds.remove(productId);
                }
                // The resend counter is keyed by the Purchase object, so it is cleared only when
                // this is the same instance that was counted.
                if (mResendCounter != null && mResendCounter.containsKey(purchase)) {
                    mResendCounter.remove(purchase);
                }
            } else {
                String debugMessage = billingResult.getDebugMessage();
                CGError.PaymentError paymentError = new CGError.PaymentError(productId, payload);
                paymentError.setmProviderOrderId(obtainProviderId(purchase));
                // The error constant is shared, so setExtra and setPaymentError change it for
                // every holder of that constant.
                CGError error = CGError.GoogleBillingConsumeForInApp;
                error.setExtra(String.format("consume fail,code:%d,msg:%s", responseCode, TextUtils.isEmpty(debugMessage) ? "" : debugMessage));
                error.setPaymentError(paymentError);
                sendProcessParams("payment_consume_fail", productId, "", providerOrderId, "", clickId, clickType, mRequestId, error);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                sendProcessParams("payment_buy_fail", productId, "", providerOrderId, "", clickId, clickType, mRequestId, error);
                logDetailHint(responseCode);
            }
        });
    }
}
