package com.caltanix.sdk.payment;

import android.text.TextUtils;

import com.android.volley.Response;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payment module ("payment" in the server config). It loads the store adapters its config
 * lists under "adapters" (for example "googleiab" gives payment.googleiab.CGGoogleiabHelper),
 * hands each its own config block, and passes the adapters' results on to the game's delegate and
 * callbacks. It also holds the payment server's domain and makes the module's own calls to it:
 * the payload upload that creates an order before a buy, and the order lookup.
 */
public class CGPayment extends BaseModule {

    private static final String LOG_TAG = CGPayment.class.getSimpleName();
    private static final String UPLOAD_PAYLOAD_PATH = "order/payload/";
    private static final String ORDER_INFO_PATH = "order/info/";
    private static final String KEY_DOMAIN_URL = "domain_key_payment_server_url";
    private static final String KEY_FIRST_DOMAIN_URL = "first_domain_key_payment_server_url";

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final CGPayment instance = new CGPayment();

    /**
     * Keyed by the lowercased adapter name. HashMap gives no fixed order, so the lifecycle and
     * login hooks reach adapters in no set order.
     */
    private final Map<String, BasePaymentHelper> paymentHelpers = new HashMap<>();
    /**
     * A cached pool makes threads as tasks need them and reuses idle ones. The threads are
     * daemons, so they do not keep the process alive.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "cg-payment");
        thread.setDaemon(true);
        return thread;
    });

    private Delegate delegate;
    private CheckOnGoingSubScriptOrderErrorDelegate checkOnGoingSubScriptOrderErrorDelegate;
    private NonPreOrderPurchasesCallback nonPreOrderPurchasesCallback;
    private UnfetchedProductResponseCallback unfetchedProductResponseCallback;

    /**
     * Null until the domain check reports a domain that answers; on a check error it keeps its
     * previous value.
     */
    private String paymentUrl;
    private String paymentFirstDomainUrl;

    /**
     * @return the payment module
     */
    public static CGPayment getInstance() {
        return instance;
    }

    private CGPayment() {
    }

    /**
     * Reads "mobile_domain_list" (the payment server domains, checked for reachability) and loads
     * every adapter named in "adapters" with the config block of the same name. A failing adapter
     * throws, and the module is then not enabled.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        log(CGLog.LogLevel.d, "initialize", "initialize config:" + config);
        // Without "mobile_domain_list", both URLs stay null and the adapters are still loaded.
        JSONArray domainArray = config.optJSONArray("mobile_domain_list");
        if (domainArray != null && domainArray.length() > 0) {
            List<String> domainList = new ArrayList<>();
            for (int i = 0; i < domainArray.length(); i++) {
                domainList.add(domainArray.getString(i));
            }
            // The first domain serves until the check reports the one that answers.
            paymentFirstDomainUrl = StringUtils.supplementingSlash(domainList.get(0));
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_FIRST_DOMAIN_URL, paymentFirstDomainUrl);
            CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(new CGDomainConnectivityInfo(domainList,
                    CGNormalReportLog.PAYMENT_MODULE, new CGDomainConnectivityCheckCallback() {
                @Override
                public void domainConnectivityCheckCallback(CGError error, String availableDomain, String customData) {
                    if (error != null) {
                        log(CGLog.LogLevel.e, "domainConnectivityCheckCallback", "payment domain check error:" + error.toJsonString());
                    } else if (!TextUtils.isEmpty(availableDomain)) {
                        paymentUrl = StringUtils.supplementingSlash(availableDomain);
                        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_DOMAIN_URL, paymentUrl);
                    }
                }
            }));
        }

        // getJSONArray throws when "adapters" is missing, so initialize fails and
        // moduleInitialized stays false.
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            // The lowercased name is used both to find the config block and as the key in
            // paymentHelpers, so isHelperEnabled expects the lowercase form.
            String adapterName = adapters.getString(i).toLowerCase(Locale.getDefault());
            JSONObject adapterConfig = config.optJSONObject(adapterName);
            BasePaymentHelper helper = loadHelper(adapterName);
            // Set before initialize, so the adapter's init already has an activity.
            helper.mActivity = ContextConstantUtils.getCurrentActivity();
            helper.initialize(adapterConfig != null ? adapterConfig : new JSONObject());
            // An adapter is put only after its initialize returns. If a later one throws, the
            // earlier ones stay in the map, but moduleInitialized stays false, so isHelperEnabled
            // reports none.
            paymentHelpers.put(adapterName, helper);
        }
        log(CGLog.LogLevel.d, "initialize", "Enabled helpers: " + paymentHelpers.keySet());
        // Set last, only after every adapter has loaded.
        moduleInitialized = true;
    }

    /**
     * For "googleiab" this is com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper.getInstance().
     */
    private BasePaymentHelper loadHelper(String adapterName) throws Exception {
        // Example: "googleiab" gives "com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper".
        // Locale.ROOT keeps the format independent of the device. An empty name makes charAt(0)
        // throw.
        String className = String.format(Locale.ROOT, "com.caltanix.sdk.payment.%s.CG%c%sHelper", adapterName,
                Character.toUpperCase(adapterName.charAt(0)), adapterName.substring(1));
        // The class needs a public static no-argument getInstance that returns a
        // BasePaymentHelper. Otherwise the reflective exception or a ClassCastException leaves
        // initialize.
        return (BasePaymentHelper) Class.forName(className).getMethod("getInstance").invoke(null);
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // Both conditions are required: an adapter loaded before a failed initialize counts as not
        // enabled.
        return isModuleInitialized() && paymentHelpers.containsKey(helperName);
    }

