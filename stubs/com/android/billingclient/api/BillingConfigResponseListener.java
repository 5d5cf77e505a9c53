// Stand-in for the Play Billing Library's BillingConfigResponseListener (not served here).
package com.android.billingclient.api;

/**
 * Receives the store's billing configuration.
 */
public interface BillingConfigResponseListener {
    /**
     * @param result the outcome
     * @param config the configuration, or null on failure
     */
    void onBillingConfigResponse(BillingResult result, BillingConfig config);
}
