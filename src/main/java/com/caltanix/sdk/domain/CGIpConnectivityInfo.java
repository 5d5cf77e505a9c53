package com.caltanix.sdk.domain;

/**
 * A module's fallback address, tried by {@link CGDomainConnectivityChecker} when none of its
 * domains connects. Filled from the {@code ip_info} entries given to
 * {@link CGDomainConnectivityChecker#registerIPList}.
 */
public class CGIpConnectivityInfo {

    /** IP address. */
    public String ip;

    /** TCP port. */
    public int port;

    /**
     * Creates an empty entry; the checker fills the fields.
     */
    public CGIpConnectivityInfo() {
    }
}
