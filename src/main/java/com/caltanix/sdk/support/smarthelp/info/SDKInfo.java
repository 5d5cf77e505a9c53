package com.caltanix.sdk.support.smarthelp.info;

/**
 * The SDK and app part of {@link SmartHelpInfo}; the field names are the JSON keys.
 */
public class SDKInfo {
    /** BI app id. */
    public String bi_app_id;
    /** BI app key. */
    public String bi_app_key;
    /** BI data version. */
    public String bi_data_version;
    /** BI server URL. */
    public String bi_serverurl;
    /** Game id. */
    public String game_id;
    /** The app's package name. */
    public String bundle_id;
    /** The app's name. */
    public String app_name;
    /** The app's version name. */
    public String app_version;
    /** The player's account id. */
    public String fpid;
    /** The device's guest id. */
    public String device_id;
    /** SDK version. */
    public String sdk_version;
    /** The SDK's install id. */
    public String sdk_distinct_id;
    /** OS name. */
    public String os;
    /** SDK environment, e.g. "sandbox". */
    public String environment;
    /** "1" for the China build, else "0". */
    public String is_china;
}
