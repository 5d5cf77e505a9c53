// Stand-in for the Play Billing Library's BillingResult (not served here; Play Billing 8 shape,
// only the members the SDK calls).
package com.android.billingclient.api;

/**
 * The response code and debug message of a billing call.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** @return one of BillingClient.BillingResponseCode */
    public int getResponseCode() {
        return responseCode;
    }

    /** @return a text for developers, "" when there is none */
    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }
}
