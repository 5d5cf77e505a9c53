// Stand-in for the Play Billing Library's GetBillingConfigParams (not served here).
package com.android.billingclient.api;

/**
 * Parameters of BillingClient.getBillingConfigAsync (none).
 */
public final class GetBillingConfigParams {
    private GetBillingConfigParams() {
    }

    /** @return a builder */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds GetBillingConfigParams. */
    public static final class Builder {
        private Builder() {
        }

        /** @return the parameters */
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
