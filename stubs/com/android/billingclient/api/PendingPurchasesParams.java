// Stand-in for the Play Billing Library's PendingPurchasesParams (not served here). Pending
// purchases never arise here, so the setting is only kept.
package com.android.billingclient.api;

/**
 * Which pending purchases the client accepts.
 */
public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    /** @return a builder */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds PendingPurchasesParams. */
    public static final class Builder {
        private Builder() {
        }

        /** Accepts pending purchases of one-time products. @return this builder */
        public Builder enableOneTimeProducts() {
            // Nothing is recorded, unlike the Play builder.
            return this;
        }

        /** @return the parameters */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
