package com.caltanix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGOptions;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks that the settings the game ships (the "ddcommon" values read by CGOptions, which the SDK
 * uses before the server config arrives) agree with the server config. Each section present on
 * both sides is compared key by key over the shipped keys; differences are logged and reported to
 * the verification tool as {@link CGError#SdkDDCommonConfigError}.
 */
public final class CheckDDCommonJsonParamsUtil {
    private static final String TAG = "CheckDDCommonJsonParamsUtil";

    private CheckDDCommonJsonParamsUtil() {
    }

    /**
     * @param config        the server config (config_set).
     * @param sdkIsChecking true while the SDK version is not verified for this game; when false
     *                      nothing is checked.
     */
    public static void checkDDCommonParams(JSONObject config, boolean sdkIsChecking) {
        if (!sdkIsChecking || config == null) {
            return;
        }
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return;
        }
        CGOptions options = CGOptions.getInstance();
        String key = String.format("%s..", packageName(context, options));
        List<String> differences = new ArrayList<>();
        compare(differences, "rum", config.opt("rum"), options.getRum(), true, key);
        JSONObject marketing = config.optJSONObject("marketing");
        if (marketing != null) {
            compare(differences, "marketing.thinkinggame", marketing.opt("thinkinggame"), options.getTga(), false, key);
            compare(differences, "marketing.adjust", marketing.opt("adjust"), options.getAdjust(), false, key);
        }
        JSONObject support = config.optJSONObject("support");
        if (support != null) {
            compare(differences, "support.helpshift", support.opt("helpshift"), options.getHelpshift(), false, key);
            compare(differences, "support.smarthelp", support.opt("smarthelp"), options.getSmarthelp(), true, key);
        }
        JSONObject compliance = config.optJSONObject("compliancesuite");
        if (compliance != null) {
            compare(differences, "compliancesuite.minor_privacy", compliance.opt("minor_privacy"), options.getMinorPrivacy(), true, key);
        }
        if (differences.isEmpty()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d).methodName("checkDDCommonParams")
                    .logs("ddcommon parameters agree with the server config").build());
            return;
        }
        String message = CGError.SdkDDCommonConfigError.toJsonString() + " " + differences;
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.e).methodName("checkDDCommonParams")
                .errorCode(CGError.SdkDDCommonConfigError.getErrCode()).logs(message).build());
        VerificationUtils.FunctionSendToPc("result", message, 0);
    }

    /**
     * Package name used in the AES key, as CGSdk builds it (CN media builds may name another).
     */
    private static String packageName(Context context, CGOptions options) {
        String custom = options.getPackageName();
        if (ContextConstantUtils.IS_MEDIA_CN && !TextUtils.isEmpty(custom)) {
            return custom;
        }
        return context.getPackageName();
    }

    /**
     * Adds to {@code differences} the name of each shipped key whose server value differs. The
     * shipped value is AES text, or a JSON object of environment to AES text when
     * {@code keyedByEnv}; a section missing on either side is skipped.
     */
    private static void compare(List<String> differences, String section, Object serverValue,
                                String shipped, boolean keyedByEnv, String aesKey) {
        if (serverValue == null || TextUtils.isEmpty(shipped)) {
            return;
        }
        try {
            String cipher = keyedByEnv ? new JSONObject(shipped).optString(RuntimeConstantsUtils.getEnvironment()) : shipped;
            if (TextUtils.isEmpty(cipher)) {
                return;
            }
            JsonElement local = JsonParser.parseString(DeviceUtils.decryptAES(cipher, aesKey));
            JsonElement server = JsonParser.parseString(serverValue.toString());
            if (!local.isJsonObject() || !server.isJsonObject()) {
                if (!local.equals(server)) {
                    differences.add(section);
                }
                return;
            }
            JsonObject serverObject = server.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : local.getAsJsonObject().entrySet()) {
                if (!entry.getValue().equals(serverObject.get(entry.getKey()))) {
                    differences.add(section + "." + entry.getKey());
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.w).methodName("checkDDCommonParams")
                    .logs("cannot compare " + section + ": " + e).build());
        }
    }
}
