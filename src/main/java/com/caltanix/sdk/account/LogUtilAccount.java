/*
 * Builds account-module log records and passes them on. The reportLogRum wrappers create
 * CGEventReportLog events, tagged begin, success, fail or record, and send them through
 * LogUtil.traceEvent. The reportLog overloads create CGNormalReportLog entries in the global
 * submodule and send them through LogUtil.terminal. The wrappers fix the event type, level or log
 * type, so a caller supplies only tags, method name, payload and an optional error.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

public class LogUtilAccount {


    /**
     * The level becomes e whenever an error is passed, whatever logLevel says. Event params are
     * added as their toString form only when non-null, and an error adds its JSON cause and code.
     * Any exception from building or sending is caught and printed, so this never throws to the
     * caller.
     */
    private static void reportLogRum(String eTag, String logType, String methodName, JsonObject eventParams, String logs, CGLog.EventType tracingEvent, CGLog.LogLevel logLevel, CGError error) {
        try {
            CGEventReportLog.Builder eventReportLogBuilder = new CGEventReportLog.Builder(logType, CGNormalReportLog.ACCOUNT_MODULE, eTag)
                    .eventType(tracingEvent)
                    .methodName(methodName)
                    .logType(CGLog.LogType.rum)
                    .logLevel(error != null ? CGLog.LogLevel.e : logLevel)
                    .logs(logs);
            if (eventParams != null) {
                eventReportLogBuilder.eventParams(eventParams.toString());
            }
            if (error != null) {
                eventReportLogBuilder.errorCause(error.toJsonString())
                        .errorCode(error.getErrCode());
            }
            LogUtil.traceEvent(eventReportLogBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * begin接口
     * CGLog.EventType.begin
     * CGLog.LogLevel.d
     */
    public static void reportLogRumBegin(String eTag, String logType, String methodName, JsonObject eventParams, String log) {
        reportLogRum(eTag, logType, methodName, eventParams, log, CGLog.EventType.begin, CGLog.LogLevel.d, null);
    }

    /**
     * success接口
     * CGLog.EventType.success
     * CGLog.LogLevel.d
     */
    public static void reportLogRumSuccess(String eTag, String logType, String methodName, JsonObject eventParams, String log) {
        reportLogRum(eTag, logType, methodName, eventParams, log, CGLog.EventType.success, CGLog.LogLevel.d, null);
    }

    /**
     * failed接口
     * CGLog.EventType.fail
     * CGLog.LogLevel.e
     */
    public static void reportLogRumFailed(String eTag, String logType, String methodName, JsonObject eventParams, String log, CGError error) {
        reportLogRum(eTag, logType, methodName, eventParams, log, CGLog.EventType.fail, CGLog.LogLevel.e, error);
    }

    /**
     * 记录
     * CGLog.EventType.record
     * CGLog.LogLevel.d
     */
    public static void reportLogRumRecord(String eTag, String logType, String methodName, JsonObject eventParams, String logs, CGError error) {
        // With a non-null error, reportLogRum raises this record's level from d to e.
        reportLogRum(eTag, logType, methodName, eventParams, logs, CGLog.EventType.record, CGLog.LogLevel.d, error);
    }

    /**
     * These go through the normal report path, not the event path, with log type rum.
     */
    public static void reportLogRumE(String tag, String methodName, String logs, CGError error) {
        reportLog(tag, methodName, logs, CGLog.LogLevel.e, CGLog.LogType.rum, error);
    }

    public static void reportLogRumD(String tag, String methodName, String logs) {
        reportLog(tag, methodName, logs, CGLog.LogLevel.d, CGLog.LogType.rum, null);
    }

    /**
     * Passes a null log type and a null error.
     */
    public static void reportLogD(String tag, String methodName, String log) {
        reportLog(tag, methodName, log, CGLog.LogLevel.d, null, null);
    }

    public static void reportLog(String tag, String methodName, String logs, CGLog.LogLevel logs_level, CGLog.LogType logType, CGError error) {
        reportLog(tag, methodName, null, null, logs, logs_level, logType, error);
    }

    /**
     * Has no try/catch, so an exception from building or from LogUtil.terminal reaches the caller.
     * The eTag and params are set only when non-empty; TextUtils.isEmpty treats null and "" alike.
     * An error is also appended to the text: logs "login" becomes "login error:" followed by the
     * error's JSON. A null logs value becomes "null error:" followed by the JSON.
     */
    public static void reportLog(String tag, String methodName, String eTagEvent, String eventParams, String logs, CGLog.LogLevel logs_level, CGLog.LogType logType, CGError error) {
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(tag, CGNormalReportLog.ACCOUNT_MODULE)
                .subModule(CGNormalReportLog.GLOBAL_MODULE)
                .logType(logType)
                .logLevel(logs_level)
                .methodName(methodName);
        if (!TextUtils.isEmpty(eTagEvent)) {
            builder.eTag(eTagEvent);
        }
        if (!TextUtils.isEmpty(eventParams)) {
            builder.eventParams(eventParams);
        }
        if (error != null) {
            builder.errorCode(error.getErrCode());
            logs = logs + " error:" + error.toJsonString();
        }
        builder.logs(logs);
        LogUtil.terminal(builder.build());
    }
}
