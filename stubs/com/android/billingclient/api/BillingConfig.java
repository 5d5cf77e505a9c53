// Stand-in for the Play Billing Library's BillingConfig (not served here).
package com.android.billingclient.api;

/**
 * The store's billing configuration of the user.
 */
public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    /** @return the ISO 3166 country code of the store account */
    public String getCountryCode() {
        return countryCode;
    }
}
