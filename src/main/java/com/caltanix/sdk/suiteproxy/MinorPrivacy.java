/*
 * Contract for a pluggable source of device identifiers and minor-age flags; CGSPrivacyDataManager
 * forwards every call to it once installed.
 */
package com.caltanix.sdk.suiteproxy;

import java.util.List;

public interface MinorPrivacy {
    String getAndroidID();
    String getOsVersion();
    String getDeviceName();
    String getCarrier();
    String getUserAgent();
    String getAdjustId();
    String getGoogleAdId();
    String getFAID();
    String getPushToken();

    void setAgeTag(int ageTag);
    void setAdult(int b);
    void setParentsAuthorized(int parentsAuthorized);

    int getAgeTag();
    int getAdult();
    int getParentsAuthorized();

    List<String> getPrivacyDataList();
}
