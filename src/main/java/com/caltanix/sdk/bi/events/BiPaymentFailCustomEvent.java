package com.caltanix.sdk.bi.events;

/**
 * The custom event {@code payment_failed}; its fields follow the order of the KPI payment event,
 * with the raw failure JSON last. Empty arguments are left out.
 */
public class BiPaymentFailCustomEvent extends BiBaseEvent {

    /**
     * Parallel to the values array in the constructor: a field added here must go in the same
     * position there. Properties are added in this order.
     */
    private static final String[] KEYS = {"amount", "currency", "iap_product_id", "iap_product_name",
            "iap_product_type", "transaction_id", "payment_processor", "d_currency_received_type",
            "m_currency_received", "c_items_received", "error_info"};

    /**
     * @param amount                 paid amount
     * @param currency               currency code
     * @param iapProductId           store product id
     * @param iapProductName         product title
     * @param iapProductType         product type
     * @param transactionId          SDK transaction id
     * @param paymentProcessor       payment processor type
     * @param dCurrencyReceivedType  virtual currency received
     * @param mCurrencyReceived      amount of currency received
     * @param cItemsReceived         items received
     * @param errorInfo              the failure as JSON text
     */
    public BiPaymentFailCustomEvent(String amount, String currency, String iapProductId, String iapProductName,
                                    String iapProductType, String transactionId, String paymentProcessor,
                                    String dCurrencyReceivedType, String mCurrencyReceived, String cItemsReceived,
                                    String errorInfo) {
        super("payment_failed", EventTag.Custom);
        // Same order as KEYS; values[i] is stored under KEYS[i].
        String[] values = {amount, currency, iapProductId, iapProductName, iapProductType, transactionId,
                paymentProcessor, dCurrencyReceivedType, mCurrencyReceived, cItemsReceived, errorInfo};
        for (int i = 0; i < KEYS.length; i++) {
            // Null and empty values are skipped. errorInfo is stored as a string, not parsed into
            // JSON.
            if (values[i] != null && !values[i].isEmpty()) {
                properties.addProperty(KEYS[i], values[i]);
            }
        }
    }
}
