package com.caltanix.sdk.marketing;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

/**
 * Base of the marketing adapters (adjust, googleanalytics, ...): each is a singleton with a static
 * {@code getInstance()} that CGMarketing loads by name and forwards the module hooks to.
 */
public abstract class BaseMarketingHelper extends BaseModule {

    /** The adapter's config block, kept once initialize succeeded. */
    protected JSONObject helperConfig;

    /** Whether initialize completed. */
    protected boolean helperInitialized;

    /**
     * Logs one line of this adapter; an adapter may override it to gate its logs.
     *
     * @param rumReportLog the line; null is ignored
     */
    public void traceRum(CGNormalReportLog rumReportLog) {
        // A null line is dropped here, so callers need no check of their own.
        if (rumReportLog != null) {
            LogUtil.terminal(rumReportLog);
        }
    }
}
