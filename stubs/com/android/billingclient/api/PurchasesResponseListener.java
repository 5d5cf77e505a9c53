// Stand-in for the Play Billing Library's PurchasesResponseListener (not served here).
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the owned purchases of one product type.
 */
public interface PurchasesResponseListener {
    /**
     * @param result    the outcome
     * @param purchases the purchases, never null
     */
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
