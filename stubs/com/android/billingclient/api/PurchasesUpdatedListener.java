// Stand-in for the Play Billing Library's PurchasesUpdatedListener (not served here).
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the end of a purchase flow.
 */
public interface PurchasesUpdatedListener {
    /**
     * @param result    the outcome
     * @param purchases the purchases made, or null
     */
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
