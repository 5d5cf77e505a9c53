package com.caltanix.sdk.payment.googleiab;
import android.text.TextUtils;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    static final String LOG_TAG;

    CGPayment mCGPayment;
    private String GOOGLEPLAY_IAP_CALLBACK =  "callback/googleplayiap/";
    private String mGooglePublisher;
    private String mPaymentAppId;
    private boolean mIsBackendEnsure = true;
    private String mRequestId;

    ConcurrentHashMap<String, ProductDetails> mSkuDetails;

    /**
     * This counts attempts per Purchase object across retries. An entry is removed only when the
     * limit is reached, so entries for purchases that succeeded stay in the map.
     */
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();

    /**
     * This reports the price of a purchased sku to the Facebook helper, taken from cached
     * ProductDetails. If the sku is not in mSkuDetails, nothing is sent and only an error is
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
                    // Micros are turned into currency units, so 4990000 becomes 4.99. If no offer
                    // details exist, price stays 0 and currency stays "", and those values are
                    // still passed to logPurchase.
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
                    // This uses the first phase of the first subscription offer. An empty list, or
                    // a null one, throws; the catch below logs it and the zero price still goes to
                    // logPurchase.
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
                // The Facebook helper is called by reflection so that this module also works when
                // it is not present. A failed lookup or call is caught and only logged.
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
     * This sends a Google Play purchase to the payment server for verification, and retries on
     * network or parse errors up to the resend limit. shouldConsume false verifies the purchase
     * without completing or consuming it.
     */
    private void sendRequest(final Purchase purchase, final boolean shouldConsume){
        int resendCount = 0;
        String productId = "";
        if(this.mResendCounter.containsKey(purchase)){
            resendCount = this.mResendCounter.get(purchase);
        }

        UserInfo userInfo = ContextConstantUtils.getCurrentUser();

        String providerOrderId = obtainProviderId(purchase);
        if (TextUtils.isEmpty(providerOrderId)){
            providerOrderId = "";
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("sendRequest provider_order_id :%s",providerOrderId ));


        // Only the first product of the purchase is used. A purchase with several products is
        // verified and priced as if it held just that one.
        productId = purchase.getProducts().get(0);
        String clickIdParam = getClickId(productId);
        CGPayment.PaymentClickType cpc = CGPayment.PaymentClickType.normal;

        final CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getProducts().get(0),"");
        final String sku = productId;
        paymentError.setmProviderOrderId(obtainProviderId(purchase));
        mRequestId = DeviceUtils.createUuid();

        // The count is stored before the early returns below, so a pending purchase (state 4)
        // still uses up one attempt. Purchase is the map key, so a different Purchase object for
        // the same order starts again from zero.
        mResendCounter.put(purchase, resendCount + 1);

        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendRequest signedData:" + signedData);
        if (!TextUtils.isEmpty(signedData)){
            JsonObject jsonObject = JsonParser.parseString(signedData).getAsJsonObject();
            if (jsonObject.has("purchaseState")){
                //停滞 PurchaseState: 4
                if (4 == jsonObject.get("purchaseState").getAsInt()){
                    // CGError.GoogleIabDebiting is a shared constant, so setPaymentError changes
                    // state that every later user of this error also sees. The same holds for the
                    // other CGError constants set below.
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
                    sendProcessParams("payment_buy_fail", productId, "", obtainProviderId(purchase), "", ""
                            , CGPayment.PaymentClickType.error,"",debiting);
                    return ;
                }
            }
        }

        sendProcessParams("payment_verification_start", productId, "", providerOrderId, "", clickIdParam, cpc,mRequestId,null);
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:"+providerOrderId);

        // mResendCounter was already bumped to resendCount + 1 before this check, so the purchase
        // gets three server attempts (counts 0, 1 and 2) and the fourth call lands here and fails.
        // Raising the limit means changing this constant, not the put above.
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
        map.put("uid", TextUtils.isEmpty(obfuscated_account_id) ? ContextConstantUtils.getCurrentUser().getUid(): obfuscated_account_id);
        map.put("product_id", productId);
        map.put("cg_request_id", providerOrderId);
        map.put("signature", signature);
        map.put("signed_data", signedData);

        // providerOrderId is never null at this point, because it is replaced with "" above, so
        // toString() cannot throw.
        JsonObject jsonBiData = createBaseDateToBiPayment(productId, providerOrderId.toString());

        map.put("bi_data", jsonBiData.toString());
        if(mGooglePublisher != null  && !TextUtils.isEmpty(mGooglePublisher) ) {
            map.put("google_publisher", mGooglePublisher);
        }
        map.put("service_name", "google-iab-request");
        map.put("sdk_version", ContextConstantUtils.getSdkVersion());
        // provider_order_id is added only when it is non-empty. cg_request_id is always sent, even
        // when it is empty.
        if (!TextUtils.isEmpty(providerOrderId))
            map.put("provider_order_id", providerOrderId);
        // amount and currency_code are sent only when details for this product were loaded
        // earlier. If they are missing, the request goes out without a price.
        if(mSkuDetails.containsKey(productId)){
            ProductDetails pd = mSkuDetails.get(productId);
            // Any product type other than "inapp" is read as a subscription, and its price comes
            // from the first pricing phase of the first offer. A list that is missing or empty is
            // caught and logged, and no price is sent.
            boolean isInApp = pd.getProductType().equals("inapp");

            if (isInApp){
                if (pd.getOneTimePurchaseOfferDetails() != null) {
                    // Micros are divided by 1E6 to get currency units. For example, 1990000 micros
                    // becomes 1.99.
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
                                // The server's provider_order_id overwrites mRequestId, and the
                                // success or fail events below then report that id. mRequestId is
                                // a single field, so a second sendRequest running at the same time
                                // also replaces the value this callback reads.
                                mRequestId = serOrderId;
                            }
                            through_cargo = jsonObj.optString("through_cargo", "");

                        }

                        // The local in-progress record for the sku is cleared before the status is
                        // read, so it is gone whether the server accepted or rejected the
                        // purchase.
                        cleanLocalPurchaseingObject(sku);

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
                            // A "repeated" reason means the server has already handled this
                            // purchase, so the method returns before both purchaseCompleted and
                            // consumePurchase. The verification success event has already been
                            // sent above.
                            if(!TextUtils.isEmpty(reason) && reason.equals("repeated"))
                                return;     //need not to consume
                            // mIsBackendEnsure also goes to the server as backend_ensure. It
                            // chooses purchaseCompleted when true and a local consumePurchase when
                            // false, so the flag and the request must stay in step.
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
                   // The payment domain is re-checked before the retry is queued, so the next
                   // attempt may go to a different getPaymentServerUrl() base.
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
        // The signature is computed over the finished parameter map, so every map.put has to come
        // before this line.
        request.setAuth(EncryptionUtils.makeSignatureV3(map));
        NetworkUtils.add(request);
    }
}
