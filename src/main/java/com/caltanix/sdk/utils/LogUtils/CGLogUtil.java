package com.caltanix.sdk.utils.LogUtils;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A logger bound to one module and tag. Its lines go through {@link LogUtil#terminal} as
 * {@link CGNormalReportLog} records, so the global switches and RUM reporting apply to them.
 */
public class CGLogUtil implements CGLog {
    private static final String LOG_FILE_NAME = "caltanix_sdk.log";

    private final String module;
    private final String tag;
    /**
     * Volatile so that setLog on one thread reaches threads that are logging.
     */
    private volatile boolean log = true;

    /**
     * @param module module name, e.g. "core"
     * @param tag    tag, usually the class name
     */
    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    /**
     * Switches this logger on or off; it is on when created.
     *
     * @param log false drops every line of this logger
     */
    public void setLog(boolean log) {
        this.log = log;
    }

    /**
     * @return a builder for a line that only goes to the terminal
     */
    public LogParams.Builder setTerminalBuilder() {
        // Same builder as setBuilder; the line goes only to the terminal because it is passed to
        // logToTerminal.
        return setBuilder();
    }

    /**
     * @return a builder with this logger's module and tag
     */
    public LogParams.Builder setBuilder() {
        return new LogParams.Builder(module, tag);
    }

    /**
     * Appends the line to {@value #LOG_FILE_NAME} in the app's files directory.
     */
    @Override
    public void logToFile(LogParams params) {
        Context context = ContextConstantUtils.getActiveContext();
        // The global switches of LogUtil are not consulted here; only this logger's own switch and
        // a present context decide.
        if (!log || params == null || context == null) {
            return;
        }
        // The FileWriter opens in append mode and writes with the default charset.
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE_NAME), true)) {
            // Each line starts with wall-clock ms, e.g. "1700000000000 [core][CGSdk][][][{}]".
            writer.write(System.currentTimeMillis() + " " + toReportLog(params).getLogs() + "\n");
        } catch (IOException e) {
            // A write failure goes to stderr only; the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * Writes the line with {@link LogUtil#terminal}.
     */
    @Override
    public void logToTerminal(LogParams params) {
        if (log && params != null) {
            LogUtil.terminal(toReportLog(params));
        }
    }

    private static CGNormalReportLog toReportLog(LogParams params) {
        // CGNormalReportLog.Builder takes tag first and module second, the reverse of
        // LogParams.Builder.
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(params.tag, params.module)
                .logLevel(params.logLevel)
                .logType(params.logType)
                .logs(params.logs);
        // Null optional fields are skipped so no key is stored for them; getString reads a missing
        // key and a JSON null the same way, as "".
        if (params.methodName != null) {
            builder.methodName(params.methodName);
        }
        if (params.eTag != null) {
            builder.eTag(params.eTag);
        }
        if (params.eventParams != null) {
            builder.eventParams(params.eventParams);
        }
        return builder.build();
    }
}
