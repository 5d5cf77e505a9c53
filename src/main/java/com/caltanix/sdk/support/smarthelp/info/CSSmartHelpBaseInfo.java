package com.caltanix.sdk.support.smarthelp.info;

/**
 * Look of the smart-help screen from the smart-help config (read with Gson, so the field names
 * are the config's keys).
 */
public class CSSmartHelpBaseInfo {
    /** Colour of the retry button, "#RRGGBB"; null or empty for the default. */
    public String backgroundColor;
}
