package com.caltanix.sdk.support.smarthelp.info;

/**
 * The device part of {@link SmartHelpInfo}. The field names are the keys the help page reads,
 * spelling included ({@code system_lanauage}, {@code battert_status}).
 */
public class DeviceInfo {
    /** Maker brand. */
    public String brand;
    /** Device model. */
    public String model;
    /** OS version. */
    public String os_version;
    /** OS name. */
    public String platform;
    /** Network type, e.g. "WIFI". */
    public String network_type;
    /** The system language as a help-page tag. */
    public String system_lanauage;
    /** Mobile carrier name. */
    public String carrier;
    /** "Charging" or "Discharging". */
    public String battert_status;
    /** Battery level. */
    public String battery_level;
    /** Total disk space in bytes. */
    public String total_disk_space;
    /** Free disk space in bytes. */
    public String free_disk_space;
}
