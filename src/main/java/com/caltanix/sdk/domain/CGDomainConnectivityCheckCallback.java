package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;

/**
 * Result of a module's domain connectivity check by {@link CGDomainConnectivityChecker}.
 */
public interface CGDomainConnectivityCheckCallback {

    /**
     * Called once per check.
     *
     * @param error null on success; otherwise why no domain (or IP) could be used
     * @param host  the first domain of the module's list that connected, or null
     * @param ip    {@code "<ip>:<port>/"} when only the module's fallback IP connected, or null
     */
    void domainConnectivityCheckCallback(CGError error, String host, String ip);
}
