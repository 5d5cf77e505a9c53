// Stand-in for the Play Billing Library's AcknowledgePurchaseResponseListener (not served here).
package com.android.billingclient.api;

/**
 * Receives the outcome of an acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {
    /** @param result the outcome */
    void onAcknowledgePurchaseResponse(BillingResult result);
}
