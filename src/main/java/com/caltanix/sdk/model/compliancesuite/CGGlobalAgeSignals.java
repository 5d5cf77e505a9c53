/*
 * Carries the user status, install ID and significant date that CGGlobalAgeComplianceResult nests
 * and its Builder fills.
 */
package com.caltanix.sdk.model.compliancesuite;

import com.caltanix.sdk.proguardkeep.Proguard;

public class CGGlobalAgeSignals implements Proguard {
    private int userStatus;

    private String installID;

    private String significantDate;

    /**
     * userStatus starts at -1; the two strings stay null until set.
     */
    public CGGlobalAgeSignals() {
        userStatus = -1;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public String getInstallID() {
        return installID;
    }

    public void setInstallID(String installID) {
        this.installID = installID;
    }

    public String getSignificantDate() {
        return significantDate;
    }

    public void setSignificantDate(String significantDate) {
        this.significantDate = significantDate;
    }

    @Override
    public String toString() {
        // Strings are printed inside quotes, so a null one appears as 'null'.
        return "CGGlobalAgeSignals{" +
                "userStatus=" + userStatus +
                ", installID='" + installID + '\'' +
                ", significantDate='" + significantDate + '\'' +
                '}';
    }
}
