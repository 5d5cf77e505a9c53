package com.caltanix.sdk.bi.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * An event whose properties are the common ones plus the caller's (the caller's win on a clash).
 */
public class BiCustomEvent extends BiBaseEvent {

    /**
     * A Custom-tagged event.
     *
     * @param eventName  the BI event name
     * @param properties the caller's properties, may be null
     */
    public BiCustomEvent(String eventName, JsonObject properties) {
        this(eventName, EventTag.Custom, properties);
    }

    /**
     * @param eventName  the BI event name
     * @param eventTag   Core or Custom
     * @param properties the caller's properties, may be null
     */
    public BiCustomEvent(String eventName, EventTag eventTag, JsonObject properties) {
        super(eventName, eventTag);
        if (properties != null) {
            // JsonObject.add replaces an existing key, which is how the caller's value beats a
            // common property of the same name. The caller's elements are attached, not copied.
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                this.properties.add(entry.getKey(), entry.getValue());
            }
        }
    }
}
