package com.caltanix.sdk.utils;

import org.json.JSONObject;

/**
 * The device description the game sends with a device-level query (every key of the query
 * except {@code gameName}), kept as given.
 */
public class DeviceInfo {

    private final JSONObject fields;

    /**
     * @param fields the device fields; null is taken as empty
     */
    public DeviceInfo(JSONObject fields) {
        // Null is replaced here, so toJSONObject and toString never see null.
        this.fields = fields == null ? new JSONObject() : fields;
    }

    /**
     * @return the device fields as given
     */
    public JSONObject toJSONObject() {
        // The same object is handed out, not a copy; a caller's changes show in every later use.
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
