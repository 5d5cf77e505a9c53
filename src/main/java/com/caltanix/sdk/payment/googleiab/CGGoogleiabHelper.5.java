package com.caltanix.sdk.payment.googleiab;

import android.text.TextUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResult;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {

    static final String LOG_TAG;

    CGPayment mCGPayment;

    private String GOOGLEPLAY_IAP_CALLBACK = "callback/googleplayiap/";  //后台回调地址

    /**
     * Keyed by the Purchase object itself, so retries only share a count when they pass the same
     * instance; the map is a plain HashMap, so it is not guarded against use from several threads.
     */
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();

    AtomicInteger startHelperCount = new AtomicInteger(0);

    static BillingClient billingClient;

    /**
     * google_publisher
     */
    private String mGooglePublisher;

    private String mPaymentAppId;

    private ConcurrentHashMap<String, Purchase> mUnfinishedProds;

    private void sendRequestFromOutSide(Purchase purchase, GooglePlayIAPData productData) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequestFromOutSide:" + purchase.toString());
        int resendCount = 0;
        if (mResendCounter.get(purchase) != null) {
            resendCount = mResendCounter.get(purchase);
        }
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        // Only the first product of the purchase is used, both as the sku sent to the server and
        // in the error; an empty product list throws here.
        String sku = purchase.getProducts().get(0);
        CGError.PaymentError error = new CGError.PaymentError(purchase.getProducts().get(0), "");

        String requestId = DeviceUtils.createUuid();
        // The counter is bumped before the request goes out, so a retry started from either
        // failure listener sees the higher count and the chain ends after three sends.
        mResendCounter.put(purchase, resendCount + 1);
        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequestFromOutSide signedData:" + signedData);

        if (!TextUtils.isEmpty(signedData)) {
            // A non-empty signedData that is not a JSON object throws here and ends the method
            // before any request or retry.
            JsonObject jsonSignedData = JsonParser.parseString(signedData).getAsJsonObject();
            if (jsonSignedData.has("purchaseState")) {
                int purchaseState = jsonSignedData.get("purchaseState").getAsInt();
                // A pending purchase is logged and left alone; it is not sent, and its resend
                // counter was already bumped above and is never removed on this path.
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

        // The count is read before this call stored resendCount + 1, so a purchase gets three
        // attempts (counts 0, 1, 2) and the fourth call reports FailedToConnectPaymentServer and
        // drops its counter instead of sending.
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
        // The account id set on the purchase wins over the current user; when it is empty the
        // current user is read again, which throws if no user is logged in.
        params.put("uid", TextUtils.isEmpty(patternId) ? ContextConstantUtils.getCurrentUser().getUid() : patternId);
        params.put("product_id", sku);
        params.put("cg_request_id", requestId);
        params.put("signature", signature);
        params.put("signed_data", signedData);
        JsonObject jObj = createBaseDateToBiPayment(sku, productData);
        params.put("bi_data", jObj.toString());
        if (!TextUtils.isEmpty(mGooglePublisher)) {
            params.put("google_publisher", mGooglePublisher);
        }
        params.put("service_name", "google-iab-request");
        // productData is read without a null check, so a null productData throws before the
        // request is built.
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
                    int status = 0;
                    // A null response leaves status at 0 and is treated as a failed payment
                    // response rather than as an error to retry.
                    if (response != null) {
                        status = response.getInt("status");
                    }
                    CGNormalReportLog.Builder logBuilder;
                    // A success response is only logged here; nothing in this listener consumes
                    // the purchase or clears its resend counter.
                    if (status == 1) {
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
                        // This shared CGError constant is changed in place, so its payment error
                        // and extra are visible to any other user of the same constant.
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
                    // A body that does not parse as expected is retried; the resend counter above
                    // caps this at three sends.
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
                        // A failure while reading the error body is swallowed so that the domain
                        // recheck and resend below still run.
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
                // The payment domain is rechecked before the retry, so the resend may go to a
                // different server URL.
                CGPayment.getInstance().retryCheckPaymentDomain();
                sendRequestFromOutSide(purchase, productData);
            }
        });
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        request.setNetworkExtendedParameters(extendedParameters);
        // The signature is made from the finished params map, so any parameter added after this
        // line would not be covered by it.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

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
        // CGBi is called by reflection, so this report is only made when that class is present at
        // runtime.
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi", "sdkReportDot", new Class[]{String.class, JsonObject.class}, new Object[]{"country_code", properties});
    }

    /**
     * When shouldCarryInitPaymentStatus is true, a successful connection counts one more start and
     * asks the payment to continue init, while any failure resets the count to 0 and reports
     * PAYINITFAIL to the delegate.
     */
    final void startConnection(boolean shouldCarryInitPaymentStatus) {
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startConnection:" + shouldCarryInitPaymentStatus);
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    // The connection is started on the payment thread pool; the result arrives
                    // later in onBillingSetupFinished, not before this method returns.
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            int responseCode = billingResult.getResponseCode();
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onBillingSetupFinished:" + responseCode + "::" + billingResult.getDebugMessage());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The region lookup only feeds reporting and runs alongside init;
                                // its result does not gate the init step below.
                                getISORegionCode(new CGResultCallback<String>() {
                                    @Override
                                    public void result(CGResult<String> result) {
                                        if (result.isSuccess()) {
                                            if (result.getData() != null) {
                                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                                        .logType(CGLog.LogType.rum)
                                                        .logLevel(CGLog.LogLevel.d)
                                                        .methodName("country_code")
                                                        .subModule(CGNormalReportLog.GOOGLE_PAY_MODULE)
                                                        .logs("[northwind code] country_code:" + result.getData())
                                                        .build());
                                                sendSdkReportDot(result.getData());
                                            }
                                        }
                                    }
                                });

                                if (shouldCarryInitPaymentStatus) {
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
     * The map is cleared at once but refilled by two async queries, so for a while it may be empty
     * or hold only one product type's purchases.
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
                    // A failed query leaves that product type missing from the map without any
                    // report.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }
                    // Purchases are keyed by their first product id, so when two purchases share
                    // that id only the last one kept is stored.
                    for (Purchase purchase : list) {
                        mUnfinishedProds.put(purchase.getProducts().get(0), purchase);
                    }
                }
            });
        }

    }

    /**
     * Synchronized on the helper, so only one buy call per instance runs at a time; it passes null
     * for the middle argument of the three-argument buy.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public synchronized void buy(String sku, String throughCargo) {
        buy(sku, null, throughCargo);
    }

}
