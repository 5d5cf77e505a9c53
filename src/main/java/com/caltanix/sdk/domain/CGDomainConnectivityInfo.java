package com.caltanix.sdk.domain;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One module's connectivity check: its domains (full URLs, tried in order), the callback that gets
 * the result, and the state {@link CGDomainConnectivityChecker} keeps between checks.
 */
public class CGDomainConnectivityInfo {

    /** Default least time between two checks of one module, in ms. */
    public static final long DEFAULT_INTERVAL_TIME_MS = 1000L * 60;

    /** Default connect timeout of one probe, in ms. */
    public static final int DEFAULT_MAXIMUM_TIME_MS = 3000;

    /** Module name; the checker keeps one registration per name. */
    public String moduleName;

    /** Domains of the module, as URLs ({@code scheme://host/...}). */
    public List<String> domainList;

    /** Gets the result of each check. */
    public CGDomainConnectivityCheckCallback checkCallback;

    /** Least time between two checks of this module, in ms; a check sooner than that is refused. */
    public long intervalTime = DEFAULT_INTERVAL_TIME_MS;

    /** Connect timeout of one probe, in ms. */
    public int maximumTime = DEFAULT_MAXIMUM_TIME_MS;

    /** Whether a check of this module is running. */
    public final AtomicBoolean isChecking = new AtomicBoolean(false);

    /** Start time of the last check, in ms since the epoch (0 before the first). */
    public long timestampInteger = 0;

    /**
     * @param domainList    the module's domains (the list itself is kept), may be null
     * @param moduleName    the module name
     * @param checkCallback gets the result of each check
     */
    public CGDomainConnectivityInfo(List<String> domainList, String moduleName, CGDomainConnectivityCheckCallback checkCallback) {
        // The caller's list is not copied, so later changes to it show up in the next check.
        this.domainList = domainList;
        this.moduleName = moduleName;
        this.checkCallback = checkCallback;
    }

    /**
     * Sets the least time between two checks of this module.
     *
     * @param intervalTime the time in ms
     */
    public void setIntervalTime(long intervalTime) {
        // Not range-checked, so the value is used as given. For example, 5 * 60 * 1000 gives five
        // minutes; the default is 60000 ms.
        this.intervalTime = intervalTime;
    }
}
