package com.caltanix.sdk.support.smarthelp.info;

import java.util.List;

/**
 * The minor-privacy part of {@link SmartHelpInfo} (outside China); the field names are the JSON
 * keys.
 */
public class GlobalMinorPrivacy {
    /** Age tag. */
    public String age_tag;
    /** Whether a parent authorised. */
    public String auth_tag;
    /** Adult tag. */
    public String adult_tag;
    /** The privacy data the player may share. */
    public List<String> privacy_data_list;
}
