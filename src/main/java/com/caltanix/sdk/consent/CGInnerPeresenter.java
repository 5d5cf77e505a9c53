/*
 * Wraps the consentmanager CMP library: it reads the consent configuration once, opens the consent
 * layer on the main thread, and works out consent when the layer closes. Control enters through
 * showCmpUI, which stores the caller's callback and posts initAndOpenCmp. The library then calls
 * back through the five implemented listener interfaces, and each callback forwards to the stored
 * ICMPCallback. Per-purpose results live in allPurposeStatus and are persisted, so
 * getAllCmpPurposeIdStatus can answer from memory, from storage, or with an empty object. Four
 * grouped results are passed by reflection to a helper elsewhere in the SDK.
 */
package com.caltanix.sdk.consent;

import static com.caltanix.sdk.consent.CGConsentManager.FUNC_TAG;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.HashMap;
import java.util.Locale;

import net.consentmanager.sdk.CmpManager;
import net.consentmanager.sdk.common.CmpError;
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback;
import net.consentmanager.sdk.common.callbacks.OnCloseCallback;
import net.consentmanager.sdk.common.callbacks.OnErrorCallback;
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback;
import net.consentmanager.sdk.common.callbacks.OnOpenCallback;
import net.consentmanager.sdk.consentlayer.model.CmpConfig;
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGInnerPeresenter implements OnOpenCallback, OnCloseCallback, OnNotOpenedCallback, OnErrorCallback,
        OnButtonClickedCallback {

    /**
     * The stored value is a JSON object mapping each purpose id to 1 (granted) or 0. It is written
     * in onConsentLayerClosed and read back in getAllCmpPurposeIdStatus.
     */
    private final static String SAVE_COMO_STATUS = "SP_COMO_STATUS";// 存储最新的都意消息包数据
    private final static String LOG_TAG = "CGConsentManager";

    /**
     * Null until the first showCmpUI with a non-null callback. Every later call replaces it, so
     * only the most recent caller receives open, close and failure events.
     */
    private ICMPCallback mCallback;
    private final static String serverDomain = "delivery.consentmanager.net";
    /**
     * Only the keys are consulted, by getAvailableLangCode, and each value equals its key.
     */
    private HashMap<String, String> supportLanguageMap;

    /**
     * Empty or null when the config is missing or unreadable, which makes initAndOpenCmp report
     * the layer as not opened.
     */
    private String cmpCodeId;
    /**
     * Created on the first initAndOpenCmp that gets past configuration, and reused afterwards.
     * consentGranted and the close handler call methods on it.
     */
    private CmpManager cmpManager;

    /**
     * camp config
     * format json
     */


    private JSONArray adPersonalization;
    /**
     * Each array lists the purpose ids for one consent group. optJSONArray leaves it null when the
     * key is absent or is not an array. All four must be non-empty for the close handler to
     * compute and forward group results.
     */
    private JSONArray analyticsStorage;
    private JSONArray adStorage;
    private JSONArray adUserData;
    /**
     * May be null, in which case closing the layer records no per-purpose status.
     */
    private JSONArray purposeIds; // all purpose id

    /**
     * Configuration is read only here, so this instance does not see later changes to the stored
     * code id.
     */
    protected CGInnerPeresenter() {
        init();
    }

    private void init() {
        initLanguageMap();
        initCmpConfig();
    }

    private void initCmpConfig() {
        try {
            // A null value turns into the text "null", which passes the emptiness check but fails
            // JSON parsing. It therefore ends in the catch with every config field left unset.
            String codeId = String.valueOf(ContextConstantUtils.getNormalKV("cmp_code_id"));
            if (TextUtils.isEmpty(codeId)) {
                CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                        .logs(FUNC_TAG + ": cmp code id is empty!").build();
                traceRum(cgNormalReportLog);
                return;
            }

            // The value is itself a JSON object holding "code_id" plus the purpose arrays. A parse
            // failure leaves all the fields unset.
            JSONObject json = new JSONObject(codeId);
            cmpCodeId = json.optString("code_id", "");
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + ": cmp code id is:" + cmpCodeId);
            adPersonalization = json.optJSONArray("ad_personalization");
            analyticsStorage = json.optJSONArray("analytics_storage");
            adStorage = json.optJSONArray("ad_storage");
            adUserData = json.optJSONArray("ad_user_data");
            purposeIds = json.optJSONArray("all_purpose");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAndOpenCmp() {
        try {
            Context activity = ContextConstantUtils.getActiveContext();
            // A manager kept from an earlier call is reused, and only the layer is reopened on it.
            if (cmpManager != null) {
                // cmp sdk object is exist, use aready object.
                cmpManager.openConsentLayer(activity);
                return;
            } else if (TextUtils.isEmpty(cmpCodeId)) {
                if (mCallback != null) {
                    mCallback.OnCMPUINotOpen();
                }
                CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + " cmpCodeId: null").build();
                traceRum(cgNormalReportLog);
                return;
            }
            // The config is a shared singleton whose fields are overwritten here before the
            // manager is created from it.
            CmpConfig cmpConfig = CmpConfig.INSTANCE;
            cmpConfig.setId(cmpCodeId);
            cmpConfig.setAppName(ContextConstantUtils.gameId + "-android");
            cmpConfig.setDomain(serverDomain);
            String lang = getAvailableLangCode();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + " languageCode:" + lang);
            cmpConfig.setLanguage(lang.toUpperCase());
            // Debug mode is on when the runtime environment is "sandbox" or the SDK verification
            // check has started.
            boolean sdkDebugState = "sandbox".equals(RuntimeConstantsUtils.getEnvironment());
            cmpConfig.setDebugMode((VerificationUtils.isSdkVerifyCheckStart() || sdkDebugState));
            CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + " config:" + cmpConfig.toString()).build();
            traceRum(cgNormalReportLog);
            // On this first-time path the manager is created, initialized, and given this object
            // for all five listener roles. openConsentLayer is not called here; it is reached only
            // on later calls, through the reuse branch.
            cmpManager = CmpManager.createInstance(activity, cmpConfig);
            cmpManager.initialize(activity, null);
            cmpManager.setCallbacks(this, this, this, this, this);
        } catch (Exception e) {
            // Any failure during setup is reported to the caller as a layer that did not open.
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.OnCMPUINotOpen();
            }
        }
    }

    protected void showCmpUI(ICMPCallback callback) {
        // A null callback is rejected before anything is stored, so any previous callback stays in
        // place and nothing is opened.
        if (callback == null) {
            CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                    .logs(FUNC_TAG + " [Error] call showCmpUI fail, callback is null!!!!").build();
            traceRum(cgNormalReportLog);
            return;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + " call showCmpUI");
        mCallback = callback;
        // initAndOpenCmp runs in a later main-thread message, after the messages already queued
        // there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + " cmpManager.openConsentLayer");
                initAndOpenCmp();
            }
        });
    }

    /**
     * Per-purpose status cache shared by the reader below and the close handler. It is filled
     * lazily, from storage or when the layer closes.
     */
    JSONObject allPurposeStatus;
    /**
     * 获已存储的同意情况
     *
     * @return
     */
    protected JSONObject getAllCmpPurposeIdStatus() {
        // 如果缓存对象已存在，则直接返回它
        if (allPurposeStatus != null) {
            // The cached instance itself is returned, so a caller that modifies it changes what
            // later calls and the next save see.
            CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs(FUNC_TAG + "getAllCmpPurposeIdStatus:" + allPurposeStatus.toString()).build();
            traceRum(cgNormalReportLog);
            return allPurposeStatus;
        }
        // 否则，尝试从本地存储中获取
        Context activity = ContextConstantUtils.getActiveContext();
        String comoJsonStr = LocalStorageUtils.retrieve(activity, SAVE_COMO_STATUS, "");
        if (!TextUtils.isEmpty(comoJsonStr)) {
            try {
                allPurposeStatus = new JSONObject(comoJsonStr);
                CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs(FUNC_TAG + "getCoMoStatus:" + allPurposeStatus.toString()).build();
                traceRum(cgNormalReportLog);
                return allPurposeStatus;
            } catch (JSONException e) {
                // On a parse error the cache stays null, so the next call tries storage again.
                e.printStackTrace();
            }
        }
        // 如果以上都没有获取到，且不想抛出异常，而是返回一个空的JSONObject
        CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs(FUNC_TAG + "getCoMoStatus:{}").build();
        traceRum(cgNormalReportLog);
        // The empty fallback is not cached, so a later call still checks storage.
        return new JSONObject();
    }

    /**
     * Returns true only when the manager reports consent for every id in the array, and also
     * returns true for an empty array. An entry that cannot be read as a string is skipped rather
     * than counted as a refusal. Example: ids ["1","5"] with consent only for "1" return false at
     * "5".
     */
    private boolean consentGranted(JSONArray purposeIds) {
        for (int i = 0; i < purposeIds.length(); i++) {
            try {
                String purposeId = purposeIds.getString(i);
                if (cmpManager.hasPurposeConsent(purposeId)) {
                    continue;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Chooses the layer language from the device locale. A code containing "zh_" maps to "ZH", and
     * a code whose upper-case form is a supported key is used upper-cased. Anything else falls
     * back to "EN". Example: "pt" gives "PT", while "ja" gives "EN".
     */
    private String getAvailableLangCode() {
        String code = DeviceUtils.getLanguage(Locale.getDefault());
        if (code.contains("zh_")) {
            return "ZH";
        }
        if (supportLanguageMap.containsKey(code.toUpperCase())) {
            return code.toUpperCase();
        }
        return "EN";
    }

    private void traceRum(CGNormalReportLog cgNormalReportLog) {
        if (cgNormalReportLog != null) {
            LogUtil.terminal(cgNormalReportLog);
        }
    }

    private void initLanguageMap() {
        supportLanguageMap = new HashMap<String, String>(33);
        supportLanguageMap.put("EN", "EN");
        supportLanguageMap.put("DE", "DE");
        supportLanguageMap.put("FR", "FR");
        supportLanguageMap.put("ES", "ES");
        supportLanguageMap.put("BG", "BG");
        supportLanguageMap.put("CS", "CS");
        supportLanguageMap.put("DA", "DA");
        supportLanguageMap.put("EL", "EL");
        supportLanguageMap.put("ET", "ET");
        supportLanguageMap.put("FI", "FI");
        supportLanguageMap.put("GA", "GA");
        supportLanguageMap.put("HR", "HR");
        supportLanguageMap.put("HU", "HU");
        supportLanguageMap.put("IT", "IT");
        supportLanguageMap.put("LT", "LT");
        supportLanguageMap.put("LV", "LV");
        supportLanguageMap.put("MT", "MT");
        supportLanguageMap.put("NL", "NL");
        supportLanguageMap.put("NO", "NO");
        supportLanguageMap.put("PL", "PL");
        supportLanguageMap.put("PT", "PT");
        supportLanguageMap.put("RO", "RO");
        supportLanguageMap.put("SK", "SK");
        supportLanguageMap.put("SL", "SL");
        supportLanguageMap.put("SV", "SV");
        supportLanguageMap.put("RU", "RU");
        supportLanguageMap.put("SR", "SR");
        supportLanguageMap.put("ZH", "ZH");
        supportLanguageMap.put("TR", "TR");
        supportLanguageMap.put("UK", "UK");
        supportLanguageMap.put("AR", "AR");
        supportLanguageMap.put("BS", "BS");
    }

    //region  sdk callback
    @Override
    public void onConsentLayerClosed() {
        // Group results and per-purpose status are computed only when all four group arrays are
        // present and non-empty. Otherwise an error is reported and nothing is saved or forwarded.
        // The caller's close callback fires in both cases.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + " onConsentLayerClosed");
        /**
         * Triggered when the CMP dialog is closed.
         */
        if (adUserData != null && adUserData.length() > 0
                && analyticsStorage != null && analyticsStorage.length() > 0
                && adStorage != null && adStorage.length() > 0
                && adPersonalization != null && adPersonalization.length() > 0
        ) {
            // Each group is true only when every purpose id in it has consent, as decided by
            // consentGranted.
            boolean adStorageBool = consentGranted(adStorage);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + "  adStorageBool:" + adStorageBool);
            boolean adPersonalizationBool = consentGranted(adPersonalization);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + "  adPersonalizationBool:" + adPersonalizationBool);
            boolean analyticsStorageBool = consentGranted(analyticsStorage);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + "  analyticsStorageBool:" + analyticsStorageBool);
            boolean adUserDataBool = consentGranted(adUserData);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + "  adUserDataBool:" + adUserDataBool);
            // now check purpose id consent status, and saved
            try {
                // If the cache was never loaded from storage, this new object holds only the ids
                // written in this round, and the save below replaces the stored entries with them.
                if (allPurposeStatus == null) {
                    allPurposeStatus = new JSONObject();
                }
                // A missing "all_purpose" array adds no entries, so the saved status keeps its
                // existing entries.
                for (int i = 0; purposeIds != null && i < purposeIds.length(); i++) {
                    String pId = purposeIds.getString(i);
                    // Stored as 1 when the manager reports consent for the id and 0 otherwise. For
                    // example, ids "1" and "3" with only "1" granted give {"1":1,"3":0}.
                    int status = 1;
                    if (!cmpManager.hasPurposeConsent(pId)) {
                        status = 0;
                    }
                    allPurposeStatus.put(pId, status);
                }
                Context activity = ContextConstantUtils.getActiveContext();
                // Persisting here lets getAllCmpPurposeIdStatus return these values after the
                // in-memory cache is gone.
                LocalStorageUtils.save(activity, SAVE_COMO_STATUS, allPurposeStatus.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // call official sdk
            try {
                String className="com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper";
                // The helper is reached by class name through reflection. The consent values are
                // passed only when getInstance yields a non-null object.
                Object dataInstance = ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
                if (dataInstance!=null){
                    //invoke setConsentByInvoke
                    String methodName = "setConsentByInvoke";
                    Class<?>[] parameterTypes = {boolean.class, boolean.class, boolean.class, boolean.class};
                    // The argument order is adStorage, adUserData, adPersonalization,
                    // analyticsStorage. It must match the target method's parameter order, and it
                    // differs from the order in which the values were computed.
                    Object[] consentStatusParams = {adStorageBool,adUserDataBool,adPersonalizationBool,analyticsStorageBool};
                    ReflectionUtils.invokeInstanceMethod(dataInstance,methodName,parameterTypes,consentStatusParams);
                }
            }catch (Exception e){
                // A reflection failure is only printed, so the caller's close callback below still
                // runs.
                e.printStackTrace();
            }
        } else {
            CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .logs(FUNC_TAG + "[Error] ddcommon cmpConfig miss some config").build();
            traceRum(cgNormalReportLog);
        }
        if (mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + "  callback OnCMPUIClose");
            mCallback.OnCMPUIClose();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, FUNC_TAG + "  [Error] callback OnCMPUIClose, callback object is null!!!");
        }
    }

    @Override
    public void onErrorOccurred(CmpError cmpError, String errorMessage) {
        // Only the error's class name and message are logged. The caller then gets the same
        // not-opened signal as when the layer fails to show.
        String errorTrace = FUNC_TAG + "  [Error] callback onErrorOccurred," + cmpError.getClass().getSimpleName() + "," + errorMessage;
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, errorTrace);
        CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).logs(errorTrace).build();
        traceRum(cgNormalReportLog);
        if (mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + "  callback onErrorOccurred-OnCMPUINotOpen");
            mCallback.OnCMPUINotOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, FUNC_TAG + "  [Error] callback onErrorOccurred, callback object is null!!!");
        }

    }

    @Override
    public void onConsentLayerNotOpened() {
        if (mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + "  callback onConsentLayerNotOpened-OnCMPUINotOpen");
            mCallback.OnCMPUINotOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, FUNC_TAG + "  [Error] callback onConsentLayerNotOpened, callback object is null!!!");
        }
    }

    @Override
    public void onConsentLayerOpened() {
        if (mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + "  callback onConsentLayerOpened-OnCMPUIOpen");
            mCallback.OnCMPUIOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, FUNC_TAG + "  [Error] callback onConsentLayerOpened, callback object is null!!!");
        }
    }

    @Override
    public void onButtonClicked(CmpButtonEvent cmpButtonEvent) {
        // Events whose class is exactly CmpButtonEvent.Unknown are dropped. Every other button
        // event is only logged, with no callback to the caller.
        if (cmpButtonEvent.getClass().equals(CmpButtonEvent.Unknown.class)) {
            return;
        }
        CGNormalReportLog cgNormalReportLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "  onButtonClicked:" + cmpButtonEvent.toString()).build();
        traceRum(cgNormalReportLog);
    }
    //endregion sdk callback

}
