// Stand-in for the Play Billing Library's ConsumeResponseListener (not served here).
package com.android.billingclient.api;

/**
 * Receives the outcome of a consume.
 */
public interface ConsumeResponseListener {
    /**
     * @param result        the outcome
     * @param purchaseToken the token of the purchase consumed
     */
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
