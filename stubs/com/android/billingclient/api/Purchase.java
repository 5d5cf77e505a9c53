// Stand-in for the Play Billing Library's Purchase (not served here; only the members the SDK
// calls). It reads the purchase JSON it is made from; nothing here makes purchases except a test's
// own code, which builds one and hands it to BillingClient.addPurchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from its JSON: "productId" (or a "productIds" array), "orderId",
 * "purchaseTime", "purchaseToken", "purchaseState" (0 purchased, 4 pending), "acknowledged",
 * "autoRenewing", "obfuscatedAccountId", "obfuscatedProfileId".
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    private volatile boolean acknowledged;

    /**
     * @param jsonPurchaseInfo the purchase JSON
     * @param signature        its signature
     * @throws JSONException when jsonPurchaseInfo is not a JSON object
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    /** @return the products bought */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    /** @return the store's order id, or null */
    public String getOrderId() {
        return json.optString("orderId", null);
    }

    /** @return whether the purchase has been acknowledged */
    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Only this stub flips the flag of an existing Purchase; in the library a Purchase is read
     * from its JSON and does not change when acknowledged.
     */
    void acknowledge() {
        acknowledged = true;
    }

    /** @return one of PurchaseState */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 0)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    /** @return whether the subscription renews */
    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing", false);
    }

    /** @return when it was bought, in milliseconds since the epoch */
    public long getPurchaseTime() {
        return json.optLong("purchaseTime", 0L);
    }

    /** @return the token naming the purchase */
    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    /** @return the signature of the purchase JSON */
    public String getSignature() {
        return signature;
    }

    /** @return the purchase JSON */
    public String getOriginalJson() {
        return originalJson;
    }

    /** @return the buyer's obfuscated ids (their values are null when not given) */
    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(json.optString("obfuscatedAccountId", null), json.optString("obfuscatedProfileId", null));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Purchase)) {
            return false;
        }
        Purchase purchase = (Purchase) other;
        return originalJson.equals(purchase.originalJson) && String.valueOf(signature).equals(String.valueOf(purchase.signature));
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    /**
     * The states of a purchase.
     */
    public static final class PurchaseState {
        /** Not known. */
        public static final int UNSPECIFIED_STATE = 0;
        /** Paid. */
        public static final int PURCHASED = 1;
        /** Waiting for payment. */
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