    @Override
    public void onUserLogin(String uid) {
        for (BasePaymentHelper helper : paymentHelpers.values()) {
            helper.onUserLogin(uid);
        }
    }

    @Override
    public void onResume() {
        for (BasePaymentHelper helper : paymentHelpers.values()) {
            helper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (BasePaymentHelper helper : paymentHelpers.values()) {
            helper.onDestroy();
        }
    }

    /**
     * @param delegate receives the init, purchase, order and owned-purchase results
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @param errorDelegate receives the failures of the owned-purchase check
     */
    public void setCheckOnGoingSubScriptOrderErrorDelegate(CheckOnGoingSubScriptOrderErrorDelegate errorDelegate) {
        this.checkOnGoingSubScriptOrderErrorDelegate = errorDelegate;
    }

    /**
     * @param callback receives the products bought outside a buy call of the game
     */
    public void setNonPreOrderPurchasesCallback(NonPreOrderPurchasesCallback callback) {
        this.nonPreOrderPurchasesCallback = callback;
    }

    /**
     * @param callback receives the products the store did not return at init
     */
    public void setUnfetchedProductResponseCallback(UnfetchedProductResponseCallback callback) {
        this.unfetchedProductResponseCallback = callback;
    }

    /**
     * Passes an error result on: PAYINITFAIL and PURCHASEFAIL to the delegate,
     * CHECKSUBSCRIPTORDERLISTERROR to the owned-purchase error delegate.
     */
    public void sendResultToDelegate(ResultType type, CGError error) {
        log(CGLog.LogLevel.d, "sendResultToDelegate", type + ":" + (error != null ? error.toJsonString() : "null"));
        // This is handled before the delegate check, so it arrives even when no delegate is set.
        if (type == ResultType.CHECKSUBSCRIPTORDERLISTERROR) {
            if (checkOnGoingSubScriptOrderErrorDelegate != null) {
                checkOnGoingSubScriptOrderErrorDelegate.onCheckOnGoingSubScriptOrderError(error);
            }
            return;
        }
        // Read once into a local, so a setDelegate between the check and the call cannot swap the
        // target.
        Delegate target = delegate;
        if (target == null) {
            log(CGLog.LogLevel.e, "sendResultToDelegate", "no delegate for " + type);
        } else if (type == ResultType.PAYINITFAIL) {
            target.onInitializeError(error);
        } else if (type == ResultType.PURCHASEFAIL) {
            target.onPurchaseError(error);
        } else {
            // Text-valued types sent through this overload are only logged.
            log(CGLog.LogLevel.e, "sendResultToDelegate", "no error result for " + type);
        }
    }

    /**
     * Passes a result with text values on, in the order the receiving method takes them:
     * PAYINITSUCCESS (products JSON), PURCHASESUCCESS (productId, throughCargo),
     * PURCHASESUCCESSWITHPROVIDERID (productId, providerOrderId), CHECKSUBSCRIPTORDERLIST (purchases
     * JSON), ONCREATEORDERIDCOMPLETE (productId, providerOrderId, throughCargo) to the delegate;
     * UNFETCHEDPRODUCTRESPONSE (unfetched products JSON) to its callback.
     */
    public void sendResultToDelegate(ResultType type, String... values) {
        // Missing values arrive as null. For example, PURCHASESUCCESS with just "p1" calls
        // onPurchaseSuccess("p1", null).
        String first = values.length > 0 ? values[0] : null;
        String second = values.length > 1 ? values[1] : null;
        log(CGLog.LogLevel.d, "sendResultToDelegate", type + ":" + Arrays.toString(values));
        // This goes to its own callback before the delegate check, so it needs no delegate.
        if (type == ResultType.UNFETCHEDPRODUCTRESPONSE) {
            if (unfetchedProductResponseCallback != null) {
                unfetchedProductResponseCallback.onUnfetchedProductResponse(first);
            }
            return;
        }
        Delegate target = delegate;
        if (target == null) {
            log(CGLog.LogLevel.e, "sendResultToDelegate", "no delegate for " + type);
            return;
        }
        switch (type) {
            case PAYINITSUCCESS:
                target.onInitializeSuccess(first);
                break;
            case PURCHASESUCCESS:
                target.onPurchaseSuccess(first, second);
                break;
            case PURCHASESUCCESSWITHPROVIDERID:
                target.OnPurchaseSuccessWithOrderId(first, second);
                break;
            case CHECKSUBSCRIPTORDERLIST:
                target.onCheckOnGoingSubScriptOrder(first);
                break;
            case ONCREATEORDERIDCOMPLETE:
                // Only this type reads a third value.
                target.onCreateOrderIdComplete(first, second, values.length > 2 ? values[2] : null);
                break;
            default:
                log(CGLog.LogLevel.e, "sendResultToDelegate", "no text result for " + type);
        }
    }

    /**
     * As sendResultToDelegate, for a purchase made by the account fpid: the result is passed on
     * only when fpid is unknown (empty) or is the logged-in user, so that one account is never told
     * of another account's purchase.
     */
    public void sendResultToDelegateWithFpid(String fpid, ResultType type, String... values) {
        if (isCurrentUser(fpid, type)) {
            sendResultToDelegate(type, values);
        }
    }

    /**
     * The error form of sendResultToDelegateWithFpid.
     */
    public void sendResultToDelegateWithFpid(String fpid, ResultType type, CGError error) {
        if (isCurrentUser(fpid, type)) {
            sendResultToDelegate(type, error);
        }
    }

    private boolean isCurrentUser(String fpid, ResultType type) {
        // An empty fpid always passes. A non-empty one must equal getUserId exactly, so the result
        // is dropped when another user, or none, is logged in.
        if (TextUtils.isEmpty(fpid) || fpid.equals(ContextConstantUtils.getUserId())) {
            return true;
        }
        log(CGLog.LogLevel.m, "sendResultToDelegateWithFpid", String.format("%s of fpid %s not sent, current fpid:%s",
                type, fpid, ContextConstantUtils.getUserId()));
        return false;
    }

    /**
     * Passes the products bought outside a buy call of the game (no order id of the payment
     * server) on to their callback.
     */
    public void onNonPreOrderPurchasesCallback(List<String> productIds) {
        if (nonPreOrderPurchasesCallback != null) {
            nonPreOrderPurchasesCallback.onNonPreOrderPurchasesCallback(productIds);
        }
    }

    /**
     * Reports a delivered purchase to the modules' onPayment (BI's payment event).
     *
     * @param productId       the product
     * @param orderId         the store's order id
     * @param providerOrderId the payment server's order id
     * @param biParams        the payment server's order data with the product's title and type
     * @param failureInfo     null for a delivered purchase
     */
    public void sendBiPayment(String productId, String orderId, String providerOrderId, JSONObject biParams, JSONObject failureInfo) {
        CGDataControl.logPayment(productId, providerOrderId, orderId, biParams, failureInfo);
    }

    /**
     * Runs a task off the calling thread.
     */
    public void addThreadPool(Runnable task) {
        threadPool.execute(task);
    }

    /**
     * Called by an adapter when its store connection is up: the init goes on with the adapters'
     * product details request (their package-private {@code requestSKUDetails()}).
     */
    public void shouldStartPayInit() {
        log(CGLog.LogLevel.d, "shouldStartPayInit", "store connected, payment init goes on");
        for (BasePaymentHelper helper : paymentHelpers.values()) {
            // Found by name through reflection, so each adapter's method must keep the name
            // "requestSKUDetails" and take no parameters.
            ReflectionUtils.invokeInstanceMethod(helper, "requestSKUDetails", new Class[0]);
        }
    }

    /**
     * Called by an adapter right before the store's purchase UI opens.
     */
    public void _onBuyRequestStarted() {
        log(CGLog.LogLevel.d, "_onBuyRequestStarted", "store purchase flow starts");
    }

    /**
     * Adds the user to an adapter's "bi_data" payload.
     */
    public JsonObject createBaseDateToBiPayment(JsonObject json) {
        // Changes and returns the same object, and overwrites any "fpid" already in it.
        json.addProperty("fpid", ContextConstantUtils.getUserId());
        return json;
    }

    /**
     * @return the payment server domain that answered the check (with a trailing "/"), or null
     */
    public String getPaymentUrl() {
        return paymentUrl;
    }

    /**
     * @return the first configured payment server domain (with a trailing "/"), or null
     */
    public String getPaymentFirstDomainUrl() {
        return paymentFirstDomainUrl;
    }

    /**
     * Asks for a new check of the payment server domains, after a failed request.
     */
    public void retryCheckPaymentDomain() {
        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.PAYMENT_MODULE);
    }

