/*
 * Event log record assembled through its `Builder`. Each builder call writes one value into
 * `mJsonObject` under a fixed key, and some calls also copy the value into the inherited fields.
 * The getters read back from those keys. `getLogs` joins module, tag, service, event name and
 * event type as bracketed fields, then adds a bracketed JSON of the optional texts. `isSend`
 * always returns true.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CGEventReportLog extends CGBaseLogBean {

    /**
     * Returns every key written by the builder, including keys that `getLogs` leaves out, such as
     * `error_code`, `log_level`, `log_type`, `http_url` and `sub_module`.
     */
    public String getParamsJson() {
        return mJsonObject.toString();
    }

    public static class Builder {
        private CGEventReportLog currentLog;

        /**
         * Creates the single record that every setter writes into. `build()` hands back that same
         * instance, so calling setters after `build()` still changes the returned record.
         */
        public Builder() {
            currentLog = new CGEventReportLog();
            currentLog.mJsonObject = new JsonObject();
        }

        /**
         * The tag is stored under `call_stack_symbols`, the key that `className()` later
         * overwrites. `eventName` goes only into the field, not into the JSON.
         */
        public Builder(String tag, String module, String eventName){
            this();
            currentLog.module = module;
            currentLog.eventName = eventName;
            currentLog.mJsonObject.addProperty("call_stack_symbols",tag);
            currentLog.mJsonObject.addProperty("module",module);
        }

        /**
         * Only the enum name is written, under `config_etag`; the inherited `eventType` field,
         * which has a different enum type, is left unset.
         */
        public Builder eventType(CGLog.EventType eventType) {
            currentLog.mJsonObject.addProperty("config_etag",eventType.name());
            return this;
        }

        public Builder errorCode(int errorCode) {
            currentLog.errorCode = errorCode;
            currentLog.mJsonObject.addProperty("error_code",errorCode);
            return this;
        }

        /**
         * 日志等级
         *
         */
        public Builder logLevel(CGLog.LogLevel logLevel) {
            currentLog.mJsonObject.addProperty("log_level",logLevel.name());
            return this;
        }

        public Builder logType(CGLog.LogType logType) {

            // A null type is stored as an empty string, so `getType` returns "". The other string
            // setters store a null argument as JSON null.
            currentLog.mJsonObject.addProperty("log_type", logType != null ? logType.name() : "");
            return this;
        }

        public Builder module(String module) {
            currentLog.module = module;
            currentLog.mJsonObject.addProperty("module", module);
            return this;
        }

        public Builder subModule(String module) {
            currentLog.subModule = module;
            currentLog.mJsonObject.addProperty("sub_module", module);
            return this;
        }

        public Builder className(String cls) {
            // Shares `call_stack_symbols` with the three-argument constructor, so whichever call
            // comes last decides the tag.
            currentLog.mJsonObject.addProperty("call_stack_symbols",cls);
            return this;
        }

        /**
         * 事件参数
         */
        public Builder eventParams(String params) {
            // `getLogs` reports this value as "attrs". In the same way, `reservedParams` is
            // reported as "extra" and `errorCause` as "error".
            currentLog.mJsonObject.addProperty("target_user_id",params);
            return this;
        }

        /**
         * 保留参数
         */
        public Builder reservedParams(String params) {
            currentLog.mJsonObject.addProperty("source_state",params);
            return this;
        }

        public Builder errorCause(String cause) {
            currentLog.mJsonObject.addProperty("current_state",cause);
            return this;
        }

        public Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log",logs);
            return this;
        }

        public Builder methodName(String name){
            // The method name becomes both `serviceName` and `service_name`, so it is the third
            // bracketed field of `getLogs`.
            currentLog.serviceName = name;
            currentLog.mJsonObject.addProperty("service_name",name);
            return this;
        }

        public Builder setHttpUrl(String url) {
            currentLog.mJsonObject.addProperty("http_url",url);
            return this;
        }

        public CGEventReportLog build() {
            return currentLog;
        }
    }

    @Override
    public String getType() {
        if(mJsonObject.has("log_type")){
            return mJsonObject.get("log_type").getAsString();
        }
        return "";
    }

    @Override
    public String getTag() {
        if(mJsonObject.has("call_stack_symbols")) {
            return mJsonObject.get("call_stack_symbols").getAsString();
        }
        return "";
    }

    @Override
    public String getLogLevel() {
        if(mJsonObject.has("log_level")) {
            return mJsonObject.get("log_level").getAsString();
        }
        return "";
    }

    @Override
    public String getLogs() {
        // Example: module "account", tag "Login", service "login", event "sign_in", type begin and
        // log "ok" give [account][Login][login][sign_in][begin][{"log":"ok"}]. With no optional
        // texts the last field is [{}].
        StringBuilder strBuilder = new StringBuilder();
        appendField(strBuilder, getModule());
        appendField(strBuilder,getString("call_stack_symbols"));
        appendField(strBuilder,getServiceName());
        appendField(strBuilder,getEventName());
        appendField(strBuilder,getString("config_etag"));

        JsonObject extraJson = new JsonObject();
        String attrs = getString("target_user_id");
        String error = getString("current_state");
        String extra = getString("source_state");
        String log = getString("log");
        // Empty or missing texts are left out of the extra JSON. The keys that remain keep the
        // order attrs, error, extra, log.
        if (!TextUtils.isEmpty(attrs)) {
            extraJson.addProperty("attrs", attrs);
        }
        if (!TextUtils.isEmpty(error)) {
            extraJson.addProperty("error", error);
        }
        if (!TextUtils.isEmpty(extra)) {
            extraJson.addProperty("extra", extra);
        }
        if (!TextUtils.isEmpty(log)) {
            extraJson.addProperty("log", log);
        }
        appendField(strBuilder, extraJson.toString());

        return strBuilder.toString();
    }

    /**
     * A missing key or a JSON null gives "", so each bracketed field in `getLogs` is present even
     * when unset.
     */
    private String getString(String key){
        String value = "";
        if (mJsonObject != null && mJsonObject.has(key)) {
            JsonElement valueElement = mJsonObject.get(key);
            if (valueElement != null && !valueElement.isJsonNull()) {
                value = valueElement.getAsString();
            }
        }
        return value;
    }

    private void appendField(StringBuilder builder, String value) {
        // A null value is written as empty brackets "[]".
        builder.append('[').append(value == null ? "" : value).append(']');
    }


    //event 报障上报默认需要上报
    private boolean isInerSend = true;

    @Override
    public boolean isSend() {
        return isInerSend;
    }

}
