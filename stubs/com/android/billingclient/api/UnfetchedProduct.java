// Stand-in for the Play Billing Library's UnfetchedProduct (Play Billing 8 shape; not served
// here).
package com.android.billingclient.api;

/**
 * A product asked for that the store did not return.
 */
public final class UnfetchedProduct {
    /** Status code of a product the store does not know (the only reason here). */
    static final int NOT_FOUND = 2;

    private final String productId;
    private final String productType;
    private final int statusCode;

    UnfetchedProduct(String productId, String productType, int statusCode) {
        this.productId = productId;
        this.productType = productType;
        this.statusCode = statusCode;
    }

    /** @return the product id asked for */
    public String getProductId() {
        return productId;
    }

    /** @return why the product was not returned */
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "UnfetchedProduct{productId=" + productId + ", productType=" + productType + ", statusCode=" + statusCode + "}";
    }
}
