package com.caltanix.sdk.biproxy;

/**
 * The BI settings in force, published by the BI module for other parts (e.g. the help web view).
 */
public class BIDataInfo {

    /** BI app tag. */
    public String biAppId;
    /** BI signing key. */
    public String biAppKey;
    /** BI data version. */
    public String biDataVersion;
    /** BI endpoint URL. */
    public String biServerUrl;

    /**
     * @param appTag      the BI app tag
     * @param appKey      the BI signing key
     * @param dataVersion the BI data version
     * @param endpoint    the BI endpoint URL
     */
    public BIDataInfo(String appTag, String appKey, String dataVersion, String endpoint) {
        // Plain public fields with no copies or checks; biAppId holds the app tag, and any part
        // may change them.
        this.biAppId = appTag;
        this.biAppKey = appKey;
        this.biDataVersion = dataVersion;
        this.biServerUrl = endpoint;
    }
}
