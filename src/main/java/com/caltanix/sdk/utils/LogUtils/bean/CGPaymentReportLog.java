package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

/**
 * RUM record of one step of a purchase. Its {@link #getParamsJson()} is sent with
 * {@code CGRum.sendEventAction(json, RumChannel.Payment)}.
 */
public class CGPaymentReportLog extends CGNormalReportLog {

    /**
     * Builds a {@link CGPaymentReportLog}; a rum-typed record.
     */
    public static class Builder {
        /**
         * The builder fills this one instance and build() hands out that same object, so setter
         * calls made after build() still change the record already built.
         */
        private final CGPaymentReportLog currentLog;

        /**
         * @param tag    log tag, usually the class name
         * @param module module name, normally PAYMENT_MODULE
         */
        public Builder(String tag, String module) {
            currentLog = new CGPaymentReportLog();
            // The JSON object is created before any property is added; every setter writes into
            // it.
            currentLog.mJsonObject = new JsonObject();
            currentLog.module = module;
            currentLog.mJsonObject.addProperty("module", module);
            // The tag is stored under call_stack_symbols, the same key className() writes, so a
            // later className() call replaces it.
            currentLog.mJsonObject.addProperty("call_stack_symbols", tag);
            currentLog.mJsonObject.addProperty("log_type", CGLog.LogType.rum.name());
        }

        /**
         * Gson's addProperty replaces an existing key, so calling a setter twice keeps the last
         * value. A null value is stored as JSON null, not dropped.
         */
        private Builder put(String key, String value) {
            currentLog.mJsonObject.addProperty(key, value);
            return this;
        }

        /** @param cls class name; replaces the tag */
        public Builder className(String cls) {
            return put("call_stack_symbols", cls);
        }

        /** @param appId the payment app id from the config */
        public Builder paymentAppId(String appId) {
            return put("payment_app_id", appId);
        }

        /** @param throughCargo the game's pass-through data */
        public Builder throughCargo(String throughCargo) {
            return put("through_cargo", throughCargo);
        }

        /** @param path the step of the purchase, e.g. "payment_request_for_deliver" */
        public Builder path(String path) {
            return put("path", path);
        }

        /** @param productId the product id */
        public Builder productId(String productId) {
            return put("product_id", productId);
        }

        /** @param providerId the store's order id */
        public Builder providerId(String providerId) {
            return put("provider_id", providerId);
        }

        /** @param gateWay the payment channel, e.g. "googleiap" */
        public Builder gateWay(String gateWay) {
            return put("gateway", gateWay);
        }

        /** @param errorCode the SDK error code */
        public Builder errorCode(int errorCode) {
            // The code is kept on the record's field as well as in the JSON. Writing "error_code"
            // by any other path would leave the two out of step.
            currentLog.errorCode = errorCode;
            currentLog.mJsonObject.addProperty("error_code", errorCode);
            return this;
        }

        /** @param errorMsg the error, as text */
        public Builder errorMsg(String errorMsg) {
            return put("error_msg", errorMsg);
        }

        /** @param serverId the server-side order id */
        public Builder serverId(String serverId) {
            return put("server_id", serverId);
        }

        /** @param clickId id of the buy click */
        public Builder clickId(String clickId) {
            return put("click_id", clickId);
        }

        /** @param clickType kind of the buy click */
        public Builder clickType(String clickType) {
            return put("click_type", clickType);
        }

        /** @param requestId the SDK's request id of the order */
        public Builder cgRequestId(String requestId) {
            return put("cg_request_id", requestId);
        }

        /** @param amount the price, e.g. "1.99" */
        public Builder amount(String amount) {
            return put("amount", amount);
        }

        /** @param currencyCode ISO currency code of the price */
        public Builder currencyCode(String currencyCode) {
            return put("currency_code", currencyCode);
        }

        /** @param transactionId the store's transaction id */
        public Builder transactionId(String transactionId) {
            return put("transaction_id", transactionId);
        }

        /** @param state the store's purchase state */
        public Builder state(int state) {
            // Stored as a JSON number, unlike the text-valued properties.
            currentLog.mJsonObject.addProperty("state", state);
            return this;
        }

        /** @param response the response of the step, as text */
        public Builder response(String response) {
            return put("response", response);
        }

        /**
         * @return the record; the builder keeps changing the same instance
         */
        public CGPaymentReportLog build() {
            return currentLog;
        }
    }
}
