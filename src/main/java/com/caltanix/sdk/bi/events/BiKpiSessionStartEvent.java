package com.caltanix.sdk.bi.events;

/**
 * The KPI event {@code session_start}.
 */
public class BiKpiSessionStartEvent extends BiBaseEvent {

    /**
     * Builds the event for the current BI session.
     */
    public BiKpiSessionStartEvent() {
        // Build this after the session id is created, so it carries session_id.
        super("session_start", EventTag.Core);
    }
}
