// Stand-in for the Play Billing Library's ConsumeParams (not served here).
package com.android.billingclient.api;

/**
 * Parameters of BillingClient.consumeAsync: the purchase token.
 */
public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** @return a builder */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds ConsumeParams. */
    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        /** @param purchaseToken the token of the purchase to consume @return this builder */
        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** @return the parameters */
        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
