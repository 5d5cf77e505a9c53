// Stand-in for the Play Billing Library's QueryProductDetailsParams (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of BillingClient.queryProductDetailsAsync: the products asked for.
 */
public final class QueryProductDetailsParams {
    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    /** @return a builder */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds QueryProductDetailsParams. */
    public static final class Builder {
        private List<Product> productList = new ArrayList<>();

        private Builder() {
        }

        /** @param productList the products asked for @return this builder */
        public Builder setProductList(List<Product> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        /** @return the parameters */
        public QueryProductDetailsParams build() {
            // This stub accepts an empty list or mixed product types; the library's builder
            // rejects both with IllegalArgumentException.
            return new QueryProductDetailsParams(productList);
        }
    }

    /**
     * One product asked for: its id and type.
     */
    public static final class Product {
        final String productId;
        final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        /** @return a builder */
        public static Builder newBuilder() {
            return new Builder();
        }

        /** Builds a Product. */
        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            /** @param productId the product id @return this builder */
            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            /** @param productType BillingClient.ProductType.INAPP or SUBS @return this builder */
            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            /** @return the product */
            public Product build() {
                return new Product(productId, productType);
            }
        }
    }
}
