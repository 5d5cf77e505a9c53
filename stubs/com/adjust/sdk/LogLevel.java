// Stand-in for the Adjust attribution SDK's LogLevel (the real SDK is not served here).
package com.adjust.sdk;

/**
 * Log levels the code sets on {@link AdjustConfig}.
 */
public enum LogLevel {
    /** Log everything. */
    VERBOSE
}
