package com.caltanix.sdk.utils.LogUtils;

/**
 * One log line of a {@link CGLogUtil}: its module and tag, level, type and text, plus the
 * optional method, eTag and event parameters. Made with {@link Builder}.
 */
public class LogParams {
    /**
     * The fields are package-private so CGLogUtil reads them directly; only Builder fills them.
     */
    String module;
    String tag;
    CGLog.LogLevel logLevel;
    CGLog.LogType logType;
    String methodName;
    String eTag;
    String eventParams;
    String logs;

    private LogParams() {
    }

    /**
     * Builds {@link LogParams}; obtained from {@link CGLogUtil#setTerminalBuilder()} or
     * {@link CGLogUtil#setBuilder()} with the logger's module and tag already set.
     */
    public static class Builder {
        /**
         * One instance per Builder: build() returns this same object, so calls made after build
         * change a line already handed out, and a builder serves one line only.
         */
        private final LogParams params = new LogParams();

        /**
         * @param module module name of the logger
         * @param tag    tag of the logger
         */
        public Builder(String module, String tag) {
            params.module = module;
            params.tag = tag;
        }

        /** @param logLevel level of the line */
        public Builder logLevel(CGLog.LogLevel logLevel) {
            params.logLevel = logLevel;
            return this;
        }

        /** @param logType rum to send the line to RUM as well */
        public Builder logType(CGLog.LogType logType) {
            params.logType = logType;
            return this;
        }

        /** @param methodName the method the line is about */
        public Builder methodName(String methodName) {
            params.methodName = methodName;
            return this;
        }

        /** @param eTag event tag */
        public Builder eTag(String eTag) {
            params.eTag = eTag;
            return this;
        }

        /** @param eventParams parameters of the event, as text */
        public Builder eventParams(String eventParams) {
            params.eventParams = eventParams;
            return this;
        }

        /** @param logs the log text */
        public Builder logs(String logs) {
            params.logs = logs;
            return this;
        }

        /**
         * @return the line
         */
        public LogParams build() {
            return params;
        }
    }
}
