/*
 * Holds an age compliance result: an age range given by lower and upper bounds, a nested
 * CGGlobalAgeSignals object and a signal source, serialized to JSON with Gson. The Builder
 * collects the bounds and the signal fields flat. build() then creates the result and a new
 * signals object from them, so callers need not assemble the nested object. Unset integers stay at
 * -1, unset strings stay null, and the source stays "google-play".
 */
package com.caltanix.sdk.model.compliancesuite;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

public class CGGlobalAgeComplianceResult implements Proguard {
    private int lowerBound;
    private int upperBound;
    private CGGlobalAgeSignals ageSignals;

    private String signalSource; // google-play in android

    /**
     * Bounds start at -1 and the source at "google-play"; build() never changes the source.
     */
    public CGGlobalAgeComplianceResult() {
        lowerBound = -1;
        upperBound = -1;
        signalSource = "google-play";
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public CGGlobalAgeSignals getAgeSignals() {
        return ageSignals;
    }

    public void setAgeSignals(CGGlobalAgeSignals ageSignals) {
        this.ageSignals = ageSignals;
    }

    public String getSignalSource() {
        return this.signalSource;
    }

    public void setSignalSource(String source) {
        this.signalSource = source;
    }

    /**
     * Gson writes every instance field, including signalSource and the nested signals, and by
     * default leaves out null fields such as a missing ageSignals. A fresh instance yields
     * lowerBound -1, upperBound -1 and signalSource "google-play".
     */
    public String toJsonString() {
        Gson gson = new Gson();

        return gson.toJson(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int userStatus;
        private String installID;
        private String significantDate;
        private int lowerBound;
        private int upperBound;

        public Builder() {
            this.userStatus = -1;
            this.lowerBound = -1;
            this.upperBound = -1;
        }

        public Builder setUserStatus(int userStatus) {
            this.userStatus = userStatus;
            return this;
        }

        public Builder setLowerBound(int lowerBound) {
            this.lowerBound = lowerBound;
            return this;
        }

        public Builder setUpperBound(int upperBound) {
            this.upperBound = upperBound;
            return this;
        }

        public Builder setInstallID(String installID) {
            this.installID = installID;
            return this;
        }

        public Builder setSignificantDate(String significantDate) {
            this.significantDate = significantDate;
            return this;
        }

        /**
         * Each call creates a new result and a new signals object, so one Builder can be built
         * from repeatedly; its -1 defaults pass through unchanged.
         */
        public CGGlobalAgeComplianceResult build() {
            CGGlobalAgeComplianceResult result = new CGGlobalAgeComplianceResult();
            result.setLowerBound(this.lowerBound);
            result.setUpperBound(this.upperBound);

            CGGlobalAgeSignals ageSignals = new CGGlobalAgeSignals();
            ageSignals.setUserStatus(this.userStatus);
            ageSignals.setInstallID(this.installID);
            ageSignals.setSignificantDate(this.significantDate);
            result.setAgeSignals(ageSignals);

            return result;
        }
    }

    @Override
    public String toString() {
        // signalSource is not included here, unlike in toJsonString.
        return "CGGlobalAgeComplianceResult{" +
                "ageSignals=" + ageSignals +
                ", lowerBound=" + lowerBound +
                ", upperBound=" + upperBound +
                '}';
    }
}
