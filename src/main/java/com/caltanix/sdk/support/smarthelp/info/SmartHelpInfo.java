package com.caltanix.sdk.support.smarthelp.info;

/**
 * What the smart-help page gets from {@code app_getAppInfo}; serialised with Gson, so the field
 * names are the JSON keys. A part left null is left out.
 */
public class SmartHelpInfo {
    /** The device. */
    public DeviceInfo device;
    /** The SDK and app. */
    public SDKInfo sdk;
    /** The player in the game. */
    public GameInfo game;
    /** The minor-privacy state (not in China). */
    public GlobalMinorPrivacy global_minor_privacy;
}
