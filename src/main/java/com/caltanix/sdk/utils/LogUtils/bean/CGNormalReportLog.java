package com.caltanix.sdk.utils.LogUtils.bean;

import android.text.TextUtils;

import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The SDK's ordinary log record, written with {@code LogUtil.terminal}. It is printed to the
 * terminal and, when its log type is rum, also sent to RUM as an
 * {@link StatisticsAlarmsParams.EventType#sdk_log} record. The JSON keys follow
 * {@link CGEventReportLog}: the tag and className go to "call_stack_symbols", methodName to
 * "service_name", eTag to "config_etag", eventParams to "target_user_id".
 */
public class CGNormalReportLog extends CGBaseLogBean {

    /**
     * eTag of the log written when the SDK hands the purchase data on to the payment flow.
     */
    public static final String ETAG_PAYMENT_TRANSMIT_DATA_TO_PAY = "payment-transmit-data-to-pay";

    @Override
    public String getParamsJson() {
        // Serialized at call time, so it includes every key set up to now.
        return mJsonObject.toString();
    }

    /**
     * Builds a {@link CGNormalReportLog}; every setter replaces an earlier value of its key.
     */
    public static class Builder {
        private final CGNormalReportLog currentLog;

        /**
         * Starts a record without tag and module.
         */
        public Builder() {
            currentLog = new CGNormalReportLog();
            // Each record gets its own JsonObject, and the event type is always sdk_log.
            currentLog.mJsonObject = new JsonObject();
            currentLog.eventType = StatisticsAlarmsParams.EventType.sdk_log;
        }

        /**
         * @param tag    log tag, usually the class name
         * @param module module name, one of the *_MODULE constants
         */
        public Builder(String tag, String module) {
            // this() runs first so the JsonObject exists before the setters write into it.
            this();
            className(tag);
            module(module);
        }

        /** @param module module name, one of the *_MODULE constants */
        public Builder module(String module) {
            currentLog.module = module;
            // Kept in the field as well as in the JSON, so both must be set together.
            currentLog.mJsonObject.addProperty("module", module);
            return this;
        }

        /** @param subModule sub-module name, e.g. GOOGLE_PAY_MODULE */
        public Builder subModule(String subModule) {
            currentLog.subModule = subModule;
            currentLog.mJsonObject.addProperty("sub_module", subModule);
            return this;
        }

        /** @param logLevel level of the record; null leaves it empty */
        public Builder logLevel(CGLog.LogLevel logLevel) {
            // A null level is stored as "", which LogUtil prints at DEBUG.
            currentLog.mJsonObject.addProperty("log_level", logLevel != null ? logLevel.name() : "");
            return this;
        }

        /** @param logType rum to send the record to RUM as well; null keeps it terminal-only */
        public Builder logType(CGLog.LogType logType) {
            // "" never equals "rum", so a null type keeps the record out of RUM.
            currentLog.mJsonObject.addProperty("log_type", logType != null ? logType.name() : "");
            return this;
        }

        /** @param logs the log text */
        public Builder logs(String logs) {
            // A null text is stored as JSON null, which getString reads as "" and getLogs leaves
            // out.
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        /** @param name the method or service the record is about */
        public Builder methodName(String name) {
            currentLog.serviceName = name;
            currentLog.mJsonObject.addProperty("service_name", name);
            return this;
        }

        /** @param eTag event tag, e.g. "install-start" */
        public Builder eTag(String eTag) {
            currentLog.eventName = eTag;
            currentLog.mJsonObject.addProperty("config_etag", eTag);
            return this;
        }

        /** @param params parameters of the event, as text */
        public Builder eventParams(String params) {
            // Stored under "target_user_id"; getLogs shows it as "attrs".
            currentLog.mJsonObject.addProperty("target_user_id", params);
            return this;
        }

        /** @param errorCode the SDK error code */
        public Builder errorCode(int errorCode) {
            currentLog.errorCode = errorCode;
            // Stored as a number and read back as text, so 0 gives "0", which is not empty and
            // does appear in the extras.
            currentLog.mJsonObject.addProperty("error_code", errorCode);
            return this;
        }

        /** @param state the state the flow is in, e.g. "success" */
        public Builder currentState(String state) {
            currentLog.mJsonObject.addProperty("current_state", state);
            return this;
        }

        /** @param cls class name; replaces the tag */
        public Builder className(String cls) {
            // Same key as getTag, so calling this after the two-argument constructor replaces the
            // tag.
            currentLog.mJsonObject.addProperty("call_stack_symbols", cls);
            return this;
        }

        /** @param code error code of a third-party SDK */
        public Builder thirdSdkErrorCode(String code) {
            currentLog.thirdSdkErrorCode = code;
            currentLog.mJsonObject.addProperty("third_sdk_error_code", code);
            return this;
        }

        /** @param url the URL the record is about */
        public Builder setHttpUrl(String url) {
            currentLog.mJsonObject.addProperty("http_url", url);
            return this;
        }

        /**
         * @return the record; the builder keeps changing the same instance
         */
        public CGNormalReportLog build() {
            // The same instance every time, so further setter calls also change a record that has
            // already been built.
            return currentLog;
        }
    }

    @Override
    public String getType() {
        return getString("log_type");
    }

    @Override
    public String getTag() {
        return getString("call_stack_symbols");
    }

    @Override
    public String getLogLevel() {
        return getString("log_level");
    }

    /**
     * Bracketed fields: module, tag, method, eTag, then a JSON object of the non-empty extras,
     * e.g. "[core][CGSdk][install][install-call][{\"state\":\"online\",\"log\":\"...\"}]".
     */
    @Override
    public String getLogs() {
        StringBuilder builder = new StringBuilder();
        appendField(builder, getModule());
        appendField(builder, getTag());
        appendField(builder, getServiceName());
        // Empty fields still print their brackets, e.g. a record with no method gives
        // "[core][CGSdk][][install-call][{}]".
        appendField(builder, getString("config_etag"));

        // Extras always come in the order attrs, state, error_code, url, log; empty ones are
        // dropped, and with none at all the last field is "[{}]".
        JsonObject extraJson = new JsonObject();
        addIfPresent(extraJson, "attrs", "target_user_id");
        addIfPresent(extraJson, "state", "current_state");
        addIfPresent(extraJson, "error_code", "error_code");
        addIfPresent(extraJson, "url", "http_url");
        addIfPresent(extraJson, "log", "log");
        appendField(builder, extraJson.toString());
        return builder.toString();
    }

    /**
     * Sent whenever its log type is rum; the caller checks the type.
     */
    @Override
    public boolean isSend() {
        return true;
    }

    /**
     * @return the value under key as text; "" for a missing key or a JSON null
     */
    protected String getString(String key) {
        if (mJsonObject != null && mJsonObject.has(key)) {
            JsonElement valueElement = mJsonObject.get(key);
            if (valueElement != null && !valueElement.isJsonNull()) {
                // The builder stores only primitives or null, so getAsString always yields text
                // here; numbers come back as e.g. "12".
                return valueElement.getAsString();
            }
        }
        return "";
    }

    private void addIfPresent(JsonObject target, String name, String key) {
        String value = getString(key);
        if (!TextUtils.isEmpty(value)) {
            target.addProperty(name, value);
        }
    }

    private static void appendField(StringBuilder builder, String value) {
        // A null value prints as "[]".
        builder.append('[').append(value == null ? "" : value).append(']');
    }
}
