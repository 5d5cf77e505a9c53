// Stand-in for the Play Billing Library's BillingClientStateListener (not served here).
package com.android.billingclient.api;

/**
 * Receives the state of the connection to the store.
 */
public interface BillingClientStateListener {
    /** @param result the outcome of the connection */
    void onBillingSetupFinished(BillingResult result);

    /** Called when an established connection is lost. */
    void onBillingServiceDisconnected();
}
