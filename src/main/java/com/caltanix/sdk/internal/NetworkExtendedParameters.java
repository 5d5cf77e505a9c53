package com.caltanix.sdk.internal;

/**
 * Context of one network request: the module (and sub-module) that sends it. A request carries
 * it so that its log lines are filed under that module.
 */
public class NetworkExtendedParameters {

    /** Module that sends the request, one of the {@code CGNormalReportLog.*_MODULE} names. */
    public String moduleName;

    /** Sub-module, e.g. {@code CGNormalReportLog.GLOBAL_MODULE}; may be null. */
    public String subModuleName;

    /**
     * Creates an empty context; the caller fills the fields.
     */
    public NetworkExtendedParameters() {
    }

    @Override
    public String toString() {
        // Null fields print as "null", e.g. "module:a,subModule:null".
        return "module:" + moduleName + ",subModule:" + subModuleName;
    }
}
