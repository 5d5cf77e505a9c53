package com.caltanix.sdk.bi.events;

import com.google.gson.JsonObject;

/**
 * The KPI event {@code payment} for a completed purchase.
 */
public class BiKpiPaymentEvent extends BiCustomEvent {

    /**
     * @param properties the purchase fields (amount, currency, iap_product_id, transaction_id, ...)
     */
    public BiKpiPaymentEvent(JsonObject properties) {
        // Built as a custom event for the property merge, but tagged Core so it goes to the
        // ".core" tag.
        super("payment", EventTag.Core, properties);
    }
}
