package com.caltanix.sdk.utils.info;

/**
 * the enumeration of thermal state info.
 */
public enum CGThermalStateInfo {
    /**
     *   [THERMAL_STATUS_NONE , "No device thermal throttling."],
     *         [THERMAL_STATUS_LIGHT, "Light device thermal throttling."],
     *         [THERMAL_STATUS_MODERATE, "Moderate device thermal throttling."],
     *         [THERMAL_STATUS_SEVERE, "Severe device thermal throttling."],
     *         [THERMAL_STATUS_CRITICAL, "Critical device thermal throttling."],
     *         [THERMAL_STATUS_EMERGENCY, "Need shutdown immediately"],
     *         [THERMAL_STATUS_SHUTDOWN, "Already shutdown"]
     */
     THERMAL_STATUS_NONE(0),
     THERMAL_STATUS_LIGHT(1),
     THERMAL_STATUS_MODERATE(2),
     THERMAL_STATUS_SEVERE(3),
     THERMAL_STATUS_CRITICAL(4),
     THERMAL_STATUS_EMERGENCY(5),
     THERMAL_STATUS_SHUTDOWN(6);

    /**
     * Numeric code matching the constant's position, 0 for NONE up to 6 for SHUTDOWN;
     * parseThermalStateInfo relies on these same values.
     */
    int status;
    CGThermalStateInfo(int code) {
        this.status = code;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Maps a raw thermal status code to its constant. Codes 1 to 6 map directly; 0 and any unknown
     * or out-of-range value such as -1 or 7 fall back to THERMAL_STATUS_NONE, so callers never get
     * null.
     */
    public static CGThermalStateInfo parseThermalStateInfo(int code) {
        CGThermalStateInfo info ;
        switch (code) {
            case 1:
                   info = CGThermalStateInfo.THERMAL_STATUS_LIGHT;
                break;
            case 2:
                info = CGThermalStateInfo.THERMAL_STATUS_MODERATE;
                break;
            case 3:
                info = CGThermalStateInfo.THERMAL_STATUS_SEVERE;
                break;
            case 4:
                info = CGThermalStateInfo.THERMAL_STATUS_CRITICAL;
                break;
            case 5:
                info = CGThermalStateInfo.THERMAL_STATUS_EMERGENCY;
                break;
            case 6:
                info = CGThermalStateInfo.THERMAL_STATUS_SHUTDOWN;
                break;
            default:
               info = CGThermalStateInfo.THERMAL_STATUS_NONE;
        }
        return info;
    }
}
