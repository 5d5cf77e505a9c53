package com.caltanix.sdk.payment.googleiab;

import android.text.TextUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {

    final static String LOG_TAG;

    private final static String SUB_MODULE_VERSION;

    ConcurrentHashMap<String,ProductDetails> mSkuDetails;

    private String mBuyProductid = null;

    String mUid = null;

    private long buyTime;
    private AtomicInteger buyCount = new AtomicInteger(0);

    private static boolean isAutoCompleteUnfinishOrder;
    private boolean mIsBackendEnsure = true;
    private boolean mIsInValideCount = true;

    AtomicInteger startHelperCount = new AtomicInteger(0);


    CGPayment mCGPayment;

    boolean mHelperStarted;


    ArrayList<String> mCurrencyWhiteList = null;

    ArrayList<String> mTestNonConsumeCannelList = null;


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
        // buyCount is only reset to zero on failure paths. After a buy reaches the billing flow,
        // the count stays above 1, so later calls fall into the time check. Past the 10-second
        // window they proceed, but the count keeps growing.
        if (buyCount.incrementAndGet() > 1) {
            // A second buy() within 10 seconds of the last accepted one is rejected as a
            // duplicate. nanoTime differences are divided by 1e9 to get whole seconds, so 9.9 s
            // counts as 9 and is still blocked.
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
                // CGError.ProductInPurchase is a shared constant, so setPaymentError mutates state
                // seen by every holder of that error. The same applies to every other tipErr in
                // this method.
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
        // The timestamp is taken before the remaining checks. A buy that fails a later check still
        // blocks another attempt for 10 seconds, unless buyCount was reset to zero on that path.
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

        // An unfinished purchase already held for this product blocks a new one. The list is
        // refreshed just above, so that this check sees current state.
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
        // A stale click id for this product is cleared here. This makes the later getClickId check
        // empty, so a fresh click id is created rather than a random uuid.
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

        // This branch reports the failure but does not return or reset buyCount. Execution
        // continues into the billing checks with a null user.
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


        BillingClient _billingClient = billingClient;

        // The client is copied to a local so the null and ready checks test one reference. The
        // later launch inside the UI runnable reads the static field again.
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
        // mIsInValideCount starts true. When it is false, purchases are refused with a
        // currency-unavailable error.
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
        // This condition is always true at this point, because an empty or null mSkuDetails
        // already returned earlier. The else branch below is not reached.
        if (mSkuDetails != null && mSkuDetails.size() > 0) {
            // The product must be in the fetched product details. Otherwise the billing flow would
            // have no ProductDetails to launch with.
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
                // These fields carry the product and server to the async upload callback and the
                // UI runnable. A later buy() overwrites them before an earlier callback runs.
                this.mRequestServerId = serverId;
                this.mBuyProductid = productId;
                String serverUrl = getPaymentServerUrl();
                String uid;
                // With no stored click id, a new one is created and kept for this product.
                // Otherwise a one-off uuid tags this attempt.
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
                JsonObject json = createBaseDateToBiPayment(productId, "");
                biDataParams.put("bi_data", json.toString());
                // The payload is uploaded to the payment server first. Its response string is then
                // used as the offer token for the billing flow. A null response means the server
                // refused, and the purchase fails without opening Google's UI.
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


                                    // launchBillingFlow needs an Activity and is run on the UI
                                    // thread. The product details are looked up again by
                                    // mBuyProductid at run time.
                                    DeviceUtils.runOnUIThread(mActivity, new Runnable() {
                                        @Override
                                        public void run() {
                                            // The delegate is told the request started before the
                                            // Google sheet opens. The final result arrives through
                                            // the PurchasesUpdatedListener this class implements.
                                            mCGPayment._onBuyRequestStarted();
                                            ProductDetails productDetails = mSkuDetails.get(mBuyProductid);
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

    @Override
    public boolean canMakePurchases() {
        // Purchases are possible only once the helper has started and product details exist, even
        // if the map is empty.
        return this.mHelperStarted && null != mSkuDetails;
    }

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
                        // Micros are divided by 1e6 to get the price. For example, 4990000 micros
                        // becomes "4.99".
                        iapPrice = String.valueOf(Double.valueOf((double) Double.valueOf(skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()) / 1000000));
                        iapProductCurrency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    } else {
                        // For subscriptions, the price and currency come from the first pricing
                        // phase of the first offer. An empty offer list throws, and the catch
                        // below then returns an empty object.
                        ProductDetails.SubscriptionOfferDetails offerDetails = skuDetails.getSubscriptionOfferDetails().get(0);
                        ProductDetails.PricingPhase phase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                        iapPrice = String.valueOf(Double.valueOf((double) Double.valueOf(phase.getPriceAmountMicros()) / 1000000));
                        iapProductCurrency = phase.getPriceCurrencyCode();
                    }
                }
            }
            if (null != extraData) {
                // Price and currency from GooglePlayIAPData override those from product details.
                // The product name and type are still taken from the details.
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

    public void fetchStoreCountryCode(final CGPayment.FetchStoreCountryCodeCallback listener) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "FetchStoreCountryCode start:" + (billingClient == null));
        // Without a billing client, the callback receives an empty country code rather than never
        // firing.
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
                // A null config, for example on a billing error, also yields an empty country
                // code. The BillingResult is not inspected.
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

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public synchronized void getThroughCargoWithProviderOrderId(String providerOrderId) {
        if (this.mCGPayment != null) {
            String _url = getPaymentServerUrl();
            this.mCGPayment.getOrderInfo(providerOrderId, _url);
        }
    }

    static BillingClient billingClient;


    private static String mPaymentServerUrl;
    private String mGooglePublisher;
    private String mPaymentAppId;

    private String GOOGLEPLAY_IAP_CALLBACK = "callback/googleplayiap/";
    private String mRequestServerId = null;


    private String mFbLogPurchaseTestList = null;

    private boolean mIsTryingStartGoogleService = false;
    private boolean mIsFacebookPurchase = false;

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

        // payment_app_id is required. getString throws when it is missing, and initialize then
        // aborts before any other setting is read.
        mPaymentAppId = config.getString("payment_app_id");

        if (config.has("payment_server_url")) {

            mPaymentServerUrl = config.getString("payment_server_url");
            if (!TextUtils.isEmpty(mPaymentServerUrl)) {
                mPaymentServerUrl = mPaymentServerUrl.replace(GOOGLEPLAY_IAP_CALLBACK, "");
            }
        }

        // mPaymentServerUrl is static, so a URL set by an earlier initialize is saved again even
        // when this config lacks it.
        if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "payment_server_url", mPaymentServerUrl);
        }

        if (config.has("google_publisher")) {
            mGooglePublisher = config.getString("google_publisher");
        }

        if (config.has("currency_white_list")) {
            final JSONArray currencyWhiteList = config.getJSONArray("currency_white_list");
            // An empty array leaves mCurrencyWhiteList null, the same as an absent key.
            if (currencyWhiteList != null && currencyWhiteList.length() > 0) {
                mCurrencyWhiteList = new ArrayList<String>(currencyWhiteList.length());
                for (int i = 0; i < currencyWhiteList.length(); i++) {
                    mCurrencyWhiteList.add(currencyWhiteList.getString(i));
                }
            }
        }

        if (config.has("is_trying_start_googleservice")) {
            mIsTryingStartGoogleService = config.getBoolean("is_trying_start_googleservice");
        }

        // Auto-completing unfinished orders defaults to true when the key is absent. The flag is
        // static, so it is shared across instances.
        if (config.has("is_auto_complete_unfinish_order")) {
            isAutoCompleteUnfinishOrder = config.getBoolean("is_auto_complete_unfinish_order");
        } else {
            isAutoCompleteUnfinishOrder = true;
        }

        if (config.has("test_nonconsume_cannel")) {
            final JSONArray testNonConsumeCannelList = config.getJSONArray("test_nonconsume_cannel");
            mTestNonConsumeCannelList = new ArrayList<>();
            for (int i = 0; i < testNonConsumeCannelList.length(); i++) {
                mTestNonConsumeCannelList.add(testNonConsumeCannelList.getString(i));
            }
        }

        // backend_ensure defaults to true when it is absent or not a boolean.
        mIsBackendEnsure = config.optBoolean("backend_ensure", true);

        if (config.has("send_facebook_purchase")) {
            mIsFacebookPurchase = config.getBoolean("send_facebook_purchase");
        }

        // A log_purchase.facebook.enable value overrides send_facebook_purchase, because it is
        // read afterwards.
        if (config.has("log_purchase")) {
            JSONObject logPurchase = config.getJSONObject("log_purchase");
            if (logPurchase.has("facebook")) {
                JSONObject fbObject = logPurchase.getJSONObject("facebook");
                if (fbObject.has("enable")) {
                    mIsFacebookPurchase = fbObject.getBoolean("enable");
                }
                if (fbObject.has("white_list")) {
                    mFbLogPurchaseTestList = fbObject.getJSONArray("white_list").toString();
                }
            }
        }

        // The start counter is replaced, not reset, so a previous AtomicInteger held elsewhere is
        // left unchanged.
        this.startHelperCount = new AtomicInteger(0);
        this.helperInitialized = true;
        Object object = ContextConstantUtils.getNormalKV("WEB_SHOP_PAYMENT_FLAG");
        // The KV value is cast to Boolean. A non-Boolean value throws ClassCastException out of
        // initialize.
        if (object != null) {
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
                // When the web-shop flag is set, initialize connects to Google services right away
                // instead of waiting for a later start.
                connectGoogleService(false);
            }
        }
    }
}
