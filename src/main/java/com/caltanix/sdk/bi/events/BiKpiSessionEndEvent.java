package com.caltanix.sdk.bi.events;

/**
 * The KPI event {@code session_end}.
 */
public class BiKpiSessionEndEvent extends BiBaseEvent {

    /**
     * Builds the event for the current BI session.
     */
    public BiKpiSessionEndEvent() {
        // Build this before the session id is cleared, or it carries no session_id.
        super("session_end", EventTag.Core);
    }
}
