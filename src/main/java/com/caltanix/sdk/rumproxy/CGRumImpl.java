package com.caltanix.sdk.rumproxy;

/**
 * Types shared between the SDK and its RUM module.
 */
public class CGRumImpl {

    /**
     * How the RUM module sends an event.
     */
    public enum RumType {
        /** The ordinary queued upload. */
        RUM_NORMAL,
    }
}
