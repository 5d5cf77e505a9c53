package com.caltanix.sdk.utils.calendar;

import com.caltanix.sdk.error.CGSDKError;

/**
 * Result of adding a calendar event.
 */
public interface CGCalendarCallback {
    /** The event (and its reminder) were added. */
    void onSuccess();

    /**
     * @param error a {@code ToolsErrorCode} calendar error.
     */
    void onError(CGSDKError error);
}
