/*
 * Runs a web-shop authorization flow and can also open the web shop for the logged-in user. A
 * config JSON supplies a domain and request paths, and when the required values are present the
 * singleton registers itself to receive short-link payloads for the configured deeplink. A session
 * id comes either from such a payload or from a scanned QR code, and the scan is reported to the
 * server with status SCANNED. authorizeUserWithParam then sends that session with the user and
 * game ids and clears it, while cancelAuthorizeUser reports CANCELED. openWebShop separately asks
 * the server for a jump link and opens it in a viewing activity, and two AtomicBoolean flags stop
 * each request type from overlapping itself.
 */
package com.caltanix.sdk.account.webshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.zxing.Result;
import com.caltanix.sdk.zxing.client.android.WeChatCaptureDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the payload handler so that setPayloadConfig can pass this instance to the short-link
 * manager, which then delivers payloads to OnPayLoadResult.
 */
public class CGWebShopManager implements ICGPayLoadResultHandler {
    private static final String LOG_TAG = CGWebShopManager.class.getSimpleName();
    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static class SingletonHelper {
        private static final CGWebShopManager INSTANCE = new CGWebShopManager();
    }
    /**
     * Pending authorization session; null or empty means none. Payloads and QR scans overwrite it,
     * authorizeUserWithParam clears it after either outcome, and cancelAuthorizeUser leaves it in
     * place.
     */
    private String session = null;
    private ReceiveAuthorizationWithPayload receiveAuthorizationWithPayload;
    private ReceiveNeedAuthorizationLink receiveNeedAuthorizationLink;
    /**
     * Set while the set-session-info request is in flight, so a second authorize call gets
     * CGFunctionExecuting instead of sending a duplicate.
     */
    private AtomicBoolean isRequesting = new AtomicBoolean(false);
    /**
     * Same guard for the create-session request in openWebShop, independent of isRequesting.
     */
    private AtomicBoolean isRequestingOpenWebShop = new AtomicBoolean(false);
    private WeChatCaptureDialog dialog;

    /**
     * Keys looked up in the config JSON; the domain and create-session keys are also the keys
     * under which setConfig stores those values through ContextConstantUtils.
     */
    private final String MOBILE_WEBSHOP_DOMAIN = "mobile_webshop_domain";
    private final String MOBILE_WEBSHOP_SET_SESSION_INFO_PATH = "mobile_webshop_set_session_fpid_path";
    private final String MOBILE_WEBSHOP_SET_SESSION_STATUS_PATH = "mobile_webshop_set_session_status_path";
    private final String MOBILE_WEBSHOP_CREATE_SESSION_PATH = "mobile_webshop_create_session_path";

    private final String DEEPLINK = "deeplink";

