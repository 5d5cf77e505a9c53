package com.caltanix.sdk.rumproxy;

/**
 * Parameters of the records the SDK hands to RUM for statistics and alarms.
 */
public class StatisticsAlarmsParams {

    /**
     * Kind of a RUM record, kept in {@code CGBaseLogBean.eventType}.
     */
    public enum EventType {
        /** A rum-typed SDK log line (CGNormalReportLog). */
        sdk_log,
        /** One HTTP exchange: url, status, latency and sizes (CGServiceMonitoringLog). */
        service_monitoring,
    }
}
