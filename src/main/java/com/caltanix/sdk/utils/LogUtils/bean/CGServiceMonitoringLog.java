package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

/**
 * RUM record of one HTTP exchange (service, url, status, latency, sizes), sent with
 * {@code CGRumProxy.traceServiceMonitoring} as a
 * {@link StatisticsAlarmsParams.EventType#service_monitoring} record.
 */
public class CGServiceMonitoringLog extends CGNormalReportLog {

    /**
     * Builds a {@link CGServiceMonitoringLog}: a rum-typed record at monitor level.
     */
    public static class Builder {
        /**
         * The builder fills this one instance and build() hands out that same object, so setter
         * calls made after build() still change the built record.
         */
        private final CGServiceMonitoringLog currentLog;

        /**
         * Starts an empty record.
         */
        public Builder() {
            currentLog = new CGServiceMonitoringLog();
            currentLog.mJsonObject = new JsonObject();
            // The event type is fixed here, so every record from this builder is a
            // service_monitoring record.
            currentLog.eventType = StatisticsAlarmsParams.EventType.service_monitoring;
            // The module goes both on the field and into the JSON, and both hold RUM_MODULE.
            currentLog.module = RUM_MODULE;
            currentLog.mJsonObject.addProperty("module", RUM_MODULE);
            currentLog.mJsonObject.addProperty("log_type", CGLog.LogType.rum.name());
            // Every record is logged at the monitor level "m"; this builder has no setter that
            // changes it.
            currentLog.mJsonObject.addProperty("log_level", CGLog.LogLevel.m.name());
        }

        /** @param serviceName the request's service_name or action */
        public Builder setServiceName(String serviceName) {
            // Kept on the field as well as in the JSON, so both always hold the same name when set
            // through here.
            currentLog.serviceName = serviceName;
            currentLog.mJsonObject.addProperty("service_name", serviceName);
            return this;
        }

        /** @param url the request URL */
        public Builder setHttpUrl(String url) {
            currentLog.mJsonObject.addProperty("http_url", url);
            return this;
        }

        /** @param status "success" or "failure" */
        public Builder setHttpStatus(String status) {
            // Free text; nothing here checks that it is "success" or "failure".
            currentLog.mJsonObject.addProperty("http_status", status);
            return this;
        }

        /** @param latency time the exchange took */
        public Builder setHttpLatency(int latency) {
            currentLog.mJsonObject.addProperty("http_latency", latency);
            return this;
        }

        /** @param size request size in characters */
        public Builder setRequestSize(int size) {
            currentLog.mJsonObject.addProperty("request_size", size);
            return this;
        }

        /** @param size response size in characters */
        public Builder setResponseSize(int size) {
            currentLog.mJsonObject.addProperty("response_size", size);
            return this;
        }

        /** @param params the request parameters, as text */
        public Builder setTargetUserId(String params) {
            currentLog.mJsonObject.addProperty("target_user_id", params);
            return this;
        }

        /** @param requestId an id made for this request */
        public Builder setRequestId(String requestId) {
            currentLog.mJsonObject.addProperty("request_id", requestId);
            return this;
        }

        /** @param gameserverId the game server id, "sdk" for the SDK's own requests */
        public Builder setGameserverId(String gameserverId) {
            currentLog.mJsonObject.addProperty("gameserver_id", gameserverId);
            return this;
        }

        /** @param ts time the request was sent, in ms */
        public Builder setRequestTs(long ts) {
            currentLog.mJsonObject.addProperty("request_ts", ts);
            return this;
        }

        /** @param ts time the response arrived, in ms */
        public Builder setReceivedTs(long ts) {
            currentLog.mJsonObject.addProperty("received_ts", ts);
            return this;
        }

        /** @param data the response body or error text */
        public Builder setResponseData(String data) {
            currentLog.mJsonObject.addProperty("response_data", data);
            return this;
        }

        /** @param code status code read from the response, 1 for success */
        public Builder setRequestStatusCode(int code) {
            currentLog.mJsonObject.addProperty("request_status_code", code);
            return this;
        }

        /** @param errorCode the error code of a failed exchange */
        public Builder errorCode(int errorCode) {
            // Kept on the field as well as in the JSON, so both agree when set through here.
            currentLog.errorCode = errorCode;
            currentLog.mJsonObject.addProperty("error_code", errorCode);
            return this;
        }

        /**
         * @return the record; the builder keeps changing the same instance
         */
        public CGServiceMonitoringLog build() {
            return currentLog;
        }
    }
}