    /**
     * Filled by setConfig with optString, so a missing key leaves "". URLs are built by plain
     * concatenation with no separator added: domain D plus path /p gives D/p.
     */
    private String mobileWebshopDomain = "";
    private String mobileWebshopSetSessionInfoPath = "";
    private String mobileWebshopSetSessionStatusPath = "";
    private String mobileWebshopCreateSessionStatusPath = "";
    private String webshopUpdateFpidInfoPath = "";
    private String deeplink = "";
    // reads the session from the payload and notifies the registered listeners
    @Override
    public void OnPayLoadResult(CGError error, String payload, CGBuildShortLinkType type) {
        // The error and type arguments are not read; only the payload text decides what happens.
        try {
            JSONObject object = new JSONObject(payload);
            // optString yields "" when the key is absent, so a payload without "session" also
            // replaces any session taken from an earlier scan.
            session = object.optString("session");
            if (!TextUtils.isEmpty(session)){
                if (receiveNeedAuthorizationLink !=null){
                    receiveNeedAuthorizationLink.onReceiveNeedAuthorizationLink();
                }
            }
            // Called with the raw payload whether or not a session was found.
            if (receiveAuthorizationWithPayload != null) {
                receiveAuthorizationWithPayload.onReceiveAuthorizationWithPayload(payload);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("CGWebShopManager OnPayLoadResult session:" + session).build());
        } catch (JSONException e){
            // On malformed JSON no listener is called and session keeps whatever value it had
            // before.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("setVipMallPayload")
                    .logs("setVipMallPayload:" + e.getMessage()).build());
        }
    }
    private CGWebShopManager() {}

    public static CGWebShopManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    public void setReceiveAuthorizationWithPayload(ReceiveAuthorizationWithPayload callback) {
        this.receiveAuthorizationWithPayload = callback;
    }

    public @Deprecated ReceiveNeedAuthorizationLink getReceiveNeedAuthorizationLink() {
        return receiveNeedAuthorizationLink;
    }

    @Deprecated
    public void setReceiveNeedAuthorizationLink(ReceiveNeedAuthorizationLink callback) {
        this.receiveNeedAuthorizationLink = callback;
    }

    /**
     * setConfig runs on every call, but the monitor is registered only when hasMobileWebshopParams
     * passes. The request URL given to the monitor is the deeplink just read.
     */
    public void setPayloadConfig(JSONObject jo,CGBuildShortLinkType type) {
        setConfig(jo);
        if (hasMobileWebshopParams()){
            CGShortLinkMonitorPayloadConfig config = new CGShortLinkMonitorPayloadConfig.Builder()
                    .type(type)
                    .requestUrl(deeplink)
                    .build();
            CGShortLinkManager.getInstance().setDelegateMonitorPayloadWithConfig(config,this);
        }
    }

    /**
     * A null config keeps all earlier values. Only the domain, create-session path and update-fpid
     * path are stored for other code; the deeplink and two session paths stay in fields.
     */
    private void setConfig(JSONObject jo) {
        if (jo == null)
            return;
        mobileWebshopDomain = jo.optString(MOBILE_WEBSHOP_DOMAIN);
        mobileWebshopSetSessionInfoPath = jo.optString(MOBILE_WEBSHOP_SET_SESSION_INFO_PATH);
        mobileWebshopSetSessionStatusPath = jo.optString(MOBILE_WEBSHOP_SET_SESSION_STATUS_PATH);
        mobileWebshopCreateSessionStatusPath = jo.optString(MOBILE_WEBSHOP_CREATE_SESSION_PATH);
        webshopUpdateFpidInfoPath = jo.optString("mobile_webshop_update_fpid_info_path");
        ContextConstantUtils.setNormalKV(MOBILE_WEBSHOP_DOMAIN,mobileWebshopDomain);
        ContextConstantUtils.setNormalKV(MOBILE_WEBSHOP_CREATE_SESSION_PATH,mobileWebshopCreateSessionStatusPath);
        ContextConstantUtils.setNormalKV("mobile_webshop_update_fpid_info_path",webshopUpdateFpidInfoPath);
        deeplink = jo.optString("deeplink");
    }

    /**
     * Posted to the main thread because building and showing the dialog touches UI; every outcome
     * reaches the caller through callBack.
     */
    public void openQRCodeScanner(CallbackWithError callBack) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openQRCodeScannerDialog(callBack);
            }
        });
    }

    private void openQRCodeScannerDialog(CallbackWithError callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start openQRCodeScannerDialog").build());
        // The permission is only checked, not requested. Without it the caller gets
        // LackOfCameraPermissions and no dialog is built.
        boolean hasCameraPermissions = PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), "android.permission.CAMERA");
        if (!hasCameraPermissions) {
            callBack.callbackWithError(CGAccountError.LackOfCameraPermissions());
            return;
        }
        // A new dialog is built for the current activity unless one is still showing. The listener
        // is set on every call, so scan results and cancels go to the latest callback.
        if (dialog==null || !dialog.isShowing()){
            dialog = new WeChatCaptureDialog(ContextConstantUtils.getCurrentActivity());
        }
            dialog.setListener(new WeChatCaptureDialog.DealDecodeListener() {
                @Override
                public void cancel() {
                    callBack.callbackWithError(CGAccountError.QRScannerCancel());
                }
                @Override
                public void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
                    if (rawResult == null){
                        callBack.callbackWithError(CGAccountError.QRScannerFailed());
                        return;
                    }
                    String qrResult = rawResult.getText();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("openQRCodeScannerDialog dealDecode:" + qrResult).build());
                    if (TextUtils.isEmpty(qrResult)){
                        callBack.callbackWithError(CGAccountError.QRScannerFailed());
                        return;
                    }
                    try {
                        // The QR text must be base64 of a JSON object. The decoded bytes become a
                        // String with the platform default charset before parsing, and any failure
                        // along the way ends in the catch below.
                        String codeResultString = new String(EncryptionUtils.base64Decode(qrResult));
                        JsonElement jsonElement = JsonParser.parseString(codeResultString);
                        if (!jsonElement.isJsonObject()) {
                            callBack.callbackWithError(CGAccountError.QRScannerFailed());
                            return;
                        }
                        JsonObject result_jo = jsonElement.getAsJsonObject();
                        // A missing "action" or "session" makes get return null, and the
                        // NullPointerException is caught below and reported as QRScannerFailed.
                        String action = result_jo.get("action").getAsString();
                        // Only this action stores a session and reports the scan; a JSON object
                        // with any other action returns without calling callBack.
                        if ("webshop_cn_login".equals(action)) {
                            session = result_jo.get("session").getAsString();
                            // after scan : status 1
                            syncScanStatus(session,String.valueOf(AuthorizationStatus.SCANNED.getValue()),new RequestHelper.OnRequestListener() {
                                @Override
                                public void onSuccess(JSONObject body) {
                                    callBack.callbackWithError(null);
                                }

                                @Override
                                public void onError(CGError error) {
                                    callBack.callbackWithError(error);
                                }
                            });
                        }
                    } catch (Exception e){
                        callBack.callbackWithError(CGAccountError.QRScannerFailed());
                    }
                }
            });
        // A dialog that is already showing is left as it is, so a repeat call while scanning only
        // swaps in the new listener.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Sends the status as a decimal string built from AuthorizationStatus, for example SCANNED
     * gives "1", to the domain plus the set-session-status path.
     */
    private void syncScanStatus(String mySession,String status,RequestHelper.OnRequestListener listener){
        HashMap<String,String> map=new HashMap<>();
        map.put("session_id",mySession);
        map.put("status", status);
        map.put("game_id", ContextConstantUtils.getGameId());
        RequestHelper.requestUrlReturnCode(map,getMobileWebshopSetSessionStatusUrl(),listener);
    }

    public void authorizeUser(CallbackWithError callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start authorizeUser:" ).build());
        authorizeUserWithParam(null,callBack);
    }

    /**
     * Checks run in order: session, config, login, busy flag. The first failure is reported alone,
     * so with no session and no login the caller sees only the session error.
     */
    public void authorizeUserWithParam(String sdkData,CallbackWithError callBack){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start authorizeUserWithParam:" + sdkData).build());
        if (TextUtils.isEmpty(session)) {
            callBack.callbackWithError(CGAccountError.CGVipMallSetSessionError());
            return;
        }

        if (!hasMobileWebshopParams()) {
            callBack.callbackWithError(CGError.CGUnConfiguredFPCS);
            return;
        }

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            callBack.callbackWithError(CGError.UserNotLoggedIn);
            return;
        }
        if (isRequesting.get()) {
            callBack.callbackWithError(CGError.CGFunctionExecuting);
            return;
        }
        // Set before the request starts; both callbacks below clear it and also null the session,
        // so a session is sent at most once whatever the outcome.
        isRequesting.set(true);
        HashMap<String,String> map=new HashMap<>();
        map.put("session_id", session);
        map.put("fpid", ContextConstantUtils.getUserId());
        map.put("game_id", ContextConstantUtils.getGameId());
        // A null sdkData is sent as an empty string so the key is always present.
        map.put("sdk_data",sdkData == null?"":sdkData);

        // Only outside China: the billing country stored in ContextConstantUtils, or else the
        // device locale country such as "US" when that value is empty.
        if (!ContextConstantUtils.IS_CHINA){
            String country = (String) ContextConstantUtils.getNormalKV("country_code_billing");
            map.put("country_code", TextUtils.isEmpty(country) ?Locale.getDefault().getCountry():country);
        }
        RequestHelper.requestUrlReturnCode(map, getMobileWebshopSetSessionInfoUrl(), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject body){
                session = null;
                isRequesting.set(false);
                callBack.callbackWithError(null);
            }
            @Override
            public void onError(CGError error) {
                session = null;
                isRequesting.set(false);
                callBack.callbackWithError(error);
            }
        });

    }

    /**
     * Needs only a session, not login or config checks, and does not use isRequesting; the session
     * stays set, so authorize can still follow a cancel.
     */
    public void cancelAuthorizeUser(CallbackWithError callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start cancelAuthorizeUser:" + session).build());
        if (TextUtils.isEmpty(session)) {
            callBack.callbackWithError(CGAccountError.CGVipMallSetSessionError());
            return;
        }
        syncScanStatus(session,String.valueOf(AuthorizationStatus.CANCELED.getValue()), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject body) {
                callBack.callbackWithError(null);
            }

            @Override
            public void onError(CGError error) {
                callBack.callbackWithError(error);
            }
        });
    }

    /**
     * The create-session path is not part of this check; openWebShop checks it together with the
     * domain on its own.
     */
    public boolean hasMobileWebshopParams() {
        return  !TextUtils.isEmpty(mobileWebshopDomain) &&
                !TextUtils.isEmpty(mobileWebshopSetSessionInfoPath) &&
                !TextUtils.isEmpty(mobileWebshopSetSessionStatusPath) &&
                !TextUtils.isEmpty(deeplink);
    }

    public String getMobileWebshopSetSessionInfoUrl() {
        return mobileWebshopDomain + mobileWebshopSetSessionInfoPath;
    }

    public String getMobileWebshopSetSessionStatusUrl() {
        return mobileWebshopDomain + mobileWebshopSetSessionStatusPath;
    }

    /**
     * Returns the full create-session URL, domain plus path, which openWebShop uses as the request
     * target.
     */
    public String getMobileWebshopCreateSessionStatusPath() {
        return mobileWebshopDomain + mobileWebshopCreateSessionStatusPath;
    }

    /**
     * A null result callback returns before any check or request. Unlike authorization, this flow
     * needs no session or deeplink.
     */
    public void openWebShop(String sdkData,OpenWebshopResult openWebshopResult) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("WEBSHOP-Func openWebShop:" + sdkData).build());
        if (openWebshopResult == null) return;

        if (TextUtils.isEmpty(mobileWebshopDomain) || TextUtils.isEmpty(mobileWebshopCreateSessionStatusPath)) {
            openWebshopResult.onOpenWebshopResult(CGError.OpenWebShopConfigError);
            return;
        }
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            openWebshopResult.onOpenWebshopResult(CGError.UserNotLoggedIn);
            return;
        }
        if (isRequestingOpenWebShop.get()) {
            openWebshopResult.onOpenWebshopResult(CGError.CGFunctionExecuting);
            return;
        }
        isRequestingOpenWebShop.set(true);

        HashMap<String,String> map=new HashMap<>();
        map.put("fpid", ContextConstantUtils.getUserId());
        map.put("game_id", ContextConstantUtils.getGameId());
        // The country code is sent in every region here, with the same billing-then-locale
        // fallback as in authorizeUserWithParam.
        String country = (String) ContextConstantUtils.getNormalKV("country_code_billing");
        map.put("country_code", TextUtils.isEmpty(country)?Locale.getDefault().getCountry():country);
        map.put("sdk_data",sdkData == null?"":sdkData);

        RequestHelper.requestUrlReturnCode(map, getMobileWebshopCreateSessionStatusPath(), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject body) {
                // The flag is cleared first, so a failure below still allows a retry. Success
                // means a current activity exists and the body has a non-empty jump_link.
                isRequestingOpenWebShop.set(false);
                Activity activity = ContextConstantUtils.getCurrentActivity();
                String url = body.optString("jump_link");
                if (activity != null && !TextUtils.isEmpty(url)) {
                    openUri(url,activity);
                    // Reported right after posting the open to the UI thread, so the result
                    // arrives before the new activity has actually started.
                    openWebshopResult.onOpenWebshopResult(null);
                } else {
                    openWebshopResult.onOpenWebshopResult(CGError.OpenWebShopUrlIsNull);
                }
            }
            @Override
            public void onError(CGError error) {
                isRequestingOpenWebShop.set(false);
                openWebshopResult.onOpenWebshopResult(error);
            }
        });
    }

    /**
     * Opens the URI with ACTION_VIEW; the system chooses which installed app handles it.
     */
    public void openUri(String uriStr, Activity activity) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(uriStr);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            }
        });
    }
    /**
     * Logs a fixed debug line, then starts the activity unless the intent is null.
     */
    private static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        } else {
            activity.startActivity(intent);
        }
    }
    /**
     * Called from OnPayLoadResult only when the payload carries a non-empty session.
     */
    public @Deprecated interface ReceiveNeedAuthorizationLink{
        public @Deprecated void onReceiveNeedAuthorizationLink();
    }
    /**
     * Receives the raw text of every payload that parses as JSON, with or without a session.
     */
    public interface ReceiveAuthorizationWithPayload {
        void onReceiveAuthorizationWithPayload(String payload);
    }

    /**
     * A null cgError means the jump link was found and its opening was posted.
     */
    public interface OpenWebshopResult {
            void onOpenWebshopResult(CGError cgError);
        }

        /**
         * Numeric status codes sent to the server as strings; this class sends only SCANNED and
         * CANCELED.
         */
        public enum AuthorizationStatus {
            GENERATED(0),
            SCANNED(1),
            EXPIRED(2),
            CANCELED(3),
            AUTHORIZED_SUCCESS(4),
            AUTHORIZED_FAILED(5);

            private final int value;

            AuthorizationStatus(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /**
             * Linear search over the constants; a value with no match, such as 6, throws
             * IllegalArgumentException instead of returning null.
             */
            public static AuthorizationStatus fromValue(int value) {
                for (AuthorizationStatus status : AuthorizationStatus.values()) {
                    if (status.value == value) {
                        return status;
                    }
                }
                throw new IllegalArgumentException("Invalid status value: " + value);
            }
        }
}
