package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {

    final static String LOG_TAG;

    static BillingClient billingClient;
    ConcurrentHashMap<String, ProductDetails> mSkuDetails;
    CGPayment mCGPayment;

    private static final CGGoogleiabHelper instance;

    private String GOOGLEPLAY_IAP_CALLBACK = "callback/googleplayiap/";
    private static String mPaymentServerUrl;
    private String mFbLogPurchaseTestList = null;//用于sdk判断是否发送Facebook Purchase Log
    private boolean mIsFacebookPurchase = false; //是否合服发送FbPurchaseLog

    private String mRequestId;
    private List<String> mNonConsumpProductIdsFormGame = null;
    private ConcurrentHashMap<String, Purchase> mUnfinishedProds;
    ArrayList<String> mTestNonConsumeCannelList = null;
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();

    public static CGGoogleiabHelper getInstance() {
        return instance;
    }

    private void consumePurchase(final Purchase purchase, final JSONObject productAddition, final String orderId, final String originalJson) {
        final String purchasedPrdId = purchase.getProducts().get(0);
        final String clickId = getClickId(purchasedPrdId);
        if (billingClient != null && billingClient.isReady()) {
            // Consumption runs on the payment thread pool, so every delegate callback below it
            // arrives off the calling thread.
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    String productId = purchase.getProducts().get(0);
                    // A product that the game listed as non-consumable is acknowledged rather than
                    // consumed, even when it is an INAPP type. This needs mSkuDetails to hold an
                    // entry for every purchased product, because a missing entry throws here on
                    // the pool thread.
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
            // With no ready client nothing is consumed. The purchase stays with Google and is
            // reported as a consume failure and then a buy failure, in that order.
            CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getProducts().get(0), "");
            //append googleiabProviderId
            paymentError.setmProviderOrderId(obtainProviderId(purchase));
            // CGError.GoogleBillingClientIsNull is a shared value, and setPaymentError changes it
            // in place, so an earlier failure's details can still be attached to it.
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
        // Pending purchases are skipped without any callback. Only PURCHASED ones move on to
        // acknowledgement.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // A purchase that is already acknowledged gets no callback from this method, so the
            // success flow below runs only for a first-time acknowledgement.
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
                                // Offline games get the raw purchase JSON back. Online games get
                                // the server order id together with the provider-id result type.
                                mCGPayment.sendResultToDelegateWithFpid(fpid, CGPayment.ResultType.PURCHASESUCCESS, purchasedPrdId, originalJson);
                            } else {
                                mCGPayment.sendResultToDelegateWithFpid(fpid, CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, purchasedPrdId, orderId);
                            }
                            // buy_success is reported after the delegate has been told, so the
                            // order of the report matches the order of the callbacks.
                            sendProcessParams("payment_buy_success", purchasedPrdId, "", orderId, "", clickId, clickType, mRequestId, null);
                            try {
                                productAddition.put("type", "googleiap");
                                // This assumes mSkuDetails holds the product. If the entry is
                                // missing, getTitle throws a NullPointerException, which the
                                // JSONException handler does not catch.
                                ProductDetails skuDetail = mSkuDetails.get(purchase.getProducts().get(0));
                                productAddition.put("title", skuDetail.getTitle());
                                productAddition.put("product_type", skuDetail.getProductType());
                                if(CGGoogleiabHelper.this.mCGPayment != null)
                                    CGGoogleiabHelper.this.mCGPayment.sendBiPayment(purchase.getProducts().get(0), purchase.getOrderId(), orderId, productAddition, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The Facebook purchase log is sent only when the server turned it on
                            // and the product details are known. Test purchases also have to pass
                            // isSendFbPurchaseLog.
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
                            // Cleanup comes last: the click id is dropped, and the product is
                            // removed from the unfinished and resend tracking. A new purchase of
                            // the same product then gets a fresh click id from createClickId.
                            deleteClickId(purchasedPrdId);
                            if (mUnfinishedProds != null && mUnfinishedProds.containsKey(purchasedPrdId))
                                mUnfinishedProds.remove(purchasedPrdId);
                            // mResendCounter is keyed by the Purchase object itself, so a matching
                            // entry is removed only if the key is equal to this instance.
                            if (mResendCounter != null && mResendCounter.containsKey(purchase))
                                mResendCounter.remove(purchase);
                        } else {
                            // This is a shared error value that is changed in place, the same as
                            // the disconnected-client case above.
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

    private String createClickId(String productId) {
        String clickId = "";
        // A new click id is made only when the product has no unfinished purchase. A retry of an
        // unfinished purchase keeps its stored id, and callers get "" here. An empty result also
        // comes back when mUnfinishedProds is null.
        if (null != productId && mUnfinishedProds != null && !mUnfinishedProds.containsKey(productId)) {
            clickId = DeviceUtils.createUuid();
            // The click id is stored under the product id itself as the key, so each product holds
            // at most one id at a time.
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), productId, clickId);
        }
        return clickId;
    }

    private String getClickId(String productId) {
        // The default is "", which getClickType maps to unknown.
        return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), productId, "");
    }

    private void deleteClickId(String productId) {
        if (null != productId) {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), productId);
        }
    }

    /**
     * A stored click id marks a flow that started from a normal click. No id, for example after a
     * reinstall or for a restored purchase, gives unknown.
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
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .methodName("createBillingClient")
                .className(LOG_TAG)
                .eTag("createBillingClient")
                .logs("[diandian ] createBillingClient")
                .build());
        // One-time pending purchases are enabled so that delayed-payment orders reach
        // onPurchasesUpdated as PENDING instead of failing.
        PendingPurchasesParams.Builder pendingPurchasesParams =
                PendingPurchasesParams.newBuilder();
        pendingPurchasesParams.enableOneTimeProducts();
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(pendingPurchasesParams.build())
                .build();
        // If building from the given activity gives null, the current activity is tried once.
        // resetStartHelper runs before the second null check, so it runs even when that retry
        // fails.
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
            resetStartHelper(isReconnect);
            if (billingClient == null) {
                // Init failure is reported only after both attempts give null. No connection is
                // started in that case.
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
        // The connection starts only after a non-null client is assigned to the static field that
        // every other method uses.
        startConnection(isReconnect);
    }

    final void getBillingConfigAsync() {
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        // This needs billingClient to be non-null. The country code is saved and reported only
        // when Google returns a config. When the result is an error with a null config, nothing
        // happens.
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
     * Entries look like "uid=productId". An entry with no "=" throws
     * ArrayIndexOutOfBoundsException on itemArray[1]. This also needs a current user, because
     * user.getUid() is called without a null check.
     */
    private boolean isTestNonConsumpCancelProduct(String productId) {
        if (mTestNonConsumeCannelList != null && mTestNonConsumeCannelList.size() > 0) {
            UserInfo user = ContextConstantUtils.getCurrentUser();
            String uid = user.getUid();
            for (String item : mTestNonConsumeCannelList) {
                String[] itemArray = item.split("=");
                // The user id is compared first. For example, "42=gem_pack" matches only user 42
                // buying gem_pack.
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
        // OK is not an error, so nothing is logged for it.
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

    private boolean isSendFbPurchaseLog(JSONObject productAddition) {
        boolean isTest = false;
        // is_test is an optional flag, and only the value 1 marks a test purchase. A value that
        // cannot be read as an int counts as not a test.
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
        // A test purchase with no test list configured is never logged to Facebook.
        if (mFbLogPurchaseTestList == null) {
            return false;
        }
        // The list is matched as raw text against the quoted uid, so a JSON array string like
        // ["42","7"] matches uid 42 but not uid 4. With no current user, the search is for "\"\"".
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
     * The lookup order is: the live payment url, the stored domain url, the cached or stored
     * callback url, and then the first-domain url. The first non-empty value wins, and "" means
     * none was found.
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
                mPaymentServerUrl = mPaymentServerUrl.replace(GOOGLEPLAY_IAP_CALLBACK, "");
            }
        }

        if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            // A trailing slash is guaranteed so that paths can be added to the end. The result is
            // cached in the static field for later calls.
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

    private Purchase getUnfinishedDetails(String productId) {
        Purchase details = null;
        // This returns null for a null id, for a product with no tracked unfinished purchase, or
        // before the map exists.
        if (null != productId && mUnfinishedProds != null && mUnfinishedProds.containsKey(productId)) {
            details = mUnfinishedProds.get(productId);
        }
        return details;
    }

}
