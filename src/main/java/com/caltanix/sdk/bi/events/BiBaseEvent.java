package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.data.CGBiDataMsg;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

/**
 * A BI event: the attributes (app_id, data_version, event, ts, session_id, user_id) and the common
 * device properties are filled when it is made; subclasses add their own properties before
 * {@link #trace()}.
 */
public class BiBaseEvent {

    protected final String eventName;
    protected final EventTag eventTag;
    protected JsonObject attributes;
    protected JsonObject properties;

    /**
     * @param eventName the BI event name
     * @param eventTag  Core or Custom
     */
    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
        // A non-positive app live time falls back to the wall clock.
        long ts = SystemUtil.getAppLiveTime();
        attributes = CGBiDataMsg.getBiAttributes(eventName, ts <= 0 ? System.currentTimeMillis() : ts);
        // Attributes and properties are read now, at construction, not at trace time. The session
        // and user id are those current when the event is made.
        properties = CGBiDataMsg.getBiProperties();
    }

    /**
     * @return Core or Custom
     */
    public EventTag getEventTag() {
        return eventTag;
    }

    /**
     * @return the event name given at construction
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * @return the live attributes object (without the properties)
     */
    public JsonObject getAttributes() {
        return attributes;
    }

    /**
     * @return the live properties object
     */
    public JsonObject getProperties() {
        return properties;
    }

    /**
     * Queues this event through the BI module.
     */
    public void trace() {
        CGBi.getInstance().traceEvent(this);
    }

    /**
     * @return the event JSON: the attributes with the properties nested under "properties"
     */
    @Override
    public String toString() {
        // Deep copy so adding "properties" leaves attributes untouched; properties is attached as
        // is, giving e.g. {"event":"session_start",...,"properties":{"os":...}}.
        JsonObject event = attributes.deepCopy();
        event.add("properties", properties);
        return event.toString();
    }
}
