// Stand-in for the Play Billing Library's ProductDetailsResponseListener (Play Billing 8 shape;
// not served here).
package com.android.billingclient.api;

/**
 * Receives the answer to a product details query.
 */
public interface ProductDetailsResponseListener {
    /**
     * @param result  the outcome
     * @param details the products found and those not found
     */
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
