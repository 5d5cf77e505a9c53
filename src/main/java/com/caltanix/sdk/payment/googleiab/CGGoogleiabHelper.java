package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.ListUtils;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper is registered as the PurchasesUpdatedListener of every BillingClient that
 * createBillingClient builds, so flow results arrive in onPurchasesUpdated. getInstance returns
 * the eagerly created shared instance. Most state is plain instance fields changed from billing
 * callbacks, thread-pool runnables and Volley listeners. Only buy, initialize,
 * getThroughCargoWithProviderOrderId and setThroughCargoForOngoingPurchases are synchronized, so
 * the other entry points rely on the ordering of those callbacks.
 */
public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    private static final String GOOGLE_PROVIDER_ID = "11";
    static final String LOG_TAG = "CGGoogleiabHelper";
    private static final int RESEND_TIME = 3;
    /**
     * Static, so the client is shared by every caller; createBillingClient replaces it and
     * onDestroy sets it to null after ending the connection. Most entry points test it for null
     * and isReady before use.
     */
    static BillingClient billingClient;
    /**
     * Holds the configured server base with the in-app callback path stripped. initialize sets it,
     * and getPaymentServerUrl loads it from local storage when empty and appends a trailing slash
     * before returning it.
     */
    private static String mPaymentServerUrl;
    /**
     * Formats to "8.0.0.0.0"; it only appears in the version line that initialize logs.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.0.0.0", 0);
    /**
     * Passed as the provider id in the failure reports that onPurchasesUpdated sends.
     */
    static String providerId = null;
    /**
     * Static and re-read on each initialize, defaulting to true; when false, product-detail
     * responses no longer trigger checkOngoingPurchases for their type.
     */
    private static boolean isAutoCompleteUnfinishOrder = true;
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final CGGoogleiabHelper instance = new CGGoogleiabHelper();

    private HashMap<String, String> availableCurrencyList;
    /**
     * System.nanoTime of the last buy that passed the repeat-click check; buy compares against it
     * to refuse a second call within 10 seconds.
     */
    private long buyTime;
    /**
     * Set true when onPurchasesUpdated receives OK, and cleared by resetDeductionState. While
     * true, checkOngoingPurchases reports its snapshot under the delivery path rather than the
     * unfinished-detail path.
     */
    private boolean isDeducted;
    /**
     * Gate for reporting ongoing orders to the delegate, created by onCheckOnGoingSubscriptOrders.
     * A checkOngoingPurchases call that has notifyDelegate set reports only when the gate is above
     * zero; otherwise it increments the gate, opening it for the next call.
     */
    private AtomicInteger mAtomicInteger;
    /**
     * Facade for delegate results, reports and the thread pool. connectGoogleService and
     * startHelper fill it lazily, and buy returns at once while it is null.
     */
    CGPayment mCGPayment;
    /**
     * google_publisher
     */
    private String mGooglePublisher;
    /**
     * Becomes true only when the subscription detail pass finishes with a non-empty details map.
     * onDestroy clears it; buy refuses purchases while it is false, and canMakePurchases reports
     * it.
     */
    boolean mHelperStarted;
    /**
     * Read from the required payment_app_id config key; sent as appid in every server request and
     * attached to every payment report.
     */
    private String mPaymentAppId;
    /**
     * A fresh UUID is created per verification attempt, and the server's provider_order_id
     * replaces it when the response carries one. Later process reports pass it as their request
     * id.
     */
    private String mRequestId;
    /**
     * Product id to ProductDetails for every product the store returned, with in-app and
     * subscription results merged. startHelper recreates it. buy, sendRequest, the BI builders and
     * the report code read prices and product types from it.
     */
    ConcurrentHashMap<String, ProductDetails> mSkuDetails;
    /**
     * 未获取成功的商品
     */
    private ConcurrentHashMap<String, UnfetchedProduct> mUnfetchedProductMap;
    /**
     * Product id to owned Purchase, keyed by the first product of each purchase, so a later
     * purchase of the same product replaces the earlier one. Filled by onPurchasesUpdated,
     * checkOngoingPurchases and updateUnfinishedDetails, and entries are removed once a purchase
     * completes. buy refuses any product found here.
     */
    private ConcurrentHashMap<String, Purchase> mUnfinishedProds;
    /**
     * Product of the last buy that reached the payload upload. onPurchasesUpdated matches incoming
     * purchases against it to pick the one to verify, and uses it in failure reports.
     */
    private String mBuyProductid = null;
    /**
     * Set by onUserLogin; buy fails with UnsuccessfulPaymentUnLogin while it is empty.
     */
    String mUid = null;
    private boolean mIsUsePaymentUrl = false;
    /**
     * Appended to the base from getPaymentServerUrl for sendRequest and sendRequestFromOutSide. It
     * is also stripped from configured and stored URLs, so the base never already contains it.
     */
    private String GOOGLEPLAY_IAP_CALLBACK = "callback/googleplayiap/";  //后台回调地址
    /**
     * Path used only by setThroughCargoForOngoingPurchases, joined to the same base URL.
     */
    private String GOOGLEPLAY_POINTS_CALLBACK = "callback/google_points/";
    /**
     * serverId of the last buy that got as far as the payload upload; onPurchasesUpdated passes it
     * as the order id in its failure reports.
     */
    private String mRequestServerId = null;
    /**
     * Holds the config white_list array as JSON text, for example ["1001","2002"], and
     * isSendFbPurchaseLog searches it for a quoted uid.
     */
    private String mFbLogPurchaseTestList = null;//用于sdk判断是否发送Facebook Purchase Log
    /**
     * 是否主动打开 Google Play 服务以解决连接问题
     */
    private boolean mIsTryingStartGoogleService = false;
    /**
     * Set from send_facebook_purchase and overridden by log_purchase.facebook.enable when both
     * exist, since initialize reads the second key later.
     */
    private boolean mIsFacebookPurchase = false; //是否合服发送FbPurchaseLog
    /**
     * From the backend_ensure config key, default true, and sent to the server in the same-named
     * field. When true, a verified purchase is completed through purchaseCompleted without being
     * consumed or acknowledged on the device; when false, consumePurchase runs.
     */
    private boolean mIsBackendEnsure = true;
    /**
     * Starts true and is set false when a detail response's first product is priced in a currency
     * outside mCurrencyWhiteList. No shown code sets it back, so after that buy refuses every
     * product with UnsuccessfulPaymentCurrencyUnAvailable.
     */
    private boolean mIsInValideCount = true;
    /**
     * The game's product ids, with empty strings removed, as given to startHelper; every id is
     * queried once as in-app and once as a subscription.
     */
    private List<String> mProductIdsFormGame = null;
    /**
     * Ids set through setNonConsumpProductIds. Matching in-app purchases are acknowledged rather
     * than consumed, are listed as nonconsume in the ongoing-order report, and make
     * resetDeductionState wait for two checks.
     */
    private List<String> mNonConsumpProductIdsFormGame = null;
    /**
     * Currencies accepted for the store account, from currency_white_list; the currency check runs
     * only when this list is non-empty.
     */
    ArrayList<String> mCurrencyWhiteList = null;
    /**
     * Entries of the form uid=productId from test_nonconsume_cannel. A match makes that user's
     * non-consumable product be consumed like a consumable.
     */
    ArrayList<String> mTestNonConsumeCannelList = null;
    /**
     * This counts attempts per Purchase object across retries. An entry is removed only when the
     * limit is reached, so entries for purchases that succeeded stay in the map.
     *
     * Keyed by the Purchase object itself, so retries only share a count when they pass the same
     * instance; the map is a plain HashMap, so it is not guarded against use from several threads.
     */
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();
    /**
     * Counts resetDeductionState calls while a deduction is flagged and non-consumables exist; the
     * flag clears when it reaches 2.
     */
    private AtomicInteger deductCount = new AtomicInteger(0);
    /**
     * Counts buy calls since the last reset. A value above 1 triggers the 10-second repeat check,
     * and failures and onPurchasesUpdated set it back to 0.
     */
    private AtomicInteger buyCount = new AtomicInteger(0);
    /**
     * Guard against running startHelper again while an init is in progress: any nonzero value
     * makes it return. Every init failure and the init success path set it to 0, and initialize
     * replaces it with a new counter.
     */
    AtomicInteger startHelperCount = new AtomicInteger(0);
    AtomicBoolean isTryConnectingGoogleService = new AtomicBoolean(false);
    private AtomicInteger mAtomicIntegerInit = new AtomicInteger(0);
    /**
     * The purchase onPurchasesUpdated sent for verification from the current buy.
     * checkOngoingPurchases skips its product until a server response or error clears it through
     * cleanLocalPurchaseingObject, so the same purchase is not sent twice at once.
     */
    private Purchase _purchaseing = null;

    /**
     * Queries the store for owned purchases of one product type, records them in mUnfinishedProds,
     * sends a snapshot to RUM, sends undelivered ones to the payment server, and reports purchased
     * items without a provider id through nonPreorderPurchasesCallback. With notifyDelegate set
     * and the mAtomicInteger gate above zero, it finally sends the acknowledged purchases to the
     * delegate as CHECKSUBSCRIPTORDERLIST; every exit that does not report increments the gate
     * instead. In the paired calls from onCheckOnGoingSubscriptOrders the gate starts at 0, so the
     * first query to finish opens it and the second one reports.
     */
    private void checkOngoingPurchases(final String productType, final boolean notifyDelegate) {
        // Needs a ready client and a details map; otherwise the else branch at the end bumps the
        // gate or reports GoogleBillingClientIsNull.
        if (billingClient != null && billingClient.isReady() && mSkuDetails != null) {
            // Without product details no purchase can be matched to a price or type, so the call
            // ends here with an error report or a gate increment.
            if (mSkuDetails.isEmpty()) {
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
            // The listener runs later on a billing thread, after this method has already returned;
            // everything inside acts on field values as they stand at that time.
            billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult1, purchases) -> {
                        // A code of 0 is BillingResponseCode.OK; any other code is logged and
                        // handled like the other non-reporting exits.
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
                        // Created lazily because this callback can run before any buy or purchase
                        // update has created the map.
                        if (this.mUnfinishedProds == null) {
                            this.mUnfinishedProds = new ConcurrentHashMap<>();
                        }

                        // No owned purchases of this type. A report still lists whatever
                        // acknowledged entries mUnfinishedProds already holds, which can come from
                        // the other type's query.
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
                            // Counts this check toward clearing isDeducted; see
                            // resetDeductionState.
                            this.resetDeductionState();
                            return;
                        }

                        // Builds one JSON object per owned purchase for the RUM report and stores
                        // each purchase in mUnfinishedProds under its first product id, replacing
                        // any older entry for that product.
                        JSONArray purchaseArray = new JSONArray();
                        purchases.forEach((purchase) -> {
                            String productId = (String)purchase.getProducts().get(0);
                            String clickId = getClickId(productId);
                            ProductDetails pd = mSkuDetails.get(productId);
                            JSONObject purchaseJson = new JSONObject();
                            try {
                                purchaseJson.put("click_id", clickId);
                                purchaseJson.put("product_id", productId);
                                purchaseJson.put("transaction_id", purchase.getOrderId());
                                purchaseJson.put("isAcknowledged", purchase.isAcknowledged());
                                // Falls back to the queried type when the product has no fetched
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
                            this.mUnfinishedProds.put(productId, purchase);
                        });

                        CGPaymentReportLog.Builder reportBuilder = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .className(CGGoogleiabHelper.LOG_TAG)
                                .paymentAppId(this.mPaymentAppId);
                        reportBuilder.response(purchaseArray.toString());
                        // isDeducted marks that a purchase came through onPurchasesUpdated since
                        // the last reset, and it selects which report path this snapshot is filed
                        // under.
                        String path = isDeducted ? "payment_request_for_deliver" : "payment_request_unfinished_detail";
                        reportBuilder.path(path);
                        CGRum.getInstance().sendEventAction(reportBuilder.build().getParamsJson(), RumChannel.Payment);
                        this.resetDeductionState();
                        // For subscriptions, when this call may report (notify set, gate open) and
                        // no non-consumable ids exist, the list is reported and the delivery loop
                        // below is skipped. In every other case the gate is incremented and
                        // subscriptions go through delivery as well.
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

                        // Collects products bought with no provider id, which go to the game as a
                        // list instead of to server verification.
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
                            // Skips the product whose verification onPurchasesUpdated already
                            // started, because sending it again here would verify the same
                            // purchase twice in parallel.
                            if (_purchaseing != null && sku.equals(_purchaseing.getProducts().get(0))) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[7.0.46.0]checkOngoingPurchases hint productId:%s", sku));
                            } else {
                                // A purchase in state 1 (Purchase.PurchaseState.PURCHASED) with no
                                // provider id has no order to verify against, so it is only
                                // collected for the non-preorder callback.
                                if (TextUtils.isEmpty(obtainProviderId(purchase)) && purchase.getPurchaseState() == 1) {
                                    pendingProductIds.add(sku);
                                    continue;
                                }

                                ProductDetails pd = mSkuDetails.get(sku);
                                boolean shouldSend;
                                if (pd != null && pd.getProductType().equals("inapp")) {
                                    // an acknowledged non-consumable is only resent when it is marked for cancel testing
                                    shouldSend = !isNonConsumpProduct(sku) || !purchase.isAcknowledged() || isTestNonConsumpCancelProduct(sku);
                                } else {
                                    // only purchased and not yet acknowledged items are delivered
                                    shouldSend = purchase.getPurchaseState() == 1 && !purchase.isAcknowledged();
                                }
                                if (shouldSend) {
                                    // shouldConsume is true, so a successful verification
                                    // continues to completion or consumption.
                                    sendRequest(purchase, true);
                                }
                            }
                        }

                        if (!pendingProductIds.isEmpty()) {
                            // Sent once after the loop, so the game gets a single list per check
                            // rather than one call per purchase.
                            nonPreorderPurchasesCallback(pendingProductIds);
                        }
                        
                        if (notifyDelegate && mAtomicInteger != null && mAtomicInteger.get() > 0) {
                            // Reports on the UI thread of the current activity; the list is built
                            // when the runnable runs, so it includes entries added by earlier
                            // steps.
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
            // Reached right after the query is queued; the result handling above runs only when
            // the listener fires.
            return;
        } else {
            // Client missing or not ready, or details map null: same gate rule, with
            // GoogleBillingClientIsNull as the error.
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
     * Clears the in-flight marker only when it belongs to the given product, so a response for a
     * different product leaves a pending buy protected from duplicate delivery.
     */
    private void cleanLocalPurchaseingObject(String productId) {
        if (this._purchaseing != null && productId.equals(this._purchaseing.getProducts().get(0))) {
            this._purchaseing = null;
        }
    }
    /**
     * Checks that Google Play services are available before building the billing client. When they
     * are not, it either asks Play services to resolve the problem and builds the client once that
     * task succeeds (when is_trying_start_googleservice is set), or reports the failure.
     * reportFailure also reaches createBillingClient as isReconnect, where it decides whether the
     * connection result is reported as init status; startHelper passes true and the web-shop path
     * in initialize passes false.
     */
    private void connectGoogleService(boolean reportFailure) {
        if (this.mCGPayment == null) {
            this.mCGPayment = CGPayment.getInstance();
        }

        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // The stored code is what popGoogleServiceUnableError shows in the error dialog; any
        // nonzero value means unavailable, since 0 is ConnectionResult.SUCCESS.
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
                // Resets the startHelper guard so the game can call startHelper again after this
                // failure.
                startHelperCount.getAndSet(0);
                popGoogleServiceUnableError(currentActivity, availability, googlePlayServicesAvailable);
            }

        } else {
            createBillingClient(currentActivity, reportFailure);
        }
    }
    /**
     * Consumes the purchase through consumeAsync, so the same in-app product can be bought again.
     * On success it reports consumption and a buy success, gives the buyer's fpid to the delegate,
     * sends BI and, when allowed, a Facebook purchase log, then clears the click id, the
     * unfinished entry and the resend counter. On failure it reports consume and buy failures with
     * GoogleBillingConsumeForInApp. biParams is the data object from the server response and gets
     * type, title and product_type added before the BI call.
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
        CGPayment.PaymentClickType clickType = getClickType(clickId);
        // Consumption goes by purchase token, so the token of this exact purchase is what is used
        // up.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            int responseCode = billingResult.getResponseCode();
            // A code of 0 is BillingResponseCode.OK.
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
                // Offline games receive the payload string as the result, while online games
                // receive the provider order id.
                if (ContextConstantUtils.IS_OFFLINE_GAMES) {
                    mCGPayment.sendResultToDelegateWithFpid(purchasedFpid, CGPayment.ResultType.PURCHASESUCCESS, productId, payload);
                } else {
                    mCGPayment.sendResultToDelegateWithFpid(purchasedFpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, productId, providerOrderId);
                }
                sendProcessParams("payment_buy_success", productId, "", providerOrderId, "", clickId, clickType, mRequestId, null);
                try {
                    biParams.put("type", "googleiap");
                    // Reads the title and type from mSkuDetails; consumePurchase already required
                    // this product to be present there.
                    ProductDetails pd = mSkuDetails.get(purchase.getProducts().get(0));
                    biParams.put("title", pd.getTitle());
                    biParams.put("product_type", pd.getProductType());
                    if (mCGPayment != null) {
                        mCGPayment.sendBiPayment(purchase.getProducts().get(0), purchase.getOrderId(), providerOrderId, biParams, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The Facebook log is sent only when enabled in config, when the product has
                // details, and when isSendFbPurchaseLog approves the is_test flag.
                if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getProducts().get(0)) && isSendFbPurchaseLog(biParams)) {
                    sendPurchaseLogToFacebook(productId);
                }
                // Clean-up runs only on success. A failed consume keeps the click id and
                // unfinished entry, so a later check can pick the purchase up again.
                deleteClickId(productId);
                if (mUnfinishedProds != null && mUnfinishedProds.size() > 0) {
                    mUnfinishedProds.remove(productId);
                }
                if (mResendCounter != null && mResendCounter.containsKey(purchase)) {
                    mResendCounter.remove(purchase);
                }
            } else {
                String debugMessage = billingResult.getDebugMessage();
                // The PaymentError carries product id, payload and provider id, so the game can
                // tie the failure to its order.
                CGError.PaymentError paymentError = new CGError.PaymentError(productId, payload);
                paymentError.setmProviderOrderId(obtainProviderId(purchase));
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

    /**
     * Returns the single instance created when the class loads.
     */
    public static CGGoogleiabHelper getInstance() {
        return instance;
    }

    /**
     * Runs only when backend_ensure is false. On the thread pool it sends consumable in-app
     * purchases, and non-consumables on the cancel-test list, to consumeInApp; everything else
     * (subscriptions and ordinary non-consumables) goes to consumeSubscription, which
     * acknowledges. With no ready client it reports consume and buy failures with
     * GoogleBillingClientIsNull.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject productAddition, final String orderId, final String originalJson) {
        final String purchasedPrdId = purchase.getProducts().get(0);
        final String clickId = getClickId(purchasedPrdId);
        if (billingClient != null && billingClient.isReady()) {
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    String productId = purchase.getProducts().get(0);
                    // Requires the product to be in mSkuDetails, since its type decides between
                    // consuming and acknowledging.
                    if (mSkuDetails.get(productId).getProductType().equals(BillingClient.ProductType.INAPP) && !isNonConsumpProduct(productId)) {
                        consumeInApp(purchase, productAddition, orderId, originalJson);
                    } else if (isTestNonConsumpCancelProduct(productId)) {
                        consumeInApp(purchase, productAddition, orderId, originalJson);
                    } else {
                        consumeSubscription(purchase, productAddition, orderId, originalJson);
                    }
                }
            });
        } else {
            // The delegate gets the provider id in the PaymentError so the game can match the
            // failure to its order.
            CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getProducts().get(0), "");
            //append googleiabProviderId
            paymentError.setmProviderOrderId(obtainProviderId(purchase));
            CGError error = CGError.GoogleBillingClientIsNull;
            error.setPaymentError(paymentError);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .className(LOG_TAG)
                    .methodName("consumePurchase")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .errorCode(error.getErrCode())
                    .logs("consumePurchase failed:" + error.toJsonString())
                    .build());
            sendProcessParams("payment_consume_fail", purchasedPrdId, "", orderId, "", clickId, getClickType(clickId), mRequestId, error);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            sendProcessParams("payment_buy_fail", purchasedPrdId, "", orderId, "", clickId, getClickType(clickId), mRequestId, error);
        }
    }


    /**
     * Acknowledges a purchase so the store keeps it owned without refunding it, which applies to
     * subscriptions and non-consumables. It acts only on a PURCHASED purchase that is not yet
     * acknowledged; for any other purchase only the opening log line is written. Success and
     * failure handling match consumeInApp, but use GoogleBillingConsumeForSub and pass
     * originalJson as the offline result.
     */
    private void consumeSubscription(final Purchase purchase, final JSONObject productAddition, final String orderId, final String originalJson) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("consumeSubscription")
                .eTag("payment-system-to-sdk-callback-buy")
                .eventParams(purchase.toString())
                .logs("consumeSubscription:" + purchase.getProducts().get(0))
                .build());
        final String purchasedPrdId = purchase.getProducts().get(0);
        final String clickId = getClickId(purchasedPrdId);
        final CGPayment.PaymentClickType clickType = getClickType(clickId);
        final String purchaseToken = purchase.getPurchaseToken();
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            sendProcessParams("payment_consume_success", purchasedPrdId, "", orderId, "", clickId, clickType, mRequestId, null);
                            String fpid = obtainPurchasedFpid(purchase);
                            if (ContextConstantUtils.IS_OFFLINE_GAMES) {
                                mCGPayment.sendResultToDelegateWithFpid(fpid, CGPayment.ResultType.PURCHASESUCCESS, purchasedPrdId, originalJson);
                            } else {
                                mCGPayment.sendResultToDelegateWithFpid(fpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, purchasedPrdId, orderId);
                            }
                            sendProcessParams("payment_buy_success", purchasedPrdId, "", orderId, "", clickId, clickType, mRequestId, null);
                            try {
                                productAddition.put("type", "googleiap");
                                ProductDetails skuDetail = mSkuDetails.get(purchase.getProducts().get(0));
                                productAddition.put("title", skuDetail.getTitle());
                                productAddition.put("product_type", skuDetail.getProductType());
                                if(CGGoogleiabHelper.this.mCGPayment != null)
                                    CGGoogleiabHelper.this.mCGPayment.sendBiPayment(purchase.getProducts().get(0), purchase.getOrderId(), orderId, productAddition, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // When the Facebook log is enabled but the is_test check refuses it,
                            // the skipped send is logged with the product id.
                            if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getProducts().get(0))) {
                                if (isSendFbPurchaseLog(productAddition)) {
                                    sendPurchaseLogToFacebook(purchasedPrdId);
                                }else {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                                            .className(LOG_TAG)
                                            .methodName("consumeSubscription")
                                            .eTag("payment-system-to-sdk-callback-buy")
                                            .eventParams(purchase.toString())
                                            .logs(String.format("facebook LogPurchase not send sku:%s", purchasedPrdId))
                                            .build());
                                }
                            }
                            // Removes the click id, the unfinished entry and the resend count only
                            // after a successful acknowledgement.
                            deleteClickId(purchasedPrdId);
                            if (mUnfinishedProds != null && mUnfinishedProds.containsKey(purchasedPrdId))
                                mUnfinishedProds.remove(purchasedPrdId);
                            if (mResendCounter != null && mResendCounter.containsKey(purchase))
                                mResendCounter.remove(purchase);
                        } else {
                            CGError error = CGError.GoogleBillingConsumeForSub;
                            String msg = billingResult.getDebugMessage();
                            error.setExtra(String.format("consume fail,code:%d,msg:%s", billingResult.getResponseCode(), TextUtils.isEmpty(msg) ? "" : msg));
                            CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getProducts().get(0), originalJson);
                            paymentError.setmProviderOrderId(obtainProviderId(purchase));
                            error.setPaymentError(paymentError);
                            sendProcessParams("payment_consume_fail", purchasedPrdId, "", orderId, "", clickId, clickType, mRequestId, error);
                            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                            sendProcessParams("payment_buy_fail", purchasedPrdId, "", orderId, "", clickId, clickType, mRequestId, error);
                            logDetailHint(responseCode);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns a new UUID stored in local storage under the product id, or "" when the id is null,
     * the unfinished map does not exist, or the product already has an unfinished purchase. For
     * example, buying product A with nothing pending stores a UUID under A, and getClickId(A)
     * returns it until deleteClickId(A).
     */
    private String createClickId(String productId) {
        String clickId = "";
        if (null != productId && mUnfinishedProds != null && !mUnfinishedProds.containsKey(productId)) {
            clickId = DeviceUtils.createUuid();
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), productId, clickId);
        }
        return clickId;
    }

    /**
     * Looks up local storage with the raw product id as the key and returns "" when nothing is
     * stored.
     */
    private String getClickId(String productId) {
        return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), productId, "");
    }

    /**
     * A null id is ignored; otherwise the stored click id for that product is removed.
     */
    private void deleteClickId(String productId) {
        if (null != productId) {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), productId);
        }
    }

    /**
     * Reports use this to show whether a stored click id existed: empty gives unknown, anything
     * else gives normal.
     */
    private CGPayment.PaymentClickType getClickType(String clickId) {
        if (TextUtils.isEmpty(clickId)) {
            return CGPayment.PaymentClickType.unknown;
        } else {
            return CGPayment.PaymentClickType.normal;
        }
    }

    /**
     * 建立billingclient链接
     *
     * @param isReconnect 是否为重连
     */
    final void createBillingClient(Activity activity, final boolean isReconnect) {
        // Builds the client with this helper as purchase listener, then starts the connection. If
        // the builder returned null it tries once more with the current activity, resets the
        // startHelper guard when isReconnect is true, and reports PAYINITFAIL if the second build
        // is also null.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .methodName("createBillingClient")
                .className(LOG_TAG)
                .eTag("createBillingClient")
                .logs("[diandian ] createBillingClient")
                .build());
        PendingPurchasesParams.Builder pendingPurchasesParams =
                PendingPurchasesParams.newBuilder();
        // Turns on pending one-time purchases, so purchases awaiting payment reach
        // onPurchasesUpdated and queries in the PENDING state.
        pendingPurchasesParams.enableOneTimeProducts();
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(pendingPurchasesParams.build())
                .build();
        if (billingClient == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("connectedGoogleService")
                    .className(LOG_TAG).eTag("payment-system-callback-init")
                    .logs("[diandian error] google iab reconnect billingClient")
                    .build());
            billingClient = BillingClient.newBuilder(ContextConstantUtils.getCurrentActivity())
                    .setListener(this)
                    .enablePendingPurchases(pendingPurchasesParams.build())
                    .build();
            // Only isReconnect true zeroes the guard here.
            resetStartHelper(isReconnect);
            if (billingClient == null) {
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.InitGoogleIabFailed);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .className(LOG_TAG).eTag("payment-system-callback-init")
                        .errorCode(CGError.InitGoogleIabFailed.getErrCode())
                        .logs("[diandian error] google iab connect error:billingClient is null")
                        .build()
                );
                return;
            }
        }
        // Connection runs on the thread pool, and isReconnect decides whether its result is
        // reported as init status.
        startConnection(isReconnect);
    }

    /**
     * Requests the store's billing config and, when a config comes back, saves its country code
     * and reports it. The response code is not checked; a null config does nothing. The client
     * must be non-null when this is called.
     */
    final void getBillingConfigAsync() {
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(
                params,
                new BillingConfigResponseListener() {
                    @Override
                    public void onBillingConfigResponse(
                            BillingResult billingResult,
                            BillingConfig billingConfig) {
                        // Process the result.
                        if(billingConfig != null){
                            String countryCode = billingConfig.getCountryCode();
                            saveCountryCode(countryCode);
                            sendSdkReportDot(countryCode);
                        }

                    }
                });
    }

    /**
     * Logs the product ids and forwards them to CGPayment.onNonPreOrderPurchasesCallback; nothing
     * is forwarded while mCGPayment is null.
     */
    private void nonPreorderPurchasesCallback(List<String> nonPreportOrderList) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                .methodName("nonPreorderPurchasesCallback")
                .className(LOG_TAG)
                .logs(String.format("nonPreorderPurchasesCallback_Callback:%s", new JSONArray(nonPreportOrderList)))
                .build());
        if (null != mCGPayment) {
            mCGPayment.onNonPreOrderPurchasesCallback(nonPreportOrderList);
        }
    }

    /**
     * Matches entries of the form uid=productId against the current user and product. For example,
     * entry 1001=gem_pack is true only when user 1001 asks about gem_pack. Null or empty lists
     * give false.
     */
    private boolean isTestNonConsumpCancelProduct(String productId) {
        if (mTestNonConsumeCannelList != null && mTestNonConsumeCannelList.size() > 0) {
            UserInfo user = ContextConstantUtils.getCurrentUser();
            String uid = user.getUid();
            for (String item : mTestNonConsumeCannelList) {
                String[] itemArray = item.split("=");
                if (itemArray[0].equals(uid) && itemArray[1].equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据google api 返回code 输出错误解析
     */
    final void logDetailHint(int code) {
        // OK is not an error, so no hint is logged.
        if (code == BillingClient.BillingResponseCode.OK) {
            return;
        }
        String hint = "";
        switch (code) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                hint = "user pressed back or canceled a dialog";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                hint = "play store service is not connected now,  \n it could Play Store have been updated in the background while your app was still running, please try again later.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                hint = "requested feature is not supported by Play Store on the current device, \nplease try to update google service";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                hint = "\n the version for the Billing API is not supported for the requested type  or the user is not eligible for in-app billing.";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                hint = "the user attempts to purchases a product that is not available for purchase,\nplease checkthe if product ID in your REQUEST_PURCHASE request is misspelled,\nor the product is not published in the application's product list";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                hint = "the user are trying to send in-app billing request, \nbut the application is not yet in its listing announcement com.Android.Vending.BILLING permissions.\nOr the application was not signed correctly, or that user sent a malformed request, \nsuch as a request that lacks a Bundle key or that uses an unrecognized request type";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                hint = "an error occurs during the API action being executed, \nif you try to buy an item yourself, which Google Wallet does not allow.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                hint = "the user attempts to purchases an item that they already own,\nplease try restart the game to get the item";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                hint = "the user attempts to consume an item that they do not currently own\uff0c\nplease check if there are unfinished orders.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                hint = "\n an error occurs in relation to the devices network connectivity, please check your device.";
                break;
            default:
                hint = "unknown error";
        }
        // Builds one line such as "google pay error hint! error code: <code> , error reason:
        // <hint>"; codes outside the switch get "unknown error".
        StringBuilder builder = new StringBuilder("google pay error hint! ");

        builder.append("error code: ").append(code);
        builder.append(" \uff0c error reason: ").append(hint);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .logs(builder.toString())
                .build());
    }

    private String obtainProviderId(Purchase aPurchase) {
        String googleiabProviderId = aPurchase.getAccountIdentifiers().getObfuscatedProfileId();
        if (!TextUtils.isEmpty(googleiabProviderId)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    String.format("getAccountIdentifiers providerId:%s", googleiabProviderId));
            return googleiabProviderId;
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "nothing");
            return null;
        }
    }

    private String obtainPurchasedFpid(Purchase aPurchase) {
        String purchasedFpid = aPurchase.getAccountIdentifiers().getObfuscatedAccountId();
        if (!TextUtils.isEmpty(purchasedFpid)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                    String.format("getAccountIdentifiers purchasedFpid:%s", purchasedFpid));
            return purchasedFpid;
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "nothing");
            return null;
        }
    }

    /**
     * A linear equality search; a null or empty list means no product is non-consumable.
     */
    private boolean isNonConsumpProduct(String productId) {
        if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() > 0) {
            for (String item : mNonConsumpProductIdsFormGame) {
                if (item.equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Allows the Facebook log when is_test is absent or not 1. A test order is allowed only for a
     * uid on the white list. The uid is searched with its quotes, so uid 100 does not match "1001"
     * in ["1001"]. A non-integer is_test throws inside the try and leaves isTest false.
     */
    private boolean isSendFbPurchaseLog(JSONObject productAddition) {
        boolean isTest = false;
        if (productAddition.has("is_test")) {
            try {
                isTest = productAddition.getInt("is_test") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!isTest) {
            return true;//不是test直接发送
        }
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String uid = userInfo == null ? "" : userInfo.getUid();
        if (mFbLogPurchaseTestList == null) {
            return false;
        }
        if (mFbLogPurchaseTestList.contains(String.format("\"%s\"", uid))) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("isSendFbPurchaseLog")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .eventParams(productAddition.toString())
                    .logs(String.format("facebook LogPurchase send in the test list uid:%s", uid))
                    .build());
            return true;//test列表中 , 发送
        }
        return false;
    }

    /**
     * Picks the base URL in this order: CGPayment's payment URL, then the stored
     * domain_key_payment_server_url, then mPaymentServerUrl (from config or the stored
     * payment_server_url, callback path removed and a slash ensured), then the first-domain URL
     * from CGPayment or storage, and finally "". Callers append a callback path to the result.
     */
    private String getPaymentServerUrl() {
        String paymentUrl = CGPayment.getInstance().getPaymentUrl();
        if (TextUtils.isEmpty(paymentUrl)) {
            paymentUrl = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                    "domain_key_payment_server_url", "");
        }
        if (!TextUtils.isEmpty(paymentUrl)) {
            return paymentUrl;
        }

        if (TextUtils.isEmpty(mPaymentServerUrl)) {
            if (!TextUtils.isEmpty(mPaymentServerUrl = LocalStorageUtils
                    .retrieve(ContextConstantUtils.getActiveContext(), "payment_server_url", ""))) {
                // A stored value that ends in callback/googleplayiap/ keeps only the part before
                // that path.
                mPaymentServerUrl = mPaymentServerUrl.replace(GOOGLEPLAY_IAP_CALLBACK, "");
            }
        }

        if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            // Changes the static field itself, so later calls return the value that already ends
            // with a slash.
            if (!mPaymentServerUrl.endsWith("/")) {
                mPaymentServerUrl = mPaymentServerUrl + "/";
            }
            return mPaymentServerUrl;
        }

        String firstDomainUrl = CGPayment.getInstance().getPaymentFirstDomainUrl();
        if (TextUtils.isEmpty(firstDomainUrl)) {
            firstDomainUrl = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                    "first_domain_key_payment_server_url", "");
        }
        if (!TextUtils.isEmpty(firstDomainUrl)) {
            return firstDomainUrl;
        }
        return "";
    }

    /**
     * Returns the recorded owned purchase for the product, or null when the id is null, the map is
     * not yet created, or no purchase is recorded.
     */
    private Purchase getUnfinishedDetails(String productId) {
        Purchase details = null;
        if (null != productId && mUnfinishedProds != null && mUnfinishedProds.containsKey(productId)) {
            details = mUnfinishedProds.get(productId);
        }
        return details;
    }

    /**
     * Reports PAYINITFAIL when Play services are unusable. When is_trying_start_googleservice is
     * set and the code is one the user can resolve, it first shows the Play services error dialog
     * and reports GoogleServiceUnavailableToPurchase; otherwise it reports
     * DeviceUnSupportGoogleService.
     */
    final void popGoogleServiceUnableError(Activity activity, GoogleApiAvailability apiAvailability, int resultCode) {
        // start google play service activity
        CGError err = CGError.DeviceUnSupportGoogleService;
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

    /**
     * Completes a verified purchase without consuming or acknowledging it: it gives the delegate
     * the success, reports buy success, sends BI, optionally logs to Facebook, then clears the
     * click id, the unfinished entry and the resend count. jsonObject is the server's data object
     * and gets type, title and product_type added before the BI call.
     */
    private void purchaseCompletedWithFpid(final String fpid, final Purchase purchase, JSONObject jsonObject, String providerId, String IAAResultStr) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .methodName("purchaseCompleted")
                .logs("start purchaseCompleted，IsBackendEnsure is true")
                .build());

        String skuId = purchase.getProducts().get(0);
        String clickId = getClickId(skuId);
        CGPayment.PaymentClickType clickType = getClickType(clickId);

        // Offline games receive the through-cargo string as the result, online games the provider
        // order id.
        if (ContextConstantUtils.IS_OFFLINE_GAMES) {
            mCGPayment.sendResultToDelegateWithFpid(fpid, CGPayment.ResultType.PURCHASESUCCESS, skuId, IAAResultStr);
        } else {
            mCGPayment.sendResultToDelegateWithFpid(fpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, skuId, providerId);
        }
        sendProcessParams("payment_buy_success", skuId, IAAResultStr, providerId, "", clickId, clickType, mRequestId, null);

        try {
            jsonObject.put("type", "googleiap");
            ProductDetails pd = mSkuDetails.get(purchase.getProducts().get(0));
            // Title and type are added only when details exist, so a purchase for an unloaded
            // product still completes.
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

        if (mIsFacebookPurchase && mSkuDetails.containsKey(purchase.getProducts().get(0))) {
            if (isSendFbPurchaseLog(jsonObject)) {
                sendPurchaseLogToFacebook(skuId);
            }
        }
        deleteClickId(skuId);
        if (mUnfinishedProds != null && !mUnfinishedProds.isEmpty()) {
            mUnfinishedProds.remove(skuId);
        }
        if (mResendCounter != null) {
            mResendCounter.remove(purchase);
        }
    }

    /**
     * Replaces a leading "$" with the ISO code when the two differ. Examples: "$4.99" with symbol
     * "$" and code "CAD" gives "CAD4.99"; with symbol "USD" and code "USD" it gives "USD$4.99"; a
     * price not starting with "$", or a null code, is returned unchanged.
     */
    private String replaceCurrencySymbol(String priceStr, String symbol, String isoCode) {
        String newStr = priceStr;
        if (priceStr.startsWith("$") && isoCode != null) {
            if (isoCode.equals(symbol)) {
                newStr = isoCode + priceStr;
            } else if (!priceStr.startsWith(isoCode)) {
                newStr = priceStr.replace("$", isoCode);
            }
        }
        return newStr;
    }

    /**
     * Queries details for every game id as the given type. An in-app response, successful or not,
     * always chains into the subscription query. The subscription response decides init: success
     * when either pass put any details into mSkuDetails, failure otherwise, followed by a report
     * of products the store could not fetch. A successful response also checks ongoing purchases
     * of that type when auto-completion is on and a user is signed in.
     */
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

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (mSkuDetails == null) {
                        // Normally created by startHelper already; sized to the id count plus one
                        // when created here.
                        mSkuDetails = new ConcurrentHashMap<>(mProductIdsFormGame.size() + 1);
                    }
                    if (mUnfetchedProductMap == null) {
                        mUnfetchedProductMap = new ConcurrentHashMap<>();
                    }
                    List<ProductDetails> productDetailsList = result.getProductDetailsList();
                    List<UnfetchedProduct> unfetchedProductList = result.getUnfetchedProductList();

                    // The library may return null lists; empty lists keep the loops below simple.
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

                    // Only the first product of this response is checked. For example, with a
                    // whitelist of USD and EUR and a first in-app product priced in JPY, the flag
                    // becomes false and buy refuses everything. When no price could be read,
                    // isoCode stays null, is not in the list, and clears the flag as well.
                    if (mCurrencyWhiteList != null && !mCurrencyWhiteList.isEmpty() && !productDetailsList.isEmpty()) {
                        ProductDetails pd = productDetailsList.get(0);
                        String isoCode = null;
                        if (type.equals(BillingClient.ProductType.INAPP) && pd.getOneTimePurchaseOfferDetails() != null) {
                            isoCode = pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        }
                        if (type.equals(BillingClient.ProductType.SUBS) && pd.getSubscriptionOfferDetails() != null && !pd.getSubscriptionOfferDetails().isEmpty()) {
                            ProductDetails.SubscriptionOfferDetails offerDetails = pd.getSubscriptionOfferDetails().get(0);
                            ProductDetails.PricingPhase pp = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                            isoCode = pp.getPriceCurrencyCode();
                        }
                        if (!mCurrencyWhiteList.contains(isoCode)) {
                            mIsInValideCount = false;
                        }
                    }

                    // Ids fetched in the subscription pass are added to those from the in-app
                    // pass, and a repeated id takes the later details.
                    for (ProductDetails item : productDetailsList) {
                        mSkuDetails.put(item.getProductId(), item);
                    }
                    for (UnfetchedProduct item : unfetchedProductList) {
                        mUnfetchedProductMap.put(item.getProductId(), item);
                    }

                    UserInfo currentUser = ContextConstantUtils.getCurrentUser();
                    if (isAutoCompleteUnfinishOrder && currentUser != null) {
                        // notifyDelegate is false here, so this only delivers undelivered
                        // purchases and does not report a list.
                        checkOngoingPurchases(type, false);
                    }
                } else {
                    // A failed in-app query still falls through to the subscription query below,
                    // so init is decided by that second pass.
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

                // The type chain: in-app first, then subscriptions, each on the billing callback
                // thread.
                if (BillingClient.ProductType.INAPP.equals(type)) {
                    requestDetailFromType(mProductIdsFormGame, BillingClient.ProductType.SUBS);
                } else if (BillingClient.ProductType.SUBS.equals(type)) {
                    if (mSkuDetails != null && !mSkuDetails.isEmpty()) {
                        // mapToProductDetailsString also removes every fetched id from
                        // mUnfetchedProductMap. An id that failed as in-app but succeeded as a
                        // subscription is therefore not reported as unfetched below.
                        String productList = mapToProductDetailsString(mSkuDetails, mUnfetchedProductMap);
                        startHelperCount.getAndSet(0);
                        // The only place that sets mHelperStarted to true; buy depends on it.
                        mHelperStarted = true;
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
                    // Unfetched products are reported after the init result, whether init
                    // succeeded or failed.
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

    /**
     * Checks that the game supplied product ids and that the client is ready, reporting
     * PAYINITFAIL and resetting the startHelper guard otherwise. It then starts the in-app detail
     * query on the thread pool.
     */
    final void requestSKUDetails() {
        CGError err = CGError.GoogleBillingProductListIsNullFormGame;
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

    /**
     * Clears isDeducted right away when there are no non-consumable ids; with such ids it clears
     * only on the second call. For example, after a purchase the first check makes deductCount 1
     * and the flag stays, and the second makes it 2, which clears the flag and the count.
     */
    private void resetDeductionState() {
        if (!isDeducted) return;
        if (mNonConsumpProductIdsFormGame == null || mNonConsumpProductIdsFormGame.size() == 0) {
            isDeducted = false;
            return;
        }
        if (deductCount.incrementAndGet() >= 2) {// reset only after the second check
            isDeducted = false;
            deductCount.getAndSet(0);
        }
    }


    /**
     * Only a true argument zeroes the startHelper guard.
     */
    final void resetStartHelper(boolean isNetWorkError) {
        if (isNetWorkError) {
            startHelperCount.getAndSet(0);
        }
    }

    /**
     * Stores the store country in the shared key-value map and in local storage under
     * privacy_country_code.
     */
    private void saveCountryCode(String countryCode) {
        ContextConstantUtils.setNormalKV("country_code_billing", countryCode);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "privacy_country_code", countryCode);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "country_code_billing:" + countryCode);
    }

    /**
     * Sends one payment RUM event for a step of the purchase flow. orderSource goes in as through
     * cargo, orderId as server id, and providerId as both provider id and request id. Amount and
     * currency come from the product details, and transaction id and state from any recorded
     * unfinished purchase. Empty click ids, null click types and null errors are left out.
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
                if (pd.getProductType().equals("inapp")) {
                    if (pd.getOneTimePurchaseOfferDetails() != null) {
                        // Amount is micros divided by one million, so 990000 micros gives "0.99".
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
                    try {
                        // The subscription price is read from the first offer's first phase; an
                        // empty offer list or a null value throws, which is caught and logged, and
                        // the event is sent without amount.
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
        // Adds the order id and state of the owned purchase, when one is recorded for the product.
        Purchase pd = getUnfinishedDetails(sku);
        if (pd != null) {
            builder.transactionId(pd.getOrderId()).state(pd.getPurchaseState());
        }
        CGRum.getInstance().sendEventAction(builder.build().getParamsJson(), RumChannel.Payment);

    }

    /**
     * Logs a purchase to Facebook with the product's price and currency. In-app prices come from
     * the one-time offer, subscription prices from the first offer's first phase; if these cannot
     * be read, price 0 and currency "" are sent. Without details for the product only an error is
     * logged.
     */
    private void sendPurchaseLogToFacebook(String skuId){

        ProductDetails pd = mSkuDetails.get(skuId);
        if (pd == null){
            LogUtil.terminal(new CGNormalReportLog.Builder(
                    LOG_TAG,
                    CGNormalReportLog.PAYMENT_MODULE
            )
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .className(LOG_TAG)
                    .methodName("sendPurchaseLogToFacebook")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(skuId)
                    .logs(String.format("sdkdetails list not has %s detail", skuId))
                    .build()
            );
        }else{
            String toFacebookLog;
            double price =0 ;
            String currency = "";
            boolean isInApp = pd.getProductType().equals("inapp");

            if (isInApp){
                if (pd.getOneTimePurchaseOfferDetails() != null) {
                    // For example, 4990000 micros becomes 4.99, sent as the string "4.99".
                    price = Double.valueOf(pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros()) / 1E6;
                    price = Double.valueOf(price);
                    currency = pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(
                            LOG_TAG,
                            CGNormalReportLog.PAYMENT_MODULE
                    )
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_inapp_pice :%s ,%s",skuId,"pd.getOneTimePurchaseOfferDetails()==null"))
                            .build()
                    );
                }
            }else {
                try {
                    price = Double.valueOf(pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()) / 1E6;
                    price = Double.valueOf(price);
                    currency = pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(
                            LOG_TAG,
                            CGNormalReportLog.PAYMENT_MODULE
                    )
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_sub_pice :%s",e.getMessage()))
                            .build()
                    );
                }
                }

            HashMap<String, String> params = new HashMap<>();
            try {
                // Invoked by reflection so this module builds and runs without the Facebook helper
                // class; if the class or method is absent, the exception is caught and logged.
                ReflectionUtils.invokeInstanceMethod(
                        "com.caltanix.sdk.social.facebook.CGFacebookHelper",
                        "logPurchase",
                        new Class[]{String.class, String.class, HashMap.class},
                        new Object[]{String.valueOf(price), currency, params});
                toFacebookLog = String.format("%s detail, amount:%s, currency:%s ", skuId,String.valueOf(price),currency);
                LogUtil.terminal(new CGNormalReportLog.Builder(
                        LOG_TAG,
                        CGNormalReportLog.PAYMENT_MODULE
                )
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .className(LOG_TAG)
                        .methodName("sendPurchaseLogToFacebook")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(skuId)
                        .logs(toFacebookLog)
                        .build()
                );
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(
                        LOG_TAG,
                        CGNormalReportLog.PAYMENT_MODULE
                )
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .className(LOG_TAG)
                        .methodName("sendPurchaseLogToFacebook")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(skuId)
                        .logs(String.format("CGFacebookHelper module not support(%s)", e.fillInStackTrace()))
                        .build()
                );
            }
        }
    }

    /**
     * Sends a purchase to the payment server for verification. On status 1 it completes the
     * purchase (backend_ensure) or consumes it, unless the server reports it as repeated or
     * shouldConsume is false. Any other status reports PURCHASEFAIL. A null response reports
     * PURCHASEFAIL without retrying, while an unparsable response or a network error calls this
     * method again. Each call raises the purchase's resend count: calls one to three see 0, 1 and
     * 2 and send, and the fourth sees 3, reports FailedToConnectPaymentServer and drops the count.
     */
    private void sendRequest(final Purchase purchase, final boolean shouldConsume){
        int resendCount = 0;
        String productId = "";
        if(this.mResendCounter.containsKey(purchase)){
            resendCount = this.mResendCounter.get(purchase);
        }

        UserInfo userInfo = ContextConstantUtils.getCurrentUser();

        // An empty provider id becomes "", so the request and reports always carry a string.
        String providerOrderId = obtainProviderId(purchase);
        if (TextUtils.isEmpty(providerOrderId)){
            providerOrderId = "";
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("sendRequest provider_order_id :%s",providerOrderId ));


        productId = purchase.getProducts().get(0);
        String clickIdParam = getClickId(productId);
        CGPayment.PaymentClickType cpc = CGPayment.PaymentClickType.normal;

        final CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getProducts().get(0),"");
        final String sku = productId;
        paymentError.setmProviderOrderId(obtainProviderId(purchase));
        // Each attempt gets its own request id, which the server's provider_order_id replaces on a
        // reply.
        mRequestId = DeviceUtils.createUuid();

        // The count is stored before the limit check, so the attempt that reaches the limit also
        // records one more before its entry is removed.
        mResendCounter.put(purchase, resendCount + 1);

        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequest signedData:" + signedData);
        if (!TextUtils.isEmpty(signedData)){
            // Reads purchaseState from the signed JSON with Gson. A value of 4 ends the attempt
            // with GoogleIabDebiting and no server request.
            JsonObject jsonObject = JsonParser.parseString(signedData).getAsJsonObject();
            if (jsonObject.has("purchaseState")){
                //停滞 PurchaseState: 4
                if (4 == jsonObject.get("purchaseState").getAsInt()){
                    CGError debiting = CGError.GoogleIabDebiting;
                    debiting.setPaymentError(paymentError);

                    //********上报开始
                    LogUtil.terminal(new CGNormalReportLog.Builder(
                            LOG_TAG,
                            CGNormalReportLog.PAYMENT_MODULE
                    )
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .errorCode(debiting.getErrCode())
                            .logs(String.format("Send request failed:%s ,current uid:%s", debiting.toJsonString(),(userInfo != null? userInfo.getUid():"null")))
                            .build()
                    );

                    mCGPayment.sendResultToDelegateWithFpid(obtainPurchasedFpid(purchase), CGPayment.ResultType.PURCHASEFAIL, debiting);
                    // This failure report carries an empty click id and the error click type.
                    sendProcessParams("payment_buy_fail", productId, "", obtainProviderId(purchase), "", ""
                            , CGPayment.PaymentClickType.error,"",debiting);
                    return ;
                }
            }
        }

        sendProcessParams("payment_verification_start", productId, "", providerOrderId, "", clickIdParam, cpc,mRequestId,null);
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:"+providerOrderId);

        // Limit reached: the purchase is reported as failed to the buyer's fpid and its count is
        // removed, so a later check starts from zero.
        if (resendCount == 3) { //re-send limit
            CGError failedToPaymentServer = CGError.FailedToConnectPaymentServer;
            failedToPaymentServer.setPaymentError(paymentError);

            //********上报开始
            LogUtil.terminal(new CGNormalReportLog.Builder(
                    LOG_TAG,
                    CGNormalReportLog.PAYMENT_MODULE
            )
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .className(LOG_TAG)
                    .methodName("sendRequest")
                    .eTag("payment-server-to-sdk-callback-buy")
                    .errorCode(failedToPaymentServer.getErrCode())
                    .logs(String.format("Send request failed:%s ,current uid:%s", failedToPaymentServer.toJsonString(),(userInfo != null? userInfo.getUid():"null")))
                    .build()
            );

            mCGPayment.sendResultToDelegateWithFpid(obtainPurchasedFpid(purchase), CGPayment.ResultType.PURCHASEFAIL, failedToPaymentServer);
            sendProcessParams("payment_buy_fail", productId, "", providerOrderId, "", clickIdParam, cpc,mRequestId,failedToPaymentServer);
            // remove token from the resend caches
            if(mResendCounter != null){
                if(mResendCounter.containsKey(purchase)){
                    mResendCounter.remove(purchase);
                }
            }
            return;
        }

        //send iap request to ddp_payment_server

        String obfuscated_account_id = purchase.getAccountIdentifiers().getObfuscatedAccountId();

        HashMap<String, String> map = new HashMap<>();
        map.put("appid", mPaymentAppId);
        // Verification runs under the buyer's account when the purchase carries one, and otherwise
        // under the signed-in user.
        map.put("uid", TextUtils.isEmpty(obfuscated_account_id) ? ContextConstantUtils.getCurrentUser().getUid(): obfuscated_account_id);
        map.put("product_id", productId);
        // Here cg_request_id is the provider order id; sendRequestFromOutSide sends a fresh UUID
        // instead.
        map.put("cg_request_id", providerOrderId);
        map.put("signature", signature);
        map.put("signed_data", signedData);

        // The extra is a String, not GooglePlayIAPData, so the BI price comes from mSkuDetails.
        JsonObject jsonBiData = createBaseDateToBiPayment(productId, providerOrderId.toString());

        map.put("bi_data", jsonBiData.toString());
        if(mGooglePublisher != null  && !TextUtils.isEmpty(mGooglePublisher) ) {
            map.put("google_publisher", mGooglePublisher);
        }
        map.put("service_name", "google-iab-request");
        map.put("sdk_version", ContextConstantUtils.getSdkVersion());
        if (!TextUtils.isEmpty(providerOrderId))
            map.put("provider_order_id", providerOrderId);
        // amount and currency_code are sent only for products with details, using micros divided
        // by one million, for example 1990000 becoming "1.99".
        if(mSkuDetails.containsKey(productId)){
            ProductDetails pd = mSkuDetails.get(productId);
            boolean isInApp = pd.getProductType().equals("inapp");

            if (isInApp){
                if (pd.getOneTimePurchaseOfferDetails() != null) {
                    double price = Double.valueOf(mSkuDetails.get(productId).getOneTimePurchaseOfferDetails().getPriceAmountMicros()) / 1E6;
                    map.put("amount", String.valueOf(Double.valueOf(price)));
                    map.put("currency_code", pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(
                            LOG_TAG,
                            CGNormalReportLog.PAYMENT_MODULE
                    )
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_inapp_pice :%s ,%s",productId,"pd.getOneTimePurchaseOfferDetails()==null"))
                            .build()
                    );
                }
            }else {
                try {
                    double price = Double.valueOf(pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()) / 1E6;
                    map.put("amount", String.valueOf(Double.valueOf(price)));
                    map.put("currency_code", pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(
                            LOG_TAG,
                            CGNormalReportLog.PAYMENT_MODULE
                    )
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequestfromOutSide")
                            .eTag("get_pice")
                            .logs(String.format("sendRequestfromOutSide get_sub_pice :%s",e.getMessage()))
                            .build()
                    );
                }
            }
        }
        map.put("click_id", clickIdParam);

        // Tells the server whether the client will leave the purchase unconsumed and rely on the
        // server.
        map.put("backend_ensure", this.mIsBackendEnsure ? "true" : "false");
        final String feekOrderIdParam = providerOrderId;

        //********上报开始--开始向发送到搭建的payment-server
        LogUtil.terminal(new CGNormalReportLog.Builder(
                LOG_TAG,
                CGNormalReportLog.PAYMENT_MODULE
        )
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-buy")
                .logs("Buy sendRequest parameters = " + map.toString())
                .build()
        );

        // The base comes from getPaymentServerUrl, so a domain change made by
        // retryCheckPaymentDomain applies to the next attempt.
        CGJsonRequest request = new CGJsonRequest(getPaymentServerUrl() + GOOGLEPLAY_IAP_CALLBACK,
            map,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                //********上报开始--payment-server返回成功结果
                    if (response == null) {
                        CGError unsuccessfulPaymentResponsedata = CGError.UnsuccessfulPaymentResponsedata;
                        unsuccessfulPaymentResponsedata.setPaymentError(paymentError);
                        unsuccessfulPaymentResponsedata.setExtra("response is null");
                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, unsuccessfulPaymentResponsedata);
                        return;
                    }

                    try {
                        paymentError.setOriginalResponse(response.toString());
                        JSONObject jsonObj = response.optJSONObject("data");
                        String through_cargo = "";
                        if (null != jsonObj) {
                            String serOrderId = jsonObj.optString("provider_order_id");
                            if(!TextUtils.isEmpty(serOrderId)) {
                                // From here on, reports for this purchase carry the server's
                                // provider order id.
                                mRequestId = serOrderId;
                            }
                            through_cargo = jsonObj.optString("through_cargo", "");

                        }

                        // Cleared before the status is read, so after any reply the product is
                        // again open to checkOngoingPurchases.
                        cleanLocalPurchaseingObject(sku);

                        // getInt throws when status is missing, which lands in the catch block and
                        // resends.
                        int status = response.getInt("status");
                        if (status == 1) {
                            //********上报开始--payment-server返回成功结果,解析OK，随后修改消息状态
                            LogUtil.terminal(new CGNormalReportLog.Builder(
                                    LOG_TAG,
                                    CGNormalReportLog.PAYMENT_MODULE
                            )
                                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .className(LOG_TAG)
                                    .methodName("sendRequest")
                                    .eTag("payment-server-to-sdk-callback-buy")
                                    .eventParams(map.toString())
                                    .currentState("success")
                                    .logs("Request sent, try to consume purchase"+jsonObj.toString())
                                    .build()
                            );
                            sendProcessParams("payment_verification_success", sku,through_cargo,feekOrderIdParam,"",clickIdParam, cpc,mRequestId,null);

                            String  reason = response.optString("reason", "");
                            // "repeated" means the server already handled this purchase; nothing
                            // is completed or consumed and the delegate gets no success here.
                            if(!TextUtils.isEmpty(reason) && reason.equals("repeated"))
                                return;     //need not to consume
                            // paymentServerApi passes false, so its purchases are only verified.
                            if(shouldConsume) {
                                if(mIsBackendEnsure){
                                    purchaseCompleted(purchase, jsonObj, feekOrderIdParam, through_cargo);
                                }else {
                                    consumePurchase(purchase, jsonObj, feekOrderIdParam, through_cargo);
                                }
                            }
                        } else {
                            //********上报开始--返回错误,取消消息发送
                            CGError unsuccessfulPaymentResponsedata = CGError.UnsuccessfulPaymentResponsedata;
                            unsuccessfulPaymentResponsedata.setPaymentError(paymentError);
                            unsuccessfulPaymentResponsedata.setExtra(response.toString());

                            sendProcessParams("payment_verification_fail", sku,"",feekOrderIdParam,"",clickIdParam, cpc,mRequestId,unsuccessfulPaymentResponsedata);
                            LogUtil.terminal(new CGNormalReportLog.Builder(
                                    LOG_TAG,
                                    CGNormalReportLog.PAYMENT_MODULE
                            )
                                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.m)
                                    .className(LOG_TAG)
                                    .methodName("sendRequest")
                                    .eTag("payment-server-to-sdk-callback-buy")
                                    .eventParams(map.toString())
                                    .errorCode(unsuccessfulPaymentResponsedata.getErrCode())
                                    .logs(String.format("Google iab Failed to send request from dd payment server ,response:%s--sku:%s--orderid:%s---through_cargo:%s --- uid:%s", response.toString(),purchase.getProducts().get(0),purchase.getOrderId(),feekOrderIdParam,(userInfo != null? userInfo.getUid():"null")))
                                    .build()
                            );

                            mCGPayment.sendResultToDelegateWithFpid(obtainPurchasedFpid(purchase), CGPayment.ResultType.PURCHASEFAIL, unsuccessfulPaymentResponsedata);
                            sendProcessParams("payment_buy_fail", sku, "", feekOrderIdParam, "", clickIdParam, cpc, mRequestId, unsuccessfulPaymentResponsedata);
                        }
                    } catch (JSONException e) {
                        //********上报开始--payment-server返回成功结果,解析错误
                        LogUtil.terminal(new CGNormalReportLog.Builder(
                                LOG_TAG,
                                CGNormalReportLog.PAYMENT_MODULE
                        )
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(map.toString())
                                .logs("Send request failed, try to re-send")
                                .build()
                        );
                        e.printStackTrace();
                        sendProcessParams("payment_verification_fail", sku, "",feekOrderIdParam,"",clickIdParam, cpc,mRequestId,CGError.FailedToParsePaymentResponse);
                        //keep sending again til gets back successful result...
                        sendRequest(purchase, shouldConsume);
                    }
                }
            },
           new Response.ErrorListener() {
               @Override
               public void onErrorResponse(VolleyError error) {
                   cleanLocalPurchaseingObject(sku);
                   //********上报开始--上报错误
                   error.printStackTrace();
                   // When the server answered with an error status, its body is decoded as UTF-8
                   // and logged with the status code.
                   if(error.networkResponse != null) {
                       try {
                           String messageBody = new String(error.networkResponse.data, "UTF-8");
                           LogUtil.terminal(new CGNormalReportLog.Builder(
                                   LOG_TAG,
                                   CGNormalReportLog.PAYMENT_MODULE
                           )
                                   .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                   .logType(CGLog.LogType.rum)
                                   .logLevel(CGLog.LogLevel.m)
                                   .className(LOG_TAG)
                                   .methodName("sendRequest")
                                   .eTag("payment-server-to-sdk-callback-buy")
                                   .eventParams(map.toString())
                                   .logs(String.format("Send request failed, try to re-send\n, statusCode:%d, message:%s", error.networkResponse.statusCode, messageBody))
                                   .build()
                           );
                       } catch (Exception e) {
                           e.fillInStackTrace();
                       }
                   }else{
                       LogUtil.terminal(new CGNormalReportLog.Builder(
                               LOG_TAG,
                               CGNormalReportLog.PAYMENT_MODULE
                       )
                               .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                               .logType(CGLog.LogType.rum)
                               .logLevel(CGLog.LogLevel.m)
                               .className(LOG_TAG)
                               .methodName("sendRequest")
                               .eTag("payment-server-to-sdk-callback-buy")
                               .eventParams(map.toString())
                               .logs(String.format("Send request failed, try to re-send\n, message:%s", error.toString()))
                               .build()
                       );
                   }
                   // Lets CGPayment re-check the payment domain before the resend.
                   CGPayment.getInstance().retryCheckPaymentDomain();

                   sendProcessParams("payment_verification_fail", sku,"",feekOrderIdParam,"",clickIdParam, cpc,mRequestId,CGError.UnsuccessfulPaymentResponsedata);
                   //keep sending again til gets back successful result.
                   sendRequest(purchase, shouldConsume);
               }
            }
        );

        NetworkExtendedParameters parameters = new NetworkExtendedParameters();
        parameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        request.setNetworkExtendedParameters(parameters);
        // The auth signature is computed over this map, so every parameter must be put before this
        // line.
        request.setAuth(EncryptionUtils.makeSignatureV3(map));
        // Queues the request; the listeners above run when the response arrives.
        NetworkUtils.add(request);
    }

    /**
     * Verifies a purchase supplied as GooglePlayIAPData with the same count limit and retries as
     * sendRequest, but only logs the outcome. It makes no delegate calls and no process reports,
     * and never completes or consumes. Amount and currency come from productData rather than from
     * product details, and cg_request_id is a fresh UUID.
     */
    private void sendRequestFromOutSide(Purchase purchase, GooglePlayIAPData productData) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequestFromOutSide:" + purchase.toString());
        int resendCount = 0;
        if (mResendCounter.get(purchase) != null) {
            resendCount = mResendCounter.get(purchase);
        }
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String sku = purchase.getProducts().get(0);
        CGError.PaymentError error = new CGError.PaymentError(purchase.getProducts().get(0), "");

        String requestId = DeviceUtils.createUuid();
        mResendCounter.put(purchase, resendCount + 1);
        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequestFromOutSide signedData:" + signedData);

        if (!TextUtils.isEmpty(signedData)) {
            JsonObject jsonSignedData = JsonParser.parseString(signedData).getAsJsonObject();
            if (jsonSignedData.has("purchaseState")) {
                int purchaseState = jsonSignedData.get("purchaseState").getAsInt();
                if (4 == purchaseState) {  // purchaseState 4 is reported as GoogleIabDebiting and not sent to the server
                    CGError sdkError = CGError.GoogleIabDebiting;
                    sdkError.setPaymentError(error);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .errorCode(sdkError.getErrCode())
                            .logs(String.format("Send request failed:%s ,current uid:%s", sdkError.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                            .build());

                    return;
                }
            }
        }

        // The fourth call for the same Purchase object stops here, logging and removing the count.
        if (resendCount == 3) {
            CGError sdkError = CGError.FailedToConnectPaymentServer;
            sdkError.setPaymentError(error);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .className(LOG_TAG)
                    .methodName("sendRequest")
                    .eTag("payment-server-to-sdk-callback-buy")
                    .errorCode(sdkError.getErrCode())
                    .logs(String.format("Send request failed:%s ,current uid:%s", sdkError.toJsonString(), userInfo != null ? userInfo.getUid() : "null"))
                    .build());
            if (mResendCounter != null) {
                mResendCounter.remove(purchase);
            }
            return;
        }

        String patternId = purchase.getAccountIdentifiers().getObfuscatedAccountId();

        final HashMap<String, String> params = new HashMap<>();
        params.put("appid", mPaymentAppId);
        params.put("uid", TextUtils.isEmpty(patternId) ? ContextConstantUtils.getCurrentUser().getUid() : patternId);
        params.put("product_id", sku);
        params.put("cg_request_id", requestId);
        params.put("signature", signature);
        params.put("signed_data", signedData);
        // The GooglePlayIAPData extra overrides amount and currency in bi_data.
        JsonObject jObj = createBaseDateToBiPayment(sku, productData);
        params.put("bi_data", jObj.toString());
        if (!TextUtils.isEmpty(mGooglePublisher)) {
            params.put("google_publisher", mGooglePublisher);
        }
        params.put("service_name", "google-iab-request");
        params.put("amount", productData.amount);
        params.put("currency_code", productData.currencyCode);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .methodName("sendRequest")
                .eTag("payment-server-to-sdk-callback-buy")
                .logs("Buy sendRequest parameters = " + params.toString())
                .build());

        String url = getPaymentServerUrl() + GOOGLEPLAY_IAP_CALLBACK;
        CGJsonRequest request = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A null response leaves status at 0 and goes down the failure-log branch
                    // without a retry.
                    int status = 0;
                    if (response != null) {
                        status = response.getInt("status");
                    }
                    CGNormalReportLog.Builder logBuilder;
                    if (status == 1) {
                        // getJSONObject throws when data is missing, which lands in the catch
                        // block and resends.
                        JSONObject data = response.getJSONObject("data");
                        logBuilder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .currentState("success")
                                .logs("Request sent, try to consume purchase" + data.toString());

                    } else {
                        CGError sdkError = CGError.UnsuccessfulPaymentResponsedata;
                        sdkError.setPaymentError(error);
                        if (response != null) {
                            sdkError.setExtra(response.toString());
                        }
                        logBuilder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .errorCode(sdkError.getErrCode())
                                .logs(String.format("Google iab Failed to send request from northwind payment server ,response:%s--sku:%s--orderid:%s---through_cargo:%s --- uid:%s", response != null ? response.toString() : "null", purchase.getProducts().get(0), purchase.getOrderId(), "", userInfo != null ? userInfo.getUid() : "null"));
                    }
                    LogUtil.terminal(logBuilder.build());

                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(params.toString())
                            .logs("Send request failed, try to re-send")
                            .build());
                    e.printStackTrace();
                    // Only parse errors and network errors resend; a failure status is just
                    // logged.
                    sendRequestFromOutSide(purchase, productData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    try {
                        String temp = new String(networkResponse.data, "UTF-8");
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .className(LOG_TAG)
                                .methodName("sendRequest")
                                .eTag("payment-server-to-sdk-callback-buy")
                                .eventParams(params.toString())
                                .logs(String.format("Send request failed, try to re-send\n, statusCode:%s, message:%s", error.networkResponse.statusCode, temp))
                                .build());

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .className(LOG_TAG)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-buy")
                            .eventParams(params.toString())
                            .logs(String.format("Send request failed, try to re-send\n, message:%s", error.toString()))
                            .build());
                }
                // Lets CGPayment re-check the payment domain before the resend.
                CGPayment.getInstance().retryCheckPaymentDomain();
                sendRequestFromOutSide(purchase, productData);
            }
        });
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        request.setNetworkExtendedParameters(extendedParameters);
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    /**
     * Sends the store country, device name and game language as a country_code report dot to the
     * BI module, invoked by reflection.
     */
    private void sendSdkReportDot(String code) {
        JsonObject properties = new JsonObject();
        properties.addProperty("country_code", code);
        properties.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());
        properties.addProperty("lang", LanguageResourceUtils.getGameLanguageCode());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("sendSdkReportDot")
                .logs("[SDK-Report] country_code：" + code)
                .build());
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "sdkReportDot", new Class[]{String.class, JsonObject.class}, new Object[]{"country_code", properties});
    }

    /**
     * Starts the billing connection on the thread pool. On OK it fetches and reports the ISO
     * region code, and when shouldCarryInitPaymentStatus is true it raises the startHelper guard
     * and asks CGPayment to start pay init. A failed setup with that flag resets the guard and
     * reports GoogleIabConnectionFailed. A disconnect is only logged and nothing reconnects here.
     */
    final void startConnection(boolean shouldCarryInitPaymentStatus) {
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startConnection:" + shouldCarryInitPaymentStatus);
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            int responseCode = billingResult.getResponseCode();
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onBillingSetupFinished:" + responseCode + "::" + billingResult.getDebugMessage());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                getISORegionCode(new CGResultCallback<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        if (result != null) {
                                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.d)
                                                    .methodName("country_code")
                                                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                                    .logs("[northwind code] country_code:" + result)
                                                    .build());
                                            sendSdkReportDot(result);
                                        }
                                    }

                                    @Override
                                    public void onFailed(CGError error) {
                                    }
                                });

                                if (shouldCarryInitPaymentStatus) {
                                    // After startHelper's own increment the guard becomes 2; any
                                    // nonzero value keeps startHelper from running again until a
                                    // later step resets it.
                                    startHelperCount.getAndIncrement();
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "google iab service want call start init, count：" + startHelperCount.get());
                                    mCGPayment.shouldStartPayInit();
                                }
                            } else {
                                if (shouldCarryInitPaymentStatus) {
                                    startHelperCount.getAndSet(0);
                                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.GoogleIabConnectionFailed);
                                }
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onBillingServiceDisconnected");
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .className(LOG_TAG)
                                    .methodName("billingServiceDisconnected")
                                    .eTag("payment-server-to-sdk-callback-buy")
                                    .logs("Google iab service disconnected")
                                    .build());
                        }
                    });
                }
            });
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .className(LOG_TAG)
                    .methodName("connectedGoogleService")
                    .eTag("payment-system-callback-init")
                    .errorCode(CGError.GoogleIabConnectionFailed.getErrCode())
                    .logs("[northwind error] google iab connect error:" + e.getMessage())
                    .build());
            if (shouldCarryInitPaymentStatus) {
                startHelperCount.getAndSet(0);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.GoogleIabConnectionFailed);
            }
        }
    }

    /**
     * Empties the unfinished map at once, then refills it from the in-app and subscription queries
     * whose answers arrive later. A lookup right after the call sees only entries from queries
     * that have already answered. Non-OK responses add nothing.
     */
    private void updateUnfinishedDetails() {
        if (mUnfinishedProds == null) {
            mUnfinishedProds = new ConcurrentHashMap<>();
        } else {
            mUnfinishedProds.clear();
        }
        String[] types = new String[]{BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS};
        for (String type : types) {
            QueryPurchasesParams inappPurchases = QueryPurchasesParams.newBuilder().setProductType(type).build();
            billingClient.queryPurchasesAsync(inappPurchases, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }
                    for (Purchase purchase : list) {
                        mUnfinishedProds.put(purchase.getProducts().get(0), purchase);
                    }
                }
            });
        }

    }

    /**
     * Buy without a server id.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public synchronized void buy(String sku, String throughCargo) {
        buy(sku, null, throughCargo);
    }

    /**
     * Runs a purchase in steps. It checks sign-in, repeat clicks, existing ownership, details,
     * client readiness, currency, init state and that the product is known, reporting start and
     * fail events and PURCHASEFAIL on the first check that fails. It then uploads the order
     * payload through CGPayment and launches the billing flow with the returned string as offer
     * token. The flow's outcome arrives later in onPurchasesUpdated.
     */
    public synchronized void buy(String productId, String serverId, String throughCargo) {
        if (mCGPayment == null) {
            return;
        }
        CGError.PaymentError loginError = new CGError.PaymentError(productId, throughCargo);
        if (TextUtils.isEmpty(mUid)) {
            CGError tipErr = CGError.UnsuccessfulPaymentUnLogin;
            tipErr.setPaymentError(loginError);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
            sendProcessParams(
                    "payment_buy_fail",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    tipErr
            );
            return;
        }
        // buyCount is reset on failure and in onPurchasesUpdated. A call while it is already above
        // zero that comes within 10 seconds is refused: with integer seconds, a second call after
        // 9.9 s gives 9 and fails, while one after 10.2 s gives 10 and proceeds.
        if (buyCount.incrementAndGet() > 1) {
            if ((System.nanoTime() - buyTime) / 1000000000L < 10) {
                sendProcessParams(
                        "payment_buy_start",
                        mBuyProductid,
                        throughCargo,
                        "",
                        serverId,
                        "",
                        CGPayment.PaymentClickType.normal,
                        "",
                        null
                );
                CGError tipErr = CGError.ProductInPurchase;
                tipErr.setPaymentError(loginError);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
                sendProcessParams(
                        "payment_buy_fail",
                        mBuyProductid,
                        throughCargo,
                        "",
                        serverId,
                        "",
                        CGPayment.PaymentClickType.duplicate,
                        "",
                        CGError.ProductInPurchase
                );
                return;
            }
        }
        // The timestamp is recorded only after the repeat check passes.
        buyTime = System.nanoTime();
        updateUnfinishedDetails();

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("buy")
                .eTag("payment-call-buy")
                .className(LOG_TAG)
                .eventParams(
                        String.format(
                                "productId = %s serverId = %s throughCargo = %s",
                                productId,
                                serverId,
                                throughCargo
                        )
                )
                .logs(
                        String.format(
                                "buy with productId = %s serverId = %s  throughCargo = %s",
                                productId,
                                serverId,
                                throughCargo
                        )
                )
                .build());

        // A product that already has a recorded owned purchase is refused with ProductHasPurchase,
        // leaving delivery to the ongoing-purchase path.
        if (getUnfinishedDetails(productId) != null) {
            sendProcessParams(
                    "payment_buy_start",
                    mBuyProductid,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.purchased,
                    "",
                    null
            );
            CGError tipErr = CGError.ProductHasPurchase;
            tipErr.setPaymentError(loginError);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
            buyCount.getAndSet(0);
            sendProcessParams(
                    "payment_buy_fail",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.purchased,
                    "",
                    CGError.ProductInPurchase
            );
            return;
        }
        // A leftover click id from an earlier attempt is removed, so the click id created below
        // belongs to this buy.
        if (!TextUtils.isEmpty(getClickId(productId))) {
            deleteClickId(productId);
        }
        UserInfo curUser = ContextConstantUtils.getCurrentUser();

        if (mSkuDetails == null || mSkuDetails.isEmpty()) {
            CGError tipErr = CGError.InitGoogleIabFailed;
            tipErr.setPaymentError(loginError);
            sendProcessParams(
                    "payment_buy_start",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    null
            );
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
            buyCount.getAndSet(0);
            sendProcessParams(
                    "payment_buy_fail",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    tipErr
            );
            return;
        }

        // This check reports the failure but does not return, so the checks below still run.
        if (curUser == null) {
            CGError tipErr = CGError.UnsuccessfulPaymentUnLogin;
            tipErr.setPaymentError(loginError);
            sendProcessParams(
                    "payment_buy_start",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    null
            );
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
            sendProcessParams(
                    "payment_buy_fail",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    tipErr
            );
        }


        // Reads the static client once for the readiness test.
        BillingClient _billingClient = billingClient;

        if (_billingClient == null || !_billingClient.isReady()) {

            CGError tipErr = CGError.GoogleBillingClientIsNull;
            tipErr.setPaymentError(loginError);
            sendProcessParams(
                    "payment_buy_start",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    null
            );
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
            buyCount.getAndSet(0);
            sendProcessParams(
                    "payment_buy_fail",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    tipErr
            );


            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(
                            String.format(
                                    "productId = %s serverId = %s throughCargo = %s",
                                    productId,
                                    serverId,
                                    throughCargo
                            )
                    )
                    .errorCode(tipErr.getErrCode())
                    .logs(
                            String.format(
                                    "Google billing fail:%s,uid:%s",
                                    tipErr.toJsonString(),
                                    null != curUser ? curUser.getUid() : "null"
                            )
                    )
                    .build());

            return;
        }
        if (!mIsInValideCount) {
            CGError tipErr = CGError.UnsuccessfulPaymentCurrencyUnAvailable;
            tipErr.setPaymentError(loginError);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(
                            String.format(
                                    "productId = %s serverId = %s throughCargo = %s",
                                    productId,
                                    serverId,
                                    throughCargo
                            )
                    )
                    .errorCode(tipErr.getErrCode())
                    .logs(
                            String.format(
                                    "Google billing fail:%s,uid:%s",
                                    tipErr.toJsonString(),
                                    null != curUser ? curUser.getUid() : "null"
                            )
                    )
                    .build());

            sendProcessParams(
                    "payment_buy_start",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    null
            );
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
            buyCount.getAndSet(0);
            sendProcessParams(
                    "payment_buy_fail",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    tipErr
            );
            return;
        }
        if (!this.mHelperStarted) {
            CGError tipErr = CGError.GoogleIabFailedToBuy;
            tipErr.setPaymentError(loginError);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(
                            String.format(
                                    "productId = %s serverId = %s throughCargo = %s",
                                    productId,
                                    serverId,
                                    throughCargo
                            )
                    )
                    .errorCode(tipErr.getErrCode())
                    .logs(
                            String.format(
                                    "Google billing fail:%s,uid:%s",
                                    tipErr.toJsonString(),
                                    null != curUser ? curUser.getUid() : "null"
                            )
                    )
                    .build());

            sendProcessParams(
                    "payment_buy_start",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    null
            );
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
            buyCount.getAndSet(0);
            sendProcessParams(
                    "payment_buy_fail",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    tipErr
            );
            return;
        }
        if (mSkuDetails != null && mSkuDetails.size() > 0) {
            if (mSkuDetails.get(productId) == null) {
                CGError tipErr = CGError.GoogleBillingBuyingSKUNotInDetailList;
                tipErr.setPaymentError(loginError);
                tipErr.setExtra("request productid is not in productids,please check productid params");

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .className(LOG_TAG)
                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                        .methodName("buy")
                        .eTag("payment-sdk-to-game-callback-buy")
                        .eventParams(
                                String.format(
                                        "productId = %s serverId = %s throughCargo = %s",
                                        productId,
                                        serverId,
                                        throughCargo
                                )
                        )
                        .errorCode(tipErr.getErrCode())
                        .logs(
                                String.format(
                                        "Google billing fail:%s,uid:%s",
                                        tipErr.toJsonString(),
                                        null != curUser ? curUser.getUid() : "null"
                                )
                        )
                        .build());

                sendProcessParams(
                        "payment_buy_start",
                        productId,
                        throughCargo,
                        "",
                        serverId,
                        "",
                        CGPayment.PaymentClickType.error,
                        "",
                        null
                );
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
                buyCount.getAndSet(0);
                sendProcessParams(
                        "payment_buy_fail",
                        productId,
                        throughCargo,
                        "",
                        serverId,
                        "",
                        CGPayment.PaymentClickType.error,
                        "",
                        tipErr
                );
                return;
            } else {
                // Stored so onPurchasesUpdated can match the purchase and fill its failure
                // reports.
                this.mRequestServerId = serverId;
                this.mBuyProductid = productId;
                String serverUrl = getPaymentServerUrl();
                String uid;
                // After the wipe above, this normally takes the createClickId path, which stores
                // the id; the variable holds the click id that every report below carries.
                if (TextUtils.isEmpty(getClickId(productId))) {
                    uid = createClickId(productId);
                } else {
                    uid = DeviceUtils.createUuid();
                }
                sendProcessParams(
                        "payment_buy_start",
                        productId,
                        throughCargo,
                        "",
                        serverId,
                        uid,
                        CGPayment.PaymentClickType.normal,
                        "",
                        null
                );
                HashMap<String, String> biDataParams = new HashMap<String, String>();
                // bi_data has an empty extra, so amount and currency come from mSkuDetails.
                JsonObject json = createBaseDateToBiPayment(productId, "");
                biDataParams.put("bi_data", json.toString());
                mCGPayment.upLoadPayload(
                        productId,
                        throughCargo,
                        mPaymentAppId,
                        "11",
                        serverUrl,
                        serverId,
                        biDataParams,
                        new CGPayment.ContextUploadPayloadListener() {
                            @Override
                            public void UploadPayloadCallback(final String paramsString) {
                                sendProcessParams(
                                        Constants.PAYMENT_GET_EXTRA,
                                        mBuyProductid,
                                        throughCargo,
                                        paramsString,
                                        serverId,
                                        uid,
                                        CGPayment.PaymentClickType.normal,
                                        "",
                                        null
                                );
                                // A null result means the payload upload failed; the buy ends with
                                // ServerFailToBuyGoogle and the repeat counter is reset.
                                if (paramsString == null) {
                                    CGError tipErr = CGError.ServerFailToBuyGoogle;
                                    tipErr.setPaymentError(loginError);
                                    mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
                                    buyCount.getAndSet(0);
                                    sendProcessParams(
                                            "payment_buy_fail",
                                            mBuyProductid,
                                            throughCargo,
                                            paramsString,
                                            serverId,
                                            uid,
                                            CGPayment.PaymentClickType.normal,
                                            "",
                                            CGError.ServerFailToBuyGoogle
                                    );


                                } else {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .className(LOG_TAG)
                                            .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                            .methodName("buy")
                                            .eTag(CGNormalReportLog.ETAG_PAYMENT_TRANSMIT_DATA_TO_PAY)
                                            .eventParams(
                                                    String.format(
                                                            "productId = %s serverId = %s throughCargo = %s",
                                                            mBuyProductid,
                                                            mRequestServerId,
                                                            throughCargo
                                                    )
                                            )
                                            .logs(Constants.BuyTips)
                                            .build());


                                    // The flow must start on the UI thread of the helper's
                                    // activity; _onBuyRequestStarted is signalled just before
                                    // launch.
                                    DeviceUtils.runOnUIThread(mActivity, new Runnable() {
                                        @Override
                                        public void run() {
                                            mCGPayment._onBuyRequestStarted();
                                            ProductDetails productDetails = mSkuDetails.get(mBuyProductid);
                                            // The uploaded payload string becomes the offer token,
                                            // together with the product's details.
                                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .setOfferToken(paramsString)
                                                            .build()
                                            );

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(productDetailsParamsList)
                                                    .build();

                                            // Launch the billing flow
                                            billingClient.launchBillingFlow(mActivity, billingFlowParams);
                                        }
                                    });
                                }
                            }
                        });
            }
        } else {
            CGError tipErr = CGError.GoogleBillingRequestSKUDetailListIsNull;
            tipErr.setPaymentError(loginError);
            tipErr.setExtra("request skudetail list is empty");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .className(LOG_TAG)
                    .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                    .methodName("buy")
                    .eTag("payment-sdk-to-game-callback-buy")
                    .eventParams(
                            String.format(
                                    "productId = %s serverId = %s throughCargo = %s",
                                    productId,
                                    serverId,
                                    throughCargo
                            )
                    )
                    .errorCode(tipErr.getErrCode())
                    .logs(
                            String.format(
                                    "Google billing fail:%s,uid:%s",
                                    tipErr.toJsonString(),
                                    null != curUser ? curUser.getUid() : "null"
                            )
                    )
                    .build());

            sendProcessParams(
                    "payment_buy_start",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    null
            );
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, tipErr);
            buyCount.getAndSet(0);
            sendProcessParams(
                    "payment_buy_fail",
                    productId,
                    throughCargo,
                    "",
                    serverId,
                    "",
                    CGPayment.PaymentClickType.error,
                    "",
                    tipErr
            );
            return;
        }
    }

    /**
     * True only once init has finished with details and the details map exists.
     */
    @Override
    public boolean canMakePurchases() {
        return this.mHelperStarted && null != mSkuDetails;
    }

    /**
     * Builds the BI base object: product id, name and type from mSkuDetails, price as micros
     * divided by one million (1990000 gives "1.99"), currency, processor googleiap and is_test 0.
     * A GooglePlayIAPData extra replaces amount and currency. CGPayment adds its own common
     * fields. Any Exception or Error, for example an in-app product without a one-time offer,
     * returns an empty object instead.
     */
    @Override
    protected JsonObject createBaseDateToBiPayment(String productId, Object extraData) {
        JsonObject json = new JsonObject();

        try {
            String iapProductId = (productId != null ? productId : "");
            String iapProductName = "";
            String iapProductType = "";
            String iapProductCurrency = "";
            String iapPrice = "";

            if (null != productId) {
                if (null != mSkuDetails && mSkuDetails.containsKey(productId)) {
                    ProductDetails skuDetails = mSkuDetails.get(productId);
                    iapProductName = skuDetails.getTitle();
                    iapProductType = skuDetails.getProductType();
                    if (skuDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        iapPrice = String.valueOf(Double.valueOf((double) Double.valueOf(skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()) / 1000000));
                        iapProductCurrency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    } else {
                        ProductDetails.SubscriptionOfferDetails offerDetails = skuDetails.getSubscriptionOfferDetails().get(0);
                        ProductDetails.PricingPhase phase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                        iapPrice = String.valueOf(Double.valueOf((double) Double.valueOf(phase.getPriceAmountMicros()) / 1000000));
                        iapProductCurrency = phase.getPriceCurrencyCode();
                    }
                }
            }
            if (null != extraData) {
                if (extraData instanceof GooglePlayIAPData) {
                    iapPrice = ((GooglePlayIAPData) extraData).amount;
                    iapProductCurrency = ((GooglePlayIAPData) extraData).currencyCode;
                }
            }
            json.addProperty("amount", iapPrice);
            json.addProperty("currency", iapProductCurrency);
            json.addProperty("iap_product_id", iapProductId);
            json.addProperty("iap_product_name", iapProductName);
            json.addProperty("iap_product_type", iapProductType);
            json.addProperty("payment_processor", "googleiap");
            json.addProperty("is_test", 0);
            return CGPayment.getInstance().createBaseDateToBiPayment(json);

        } catch (Exception | Error e) {
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * Gives the listener the store country from the billing config, or "" when there is no client
     * or no config; a null listener is tolerated.
     */
    public void fetchStoreCountryCode(final CGPayment.FetchStoreCountryCodeCallback listener) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "FetchStoreCountryCode start:" + (billingClient == null));
        if (billingClient == null) {
            if (listener != null) {
                listener.onFetchStoreCountryCodeComplete("");
            }
            return;
        }

        final GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult result, BillingConfig config) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "FetchStoreCountryCode onBillingConfigResponse:" + (config == null));
                String country = "";
                if (config != null) {
                    country = config.getCountryCode();
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "FetchStoreCountryCode :" + country);
                }
                if (listener != null) {
                    listener.onFetchStoreCountryCodeComplete(country);
                }
            }
        });
    }

    /**
     * Asks CGPayment for order info of a provider order id, using the current payment server base.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public synchronized void getThroughCargoWithProviderOrderId(String providerOrderId) {
        if (this.mCGPayment != null) {
            String _url = getPaymentServerUrl();
            this.mCGPayment.getOrderInfo(providerOrderId, _url);
        }
    }

    /**
     * Reads the module config. payment_app_id is required, since getString throws JSONException
     * when it is absent and the method passes that on. The other keys are optional, though a key
     * present with the wrong type also throws. It resets the startHelper guard and marks the
     * helper initialized. Only when the WEB_SHOP_PAYMENT_FLAG value is true does it connect at
     * once, without reporting init failures.
     */
    @Override
    public synchronized void initialize(final JSONObject config) throws Exception {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION));
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("initialize")
                .logs(
                        String.format(
                                "initialize config:%s",
                                config.toString()
                        )
                )
                .build());

        mPaymentAppId = config.getString("payment_app_id");

        if (config.has("payment_server_url")) {

            // A configured URL that already ends in the in-app callback path keeps only its base,
            // so appending the path later does not double it.
            mPaymentServerUrl = config.getString("payment_server_url");
            if (!TextUtils.isEmpty(mPaymentServerUrl)) {
                mPaymentServerUrl = mPaymentServerUrl.replace(GOOGLEPLAY_IAP_CALLBACK, "");
            }
        }

        if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            // Saved so getPaymentServerUrl can recover the base after a restart.
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "payment_server_url", mPaymentServerUrl);
        }

        if (config.has("google_publisher")) {
            mGooglePublisher = config.getString("google_publisher");
        }

        if (config.has("currency_white_list")) {
            final JSONArray currencyWhiteList = config.getJSONArray("currency_white_list");
            if (currencyWhiteList != null && currencyWhiteList.length() > 0) {
                // Only a non-empty array replaces the whitelist; an empty one leaves the previous
                // list in place.
                mCurrencyWhiteList = new ArrayList<String>(currencyWhiteList.length());
                for (int i = 0; i < currencyWhiteList.length(); i++) {
                    mCurrencyWhiteList.add(currencyWhiteList.getString(i));
                }
            }
        }

        if (config.has("is_trying_start_googleservice")) {
            mIsTryingStartGoogleService = config.getBoolean("is_trying_start_googleservice");
        }

        if (config.has("is_auto_complete_unfinish_order")) {
            isAutoCompleteUnfinishOrder = config.getBoolean("is_auto_complete_unfinish_order");
        } else {
            isAutoCompleteUnfinishOrder = true;
        }

        if (config.has("test_nonconsume_cannel")) {
            final JSONArray testNonConsumeCannelList = config.getJSONArray("test_nonconsume_cannel");
            // Replaced whenever the key is present, even by an empty array.
            mTestNonConsumeCannelList = new ArrayList<>();
            for (int i = 0; i < testNonConsumeCannelList.length(); i++) {
                mTestNonConsumeCannelList.add(testNonConsumeCannelList.getString(i));
            }
        }

        // Defaults to true when the key is missing or not a boolean.
        mIsBackendEnsure = config.optBoolean("backend_ensure", true);

        if (config.has("send_facebook_purchase")) {
            mIsFacebookPurchase = config.getBoolean("send_facebook_purchase");
        }

        if (config.has("log_purchase")) {
            JSONObject logPurchase = config.getJSONObject("log_purchase");
            if (logPurchase.has("facebook")) {
                JSONObject fbObject = logPurchase.getJSONObject("facebook");
                if (fbObject.has("enable")) {
                    mIsFacebookPurchase = fbObject.getBoolean("enable");
                }
                if (fbObject.has("white_list")) {
                    // Kept as array text, for example ["1001"], for the quoted search in
                    // isSendFbPurchaseLog.
                    mFbLogPurchaseTestList = fbObject.getJSONArray("white_list").toString();
                }
            }
        }

        this.startHelperCount = new AtomicInteger(0);
        this.helperInitialized = true;
        Object object = ContextConstantUtils.getNormalKV("WEB_SHOP_PAYMENT_FLAG");
        if (object != null) {
            // The cast requires the stored value to be a Boolean.
            boolean flag = ((Boolean) object).booleanValue();
            if (flag == true) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("VIP_MALL_PAYMENT_INIT")
                                .logs("VIP_MALL_PAYMENT_INIT: start init google")
                                .build()
                );
                connectGoogleService(false);
            }
        }
    }

    /**
     * Serializes product details as a JSON array for the delegate. "title" holds the product name
     * and "name" holds the product id. In-app prices come from the one-time offer, subscription
     * prices from the first offer's first phase. As a side effect each fetched id is removed from
     * the unfetched map passed in. A JSONException ends the loop and returns the products
     * serialized so far.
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

                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    productDetailsChildren.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    productDetailsChildren.put("price_amount_micros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                    productDetailsChildren.put("price_currency_code", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                } else {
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
     * Serializes acknowledged purchases for the ongoing-order report and skips unacknowledged
     * ones. Purchases of subscriptions or unknown products become type "sub" with transaction id.
     * In-app non-consumables not on the cancel-test list become "nonconsume". Any other
     * acknowledged in-app purchase adds an empty object. A null or empty purchase map, or a null
     * details map, gives "[]".
     */
    public String mapToPurchaseDetailsString(ConcurrentHashMap<String, Purchase> purchaseMap, ConcurrentHashMap<String, ProductDetails> productDetailsMap) {
        JSONArray purchaseDetailsJson = new JSONArray();

        if (purchaseMap == null || purchaseMap.isEmpty() || productDetailsMap == null) {
            return purchaseDetailsJson.toString();
        }


        for (ConcurrentHashMap.Entry<String, Purchase> entry : purchaseMap.entrySet()) {
            Purchase purchase = entry.getValue();
            JSONObject purchaseDetailsChildren = new JSONObject();
            String productId = purchase.getProducts().get(0);
            ProductDetails productDetails = productDetailsMap.get(productId);

            if (!purchase.isAcknowledged()) {
                continue;
            }

            try {
                if (productDetails == null || !productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    purchaseDetailsChildren.put("product_id", purchase.getProducts().get(0));
                    purchaseDetailsChildren.put("transaction_id", purchase.getOrderId());
                    purchaseDetailsChildren.put("create_ts", purchase.getPurchaseTime());
                    purchaseDetailsChildren.put("product_type", "sub");
                }
                else {
                    if (isNonConsumpProduct(productId) && !isTestNonConsumpCancelProduct(productId)) {
                        purchaseDetailsChildren.put("product_id", purchase.getProducts().get(0));
                        purchaseDetailsChildren.put("create_ts", purchase.getPurchaseTime());
                        purchaseDetailsChildren.put("product_type", "nonconsume");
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



    /**
     * On the thread pool, reports owned subscriptions and non-consumables to the delegate. When a
     * non-consumable list has been set, the gate starts at 0 and both types are queried, so the
     * first to finish opens the gate for the second. Without a list the gate starts at 1 and one
     * subscription query reports directly.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders() {
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                String type;
                if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() >= 0) {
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


    /**
     * Ends the connection only when the client is ready. finally clears mHelperStarted and the
     * static client even when endConnection throws IllegalArgumentException; a client that is not
     * ready is left in place.
     */
    @Override
    public void onDestroy() {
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

    /**
     * Receives results of launched flows and of purchases the store pushes to the app. Every
     * delivered purchase is first recorded in mUnfinishedProds, and the repeat-click counter is
     * reset. On OK it reports a deduction for each purchase; the first purchase for the product of
     * the current buy is sent to the server and stops the loop, while purchased items without
     * provider id are collected as non-preorder. Any other code maps to a payment error, reported
     * to the delegate with deduction and buy failure events.
     */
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
            for (Purchase purchase : purs) {
                mUnfinishedProds.put(purchase.getProducts().get(0), purchase);
            }
        }

        buyCount.getAndSet(0);
        if (responseCode == BillingClient.BillingResponseCode.OK && purs != null) {
            // Marks that a deduction happened, which changes how the next ongoing-purchase checks
            // report.
            isDeducted = true;
            List<String> nonPreorderProds = new ArrayList<>();
            for (Purchase purchase: purs) {
                String buyProviderId = obtainProviderId(purchase);

                String productId = purchase.getProducts().get(0);
                // The click id is looked up for the current buy's product, not for each purchase.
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


                    // Marks this purchase as in flight so checkOngoingPurchases skips it until the
                    // server answers.
                    _purchaseing = purchase;

                    sendRequest(purchase, true);
                    // Purchases after the matching one in this list are not handled here; they
                    // stay in mUnfinishedProds for the ongoing-purchase checks.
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
                    nonPreorderProds.add(productId);
                }
            }
            // 非buySku的处理
            if (!nonPreorderProds.isEmpty()) {
                nonPreorderPurchasesCallback(nonPreorderProds);
            }
            return;
        }

        error = CGError.GoogleIabFailedToBuy ;
        CGError.PaymentError paymentError = new CGError.PaymentError(mBuyProductid, "");
        clickId = getClickId(mBuyProductid);

        // A user cancel reports only a buy failure, without a deduction-failure report, and clears
        // the click id.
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
            // FEATURE_NOT_SUPPORTED keeps GoogleIabFailedToBuy and only adds the code to the extra
            // text.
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

        // Report order is deduction failure, delegate result, buy failure, then click id removal.
        sendProcessParams("payment_deduction_fail", mBuyProductid, "", providerId, mRequestServerId, clickId, CGPayment.PaymentClickType.normal, "", error);
        mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);

        sendProcessParams("payment_buy_fail", mBuyProductid, "", providerId, mRequestServerId, clickId, CGPayment.PaymentClickType.normal, "", error);
        deleteClickId(mBuyProductid);
    }

    /**
     * Queues delivery of unfinished purchases of both types on the thread pool; the parent's
     * onResume runs at once, without waiting for it.
     */
    @Override
    public void onResume() {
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

    /**
     * An empty uid is ignored, so the previous uid stays in place.
     */
    @Override
    public void onUserLogin(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            this.mUid = uid;
        }
    }

    /**
     * Parses purchase info text and hands a Purchase to sendRequest with shouldConsume false, so a
     * success is verified but never completed or consumed. JSON errors are only printed. Type 0
     * selects subscriptions, anything else in-app.
     */
    @Deprecated
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void paymentServerApi(int type, String purchaseInfo) {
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

    /**
     * Builds a Purchase from the supplied JSON and signature and sends it through
     * sendRequestFromOutSide. The Purchase constructor throws JSONException on bad JSON, which is
     * logged; a null argument does nothing.
     */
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
                Purchase buyPur = new Purchase(data.purchaseInfo, data.signature);
                sendRequestFromOutSide(buyPur, data);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "paymentServerApi:" + e.toString());
            }
        }
    }

    /**
     * Empties the list passed in earlier before switching to the new one, so a caller still
     * holding the old list sees it cleared. null turns off non-consumable handling.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> ids) {
        if (mNonConsumpProductIdsFormGame != null) {
            mNonConsumpProductIdsFormGame.clear();
            mNonConsumpProductIdsFormGame = null;
        }
        mNonConsumpProductIdsFormGame = ids;
    }

    /**
     * Verifies an unfinished purchase with the payment server. Failed requests call this again,
     * until the purchase has been resent three times.
     */
    public synchronized void setThroughCargoForOngoingPurchases(final String productId, final String serverId, final String throughCargo) {
        // The purchase must already be recorded in mUnfinishedProds, for example by a purchase
        // update or an ongoing-purchase check. Otherwise the call ends with
        // PurchaseInValidProductIdError.
        final Purchase purchase = getUnfinishedDetails(productId);
        final String clickId = getClickId(productId);
        final CGPayment.PaymentClickType clickType = CGPayment.PaymentClickType.normal;
        final CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo);
        final UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        mRequestId = DeviceUtils.createUuid();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").logs(String.format("setThroughCargoForOngoingPurchases-Purchase purchase:%s", purchase)).build());
        if (purchase == null) {
            CGError cgError = CGError.PurchaseInValidProductIdError;
            cgError.setPaymentError(paymentError);
            sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").errorCode(cgError.getErrCode()).logs(String.format("setThroughCargoForOngoingPurchases-type:%s, productId:%s, throughCargo:%s, providerId:%s, serverId:%s, clickId:%s, clickType:%s, mRequestId:%s, cgError:%s", "payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError.toJsonString())).build());
            mCGPayment.sendResultToDelegateWithFpid(ContextConstantUtils.getUserId(), CGPayment.ResultType.PURCHASEFAIL, cgError);
            return;
        }
        // Counting matches sendRequest: calls one to three send, and the fourth call for the same
        // Purchase reports FailedToConnectPaymentServer and drops the count.
        int counter = 0;
        if (mResendCounter.containsKey(purchase)) {
            counter = mResendCounter.get(purchase);
        }

        mResendCounter.put(purchase, counter + 1);

        final String signature = purchase.getSignature();
        final String signedData = purchase.getOriginalJson();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "setThroughCargoForOngoingPurchases signedData:" + signedData);
        if (!TextUtils.isEmpty(signedData)) {
            JsonObject jsonObject = JsonParser.parseString(signedData).getAsJsonObject();
            // A signed purchaseState of 4 ends the call with GoogleIabDebiting and no request.
            if (jsonObject.has("purchaseState") && 4 == jsonObject.get("purchaseState").getAsInt()) {
                CGError cgError = CGError.GoogleIabDebiting;
                cgError.setPaymentError(paymentError);
                sendProcessParams("payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").errorCode(cgError.getErrCode()).logs(String.format("setThroughCargoForOngoingPurchases-type:%s, productId:%s, throughCargo:%s, providerId:%s, serverId:%s, clickId:%s, clickType:%s, mRequestId:%s, cgError:%s", "payment_buy_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, cgError.toJsonString())).build());
                mCGPayment.sendResultToDelegateWithFpid(ContextConstantUtils.getUserId(), CGPayment.ResultType.PURCHASEFAIL, cgError);
                return;
            }
        }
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

            // Unlike sendRequest, this request carries the game's through cargo and server id,
            // uses the current user's id as uid, and always asks for backend_ensure, so success
            // completes the purchase without consuming it.
            HashMap<String, String> requsetParams = new HashMap<>();
            requsetParams.put("service_name", "google-point-iab-request");
            requsetParams.put("appid", mPaymentAppId);
            requsetParams.put("uid", ContextConstantUtils.getUserId());
            requsetParams.put("signature", signature);
            requsetParams.put("signed_data", signedData);
            requsetParams.put("product_id", productId);
            requsetParams.put("bi_data", createBaseDateToBiPayment(productId, null).toString());

            requsetParams.put("through_cargo", throughCargo);
            requsetParams.put("appservid", serverId);
            requsetParams.put("cg_request_id", mRequestId);
            requsetParams.put("backend_ensure", "true");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").logs("setThroughCargoForOngoingPurchases-Buy sendRequest parameters = " + requsetParams).build());
            // Uses the points callback path rather than the in-app one.
            String url = getPaymentServerUrl() + GOOGLEPLAY_POINTS_CALLBACK;
            CGJsonRequest requestBegin = new CGJsonRequest(url, requsetParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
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
                        paymentError.setOriginalResponse(response.toString());
                        JSONObject data = response.optJSONObject("data");
                        String providerOrderId = "";
                        if (data != null) {
                            providerOrderId = data.optString("provider_order_id");
                            if (!TextUtils.isEmpty(providerOrderId)) {
                                mRequestId = providerOrderId;
                            }
                        }
                        // remove pending purchase
                        cleanLocalPurchaseingObject(productId);
                        // getInt throws when status is missing, which lands in the catch block and
                        // retries.
                        if (response.getInt("status") == 1) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).methodName("setThroughCargoForOngoingPurchases").logs(String.format("setThroughCargoForOngoingPurchases-type:%s, productId:%s, throughCargo:%s, providerId:%s, serverId:%s, clickId:%s, clickType:%s, mRequestId:%s, cgError:%s", "payment_verification_success", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, null)).build());
                            sendProcessParams("payment_verification_success", productId,
                                    throughCargo, providerOrderId, "", clickId,
                                    clickType, mRequestId, null);
                            String reason = response.optString("reason", "");
                            // A "repeated" reply means the server already handled the purchase, so
                            // nothing is completed here.
                            if (!TextUtils.isEmpty(reason) && reason.equals("repeated")) {
                                return;
                            }
                            // Completion is credited to the signed-in user's id rather than the
                            // purchase's account id.
                            purchaseCompletedWithFpid(ContextConstantUtils.getUserId(), purchase, data, providerOrderId, throughCargo);
                        } else {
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
                        sendProcessParams("payment_verification_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, CGError.FailedToParsePaymentResponse);
                        // A parse failure retries by calling this method again, which raises the
                        // count.
                        setThroughCargoForOngoingPurchases(productId, serverId, throughCargo);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cleanLocalPurchaseingObject(productId);
                    error.printStackTrace();
                    if (error.networkResponse != null) {
                        try {
                            String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).className(LOG_TAG).methodName("setThroughCargoForOngoingPurchases").eventParams(requsetParams.toString()).logs(String.format("setThroughCargoForOngoingPurchases-Send request failed, try to re-send, statusCode:%s, message:%s", error.networkResponse.statusCode, body)).build());
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).subModule(CGNormalReportLog.GOOGLE_PAY_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).className(LOG_TAG).methodName("setThroughCargoForOngoingPurchases").eventParams(requsetParams.toString()).logs(String.format("setThroughCargoForOngoingPurchases-Send request failed, try to re-send, message:%s", error)).build());
                    }
                    CGPayment.getInstance().retryCheckPaymentDomain();
                    sendProcessParams("payment_verification_fail", productId, throughCargo, "", serverId, clickId, clickType, mRequestId, CGError.UnsuccessfulPaymentResponsedata);
                    // Network failures retry through the same count; retryCheckPaymentDomain above
                    // may change the base URL first.
                    setThroughCargoForOngoingPurchases(productId, serverId, throughCargo);
                }
            });
            NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
            networkExtendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
            requestBegin.setNetworkExtendedParameters(networkExtendedParameters);
            // The signature covers the final parameter map, so every parameter must be put before
            // this line.
            requestBegin.setAuth(EncryptionUtils.makeSignatureV3(requsetParams));
            NetworkUtils.add(requestBegin);
        }
    }

    /**
     * Starts payment init for the game's products. A nonzero guard means an init is already
     * running and the call is ignored. It checks the id list, network and signed-in user, resets
     * both detail maps, then queries details directly when the client is ready or connects first.
     * Every failure falls through to the guard reset at the end; success returns with the guard
     * still set until the detail or connection flow resets it.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void startHelper(List<String> productIdsFormGame) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("startHelperCount").logs("startHelperCount：" + startHelperCount).build());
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
                    // Fresh maps discard details from any earlier start, so products the game no
                    // longer supplies disappear.
                    mSkuDetails = new ConcurrentHashMap<>(productIdsFormGame.size() + 1);
                    mUnfetchedProductMap = new ConcurrentHashMap<>();//商品是否查询成功
                    if (billingClient != null && billingClient.isReady()) {
                        requestSKUDetails();
                    } else {
                        connectGoogleService(true);
                    }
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

    /**
     * Delivers owned subscriptions and then in-app purchases without reporting a list to the
     * delegate.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void tryCompleteUnFinishPayWithHands() {
        checkOngoingPurchases(BillingClient.ProductType.SUBS, false);
        checkOngoingPurchases(BillingClient.ProductType.INAPP, false);
    }

    /**
     * Serializes unfetched products as [{"productId":..,"statusCode":..}]; a null or empty map
     * gives "[]", and a failed put still appends the partly filled object.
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
