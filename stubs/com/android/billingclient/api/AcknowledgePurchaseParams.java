// Stand-in for the Play Billing Library's AcknowledgePurchaseParams (not served here).
package com.android.billingclient.api;

/**
 * Parameters of BillingClient.acknowledgePurchase: the purchase token.
 */
public final class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** @return a builder */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds AcknowledgePurchaseParams. */
    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        /** @param purchaseToken the token of the purchase to acknowledge @return this builder */
        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** @return the parameters */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
