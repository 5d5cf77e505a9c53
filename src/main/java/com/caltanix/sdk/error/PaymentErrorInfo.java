/*
 * Holds payment-specific detail attached to a CGSDKError: the purchased product id, a pass-through
 * value, the provider's order or transaction id and an optional raw response. toJsonString
 * serializes these with snake_case keys.
 */
package com.caltanix.sdk.error;

import android.text.TextUtils;

import com.google.gson.JsonObject;

public class PaymentErrorInfo {

    /** Product ID 实际购买的商品编码 */
    private String productId;
    /** 穿透参数 */
    private String throughCargo;
    /** provider orderId or transactionId */
    private String providerOrderId;

    private String originalResponse;

    /**
     * Leaves providerOrderId and originalResponse null; the three-argument form also sets the
     * order id.
     */
    public PaymentErrorInfo(String productId, String throughCargo) {
        this.productId = productId;
        this.throughCargo = throughCargo;
    }

    public PaymentErrorInfo(String productId, String throughCargo, String providerOrderId) {
        this.productId = productId;
        this.throughCargo = throughCargo;
        this.providerOrderId = providerOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getThroughCargo() {
        return throughCargo;
    }

    public void setThroughCargo(String throughCargo) {
        this.throughCargo = throughCargo;
    }

    public String getProviderOrderId() {
        return providerOrderId;
    }

    public void setProviderOrderId(String providerOrderId) {
        this.providerOrderId = providerOrderId;
    }

    public String getOriginalResponse() {
        return originalResponse;
    }

    public void setOriginalResponse(String originalResponse) {
        this.originalResponse = originalResponse;
    }

    public String toJsonString() {
        JsonObject errorObject = new JsonObject();
        errorObject.addProperty("product_id", productId);
        // Empty strings for through_cargo and provider_order_id are turned into null, so "" and
        // null serialize alike, while product_id is written as given.
        errorObject.addProperty("through_cargo", !TextUtils.isEmpty(throughCargo) ? throughCargo : null);
        errorObject.addProperty("provider_order_id", !TextUtils.isEmpty(providerOrderId) ? providerOrderId : null);

        // original_response is left out entirely when empty, instead of being written as null like
        // the two keys above.
        if (!TextUtils.isEmpty(originalResponse)) {
            errorObject.addProperty("original_response", originalResponse);
        }

        return errorObject.toString();
    }
}
