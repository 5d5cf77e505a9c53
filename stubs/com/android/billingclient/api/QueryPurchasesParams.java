// Stand-in for the Play Billing Library's QueryPurchasesParams (not served here).
package com.android.billingclient.api;

/**
 * Parameters of BillingClient.queryPurchasesAsync: the product type.
 */
public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    /** @return a builder */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds QueryPurchasesParams. */
    public static final class Builder {
        private String productType;

        private Builder() {
        }

        /** @param productType BillingClient.ProductType.INAPP or SUBS @return this builder */
        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /** @return the parameters */
        public QueryPurchasesParams build() {
            // A missing product type passes here; the library's build throws instead.
            return new QueryPurchasesParams(productType);
        }
    }
}
