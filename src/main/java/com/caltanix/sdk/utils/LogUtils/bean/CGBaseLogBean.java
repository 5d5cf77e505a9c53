/*
 * Abstract base for log records. It holds the module, sub-module, service, event and error fields
 * that builders fill, plus a JSON object that most values are also written into. Subclasses decide
 * how the level, type, tag, log text and send decision are produced. The static strings are the
 * module names that callers pass as `module`.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.google.gson.JsonObject;

public abstract class CGBaseLogBean implements Proguard {

    public String module;
    public String getModule() {
        return module;
    }
    /**
     * Module names that callers put into `module`, and that `getLogs` in `CGEventReportLog` prints
     * as the first bracketed field. They are plain static strings, so every record shares the same
     * values.
     */
    public static String ACCOUNT_MODULE = "account";
    public static String SHARE_MODULE = "share";
    public static String PAYMENT_MODULE = "payment";
    public static String ADVERTISING_MODULE = "advertising";
    public static String DOMAIN_CONNECTIVITY_MODULE = "network";
    public static String CORE_MODULE = "core";
    public static String FACEBOOK_MODULE = "facebook";
    public static String FIREBASE_MODULE = "firebase";
    public static String CAFFEINE_MODULE = "caffeine";
    public static String MARKETING_MODULE = "marketing";
    public static String SMARTHELP_MODULE = "smarthelp";
    public static String CN_MODULE = "cn";
    public static String GLOBAL_MODULE = "global";
    public static String TAPTAP_MODULE = "taptap";
    public static String HUAWEI_MODULE = "huawei";
    public static String QQ_MODULE = "qq";
    public static String RUM_MODULE = "rum";
    public static String BI_MODULE = "bi";
    public static String ADJUST_MODULE = "adjust";
    public static String CGSID_MODULE = "Cgsid";
    public static String ALIPAY_MODULE = "alipay";
    public static String COMPLIANCESUITE_MODULE = "compliancesuite";
    public static String DB_MODULE = "database";
    public static String NAVER_MODULE = "naver";
    public static String TOOLS_MODULE = "tools";
    public static String GOOGLE_MODULE = "google";
    public static String GOOGLE_PAY_MODULE = "googlepay";
    public static String GOOGLE_PGS_MODULE = "google_pgs";
    public static String WECHAT_MODULE = "wechat";
    public static String WECHAT_PAY_MODULE = "wechatpay";
    public static String SOCIAL_MODULE = "social";
    public String subModule;
    public String getSubModule() {
        return subModule;
    }

    public String thirdSdkErrorCode;
    public String getThirdSdkErrorCode() {
        return thirdSdkErrorCode;
    }

    public String serviceName;
    public String getServiceName() {
        return serviceName;
    }

    public String eventName;
    public String getEventName() {
        return eventName;
    }

    public StatisticsAlarmsParams.EventType eventType;
    public StatisticsAlarmsParams.EventType getEventType() {
        return eventType;
    }

    /**
     * Stays 0 when no builder call sets it, so 0 cannot be told apart from an unset code.
     */
    public int errorCode;
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Key/value form of the record, filled and read by the subclass. It is not created here, so a
     * subclass must assign it before `getParamsJson` or the other getters read it;
     * `CGEventReportLog.Builder` assigns it in its constructor.
     */
    public JsonObject mJsonObject;

    /**
     * Each abstract getter returns a string that the subclass derives from its own storage. In
     * `CGEventReportLog` these strings are read back from `mJsonObject`, and an empty string is
     * returned when the key is absent.
     */
    abstract public String getLogLevel();

    abstract public String getParamsJson();

    abstract public String getType();

    abstract  public String getTag();

    abstract public String getLogs();

    abstract public boolean isSend();
}