    /**
     * Creates the order of a buy on the payment server: POST serverUrl + "order/payload/" with the
     * game's through cargo. The listener gets the server's provider_order_id, or null when the
     * server refuses or cannot be reached.
     */
    public void upLoadPayload(String productId, String throughCargo, String paymentAppId, String providerType, String serverUrl,
                              String serverId, HashMap<String, String> biDataParams, final ContextUploadPayloadListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // The caller's bi data go in first, so the fixed keys below replace any of the same name.
        if (biDataParams != null) {
            params.putAll(biDataParams);
        }
        params.put("service_name", "upload-payload-request");
        params.put("appid", paymentAppId);
        params.put("uid", ContextConstantUtils.getUserId());
        params.put("product_id", productId);
        // A null through cargo is sent as "".
        params.put("through_cargo", throughCargo == null ? "" : throughCargo);
        params.put("provider", providerType);
        if (!TextUtils.isEmpty(serverId)) {
            // Sent only when a server id is given.
            params.put("appservid", serverId);
        }
        // A new id on every call, so a repeated upload is never sent with the same id.
        params.put("cg_request_id", DeviceUtils.createUuid());
        post(serverUrl, UPLOAD_PAYLOAD_PATH, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only status 1 with a "data" object counts as success; any other reply is treated
                // as having no order id.
                JSONObject data = response == null || response.optInt("status") != 1 ? null : response.optJSONObject("data");
                String providerOrderId = data == null ? "" : data.optString("provider_order_id");
                // An empty provider_order_id becomes null, so the listener gets null for every
                // kind of failure.
                listener.UploadPayloadCallback(TextUtils.isEmpty(providerOrderId) ? null : providerOrderId);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // A missing server url and a failed request both reach the listener here, with
                // null.
                listener.UploadPayloadCallback(null);
            }
        });
    }

    /**
     * Looks up an order on the payment server: POST url + "order/info/". The delegate gets
     * onOrderInfoSuccess(throughCargo, productId) or onOrderInfoError.
     */
    public void getOrderInfo(String providerOrderId, String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "order-info-request");
        params.put("uid", ContextConstantUtils.getUserId());
        params.put("provider_order_id", providerOrderId == null ? "" : providerOrderId);
        params.put("cg_request_id", DeviceUtils.createUuid());
        post(url, ORDER_INFO_PATH, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response == null || response.optInt("status") != 1 ? null : response.optJSONObject("data");
                // The delegate is read when the reply arrives, not when the call was made. With
                // none set, the reply is dropped.
                if (delegate == null) {
                    return;
                }
                if (data != null) {
                    delegate.onOrderInfoSuccess(data.optString("through_cargo"), data.optString("product_id"));
                } else {
                    CGError error = CGError.CGErrorPaymentGetThroughCargoFail;
                    // A null response gives the text "null" as extra.
                    error.setExtra(String.valueOf(response));
                    delegate.onOrderInfoError(error);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onOrderInfoError(CGError.FailedToConnectPaymentServer);
                }
            }
        });
    }

    /**
     * Sends a signed POST to the payment server. A missing server url or a failed request runs
     * onFailure; a failed request also asks for a new domain check.
     */
    private void post(String serverUrl, String path, final HashMap<String, String> params,
                      Response.Listener<JSONObject> listener, final Runnable onFailure) {
        log(CGLog.LogLevel.d, "post", path + " parameters = " + params);
        // With no url, nothing is sent and no new domain check is asked for.
        if (TextUtils.isEmpty(serverUrl)) {
            log(CGLog.LogLevel.e, "post", path + ": no payment server url");
            onFailure.run();
            return;
        }
        // The url gets a trailing slash first, so the path is joined after exactly one "/".
        CGJsonRequest request = new CGJsonRequest(StringUtils.supplementingSlash(serverUrl) + path, params, listener,
                error -> {
                    log(CGLog.LogLevel.e, "post", path + " failed:" + error);
                    // Every failed request asks for a new domain check before onFailure runs.
                    retryCheckPaymentDomain();
                    onFailure.run();
                });
        NetworkExtendedParameters parameters = new NetworkExtendedParameters();
        parameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        request.setNetworkExtendedParameters(parameters);
        // The signature covers params as they are now. Every parameter must therefore be added
        // before this line.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    private static void log(CGLog.LogLevel level, String methodName, String logs) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(level)
                .methodName(methodName)
                .logs(logs)
                .build());
    }

    /**
     * What an adapter reports to the game.
     */
    public enum ResultType {
        CHECKSUBSCRIPTORDERLIST,
        CHECKSUBSCRIPTORDERLISTERROR,
        ONCREATEORDERIDCOMPLETE,
        PAYINITFAIL,
        PAYINITSUCCESS,
        PURCHASEFAIL,
        PURCHASESUCCESS,
        PURCHASESUCCESSWITHPROVIDERID,
        UNFETCHEDPRODUCTRESPONSE
    }

    /**
     * How a purchase step was reached, as reported in the payment RUM events.
     */
    public enum PaymentClickType {
        normal,
        error,
        duplicate,
        purchased,
        unknown
    }

    /**
     * Receives the payment results of the game.
     */
    public interface Delegate extends Proguard {
        void onPurchaseSuccess(String productId, String throughCargo);

        void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId);

        void onPurchaseError(CGError error);

        void onInitializeSuccess(String productsJson);

        void onInitializeError(CGError error);

        void onOrderInfoSuccess(String throughCargo, String productId);

        void onOrderInfoError(CGError error);

        void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo);

        void onCheckOnGoingSubScriptOrder(String purchasesJson);
    }

    /**
     * Receives the failures of the owned-purchase check.
     */
    public interface CheckOnGoingSubScriptOrderErrorDelegate extends Proguard {
        void onCheckOnGoingSubScriptOrderError(CGError error);
    }

    /**
     * Receives the products bought outside a buy call of the game.
     */
    public interface NonPreOrderPurchasesCallback extends Proguard {
        void onNonPreOrderPurchasesCallback(List<String> productIds);
    }

    /**
     * Receives the JSON array of the products the store did not return.
     */
    public interface UnfetchedProductResponseCallback extends Proguard {
        void onUnfetchedProductResponse(String unfetchedProductsJson);
    }

    /**
     * Receives the store's country code ("" when unknown).
     */
    public interface FetchStoreCountryCodeCallback extends Proguard {
        void onFetchStoreCountryCodeComplete(String countryCode);
    }

    /**
     * Receives the outcome of an order-creating request.
     */
    public interface NetworkCallback extends Proguard {
        void fail(CGError error);

        void success(String providerId);
    }

    /**
     * Receives the provider order id of an uploaded payload, or null on failure.
     */
    public interface ContextUploadPayloadListener extends Proguard {
        void UploadPayloadCallback(String providerOrderId);
    }
}
