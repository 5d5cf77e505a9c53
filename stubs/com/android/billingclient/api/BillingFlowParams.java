// Stand-in for the Play Billing Library's BillingFlowParams (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of BillingClient.launchBillingFlow: the products to buy and the buyer's obfuscated
 * ids.
 */
public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;

    private BillingFlowParams(Builder builder) {
        this.productDetailsParamsList = builder.productDetailsParamsList;
        this.obfuscatedAccountId = builder.obfuscatedAccountId;
        this.obfuscatedProfileId = builder.obfuscatedProfileId;
    }

    /** @return a builder */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds BillingFlowParams. */
    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        private Builder() {
        }

        /** @param list the products to buy @return this builder */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.productDetailsParamsList = new ArrayList<>(list);
            return this;
        }

        /** @param obfuscatedAccountId the buyer's account id, kept on the purchase @return this builder */
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /** @param obfuscatedProfileId the buyer's profile id, kept on the purchase @return this builder */
        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        /** @return the parameters */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    /**
     * One product to buy: its details and the offer chosen.
     */
    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        /** @return a builder */
        public static Builder newBuilder() {
            return new Builder();
        }

        /** Builds ProductDetailsParams. */
        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            /** @param productDetails the product's details @return this builder */
            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /** @param offerToken the offer chosen @return this builder */
            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /** @return the product to buy */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
