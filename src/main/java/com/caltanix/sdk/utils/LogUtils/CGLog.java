package com.caltanix.sdk.utils.LogUtils;

public interface CGLog {

    /**
     * 日志类型，用来区分是 rum 日志，还是 bi 日志
     */
    enum LogType {
        /**
         * Stored through Builder.logType under "log_type" using name(), so renaming a constant
         * changes the logged value.
         */
        rum, bi
    }

    /**
     * 日志等级：verbose、debug、warn、error、monitor
     */
    enum LogLevel {
        /**
         * Recorded by name(), so renaming a level changes the "log_level" value.
         */
        v, d, w, e, m,
    }

    /**
     *
     * 事件类型
     */
    enum EventType {
        /** 开始 */
        begin,
        /** 成功*/
        success,
        /** 失败*/
        fail,
        /** 记录 */
        record,
        /** 控制台 */
        console,
    }
    void logToFile(LogParams params);

    void logToTerminal(LogParams params);
}
