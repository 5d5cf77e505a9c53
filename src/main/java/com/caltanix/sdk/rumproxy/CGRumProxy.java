package com.caltanix.sdk.rumproxy;

import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

/**
 * The SDK's way to RUM: log records marked for RUM and service-monitoring records are handed
 * to {@link CGRum}, which sends them once it is set up.
 */
public class CGRumProxy {

    private static final CGRumProxy instance = new CGRumProxy();

    /**
     * Set while a record is being handed on by this thread, so that a rum-typed log written on
     * the way is not handed on again (which would recurse).
     */
    private static final ThreadLocal<Boolean> tracing = new ThreadLocal<>();

    private CGRumProxy() {
    }

    /**
     * @return the single instance
     */
    public static CGRumProxy getInstance() {
        return instance;
    }

    /**
     * Sends the record of one HTTP exchange to RUM.
     *
     * @param log the record; null is ignored
     */
    public void traceServiceMonitoring(CGServiceMonitoringLog log) {
        traceLog(log);
    }

    /**
     * Sends a log record to RUM. Failures are printed and never reach the caller.
     *
     * @param log the record; null is ignored
     */
    public void traceLog(CGBaseLogBean log) {
        // A record handed on while this thread is already handing one on is dropped, which stops
        // the recursion.
        if (log == null || Boolean.TRUE.equals(tracing.get())) {
            return;
        }
        tracing.set(Boolean.TRUE);
        try {
            CGRum.getInstance().traceLog(log);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // remove() rather than set(false), so pooled threads keep no value once done.
            tracing.remove();
        }
    }
}
