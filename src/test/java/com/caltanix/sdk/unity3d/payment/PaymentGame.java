package com.caltanix.sdk.unity3d.payment;

import static org.junit.Assert.fail;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltanix.example.GameHost;
import com.caltanix.example.GameStore;
import com.caltanix.sdk.account.AccountCalls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's payment side as its C# code drives it: a logged-in guest, the CGSDKUnityCallBack it sets on
 * CGGoogleiabWrapper (keeping every message), and the helper started with the game's products. For a test that
 * completes a purchase it also stands for the user paying in the store: {@link #paid} adds the purchase to the store
 * (the billing stand-in), which nothing else does.
 */
public final class PaymentGame {

    /** The products the game asks the store for: its three products and one the store doesn't list. */
    public static final String PRODUCTS = new JSONArray().put(GameStore.GEMS_SMALL).put(GameStore.GEMS_LARGE)
            .put(GameStore.MONTHLY_PASS).put("com.caltanix.example.retired").toString();

    /** The logged-in guest's fpid. */
    public final String fpid;
    /**
     * Messages in arrival order; next removes what it takes, so asking for the same name again
     * waits for a new message.
     */
    private final List<JSONObject> unity = new CopyOnWriteArrayList<>();

    private PaymentGame(String fpid) {
        this.fpid = fpid;
    }

    /**
     * Installs the SDK, logs in a new guest, sets the game's Unity receiver and starts the helper with the game's
     * products, waiting for the products.
     *
     * @return the game
     */
    public static PaymentGame start() {
        PaymentGame game = new PaymentGame(AccountCalls.guestLogin());
        CGGoogleiabWrapper.setDelegate(json -> {
            try {
                game.unity.add(new JSONObject(json));
            } catch (JSONException e) {
                throw new AssertionError("not JSON: " + json, e);
            }
        });
        CGGoogleiabWrapper.startHelper(PRODUCTS);
        game.next("OnPaymentInitializeSuccess");
        return game;
    }

    /**
     * Waits (bounded) for the next message to Unity of that name and takes it.
     *
     * @param name its callback_function_name
     * @return the message
     */
    public JSONObject next(String name) {
        JSONObject[] found = new JSONObject[1];
        // The array carries the match out of the lambda, which can only capture effectively final
        // locals; each poll searches anew.
        GameHost.waitFor(() -> (found[0] = find(name)) != null, 15000);
        // The wait's result is not used: a timeout shows as no match, failing with every message
        // listed.
        if (found[0] == null) {
            fail("no " + name + " came; messages: " + unity);
        }
        unity.remove(found[0]);
        return found[0];
    }

    /**
     * @param message an error message to Unity
     * @return its CGError code
     */
    public static int errorCode(JSONObject message) throws JSONException {
        return new JSONObject(message.getString("error")).getInt("errorCode");
    }

    /**
     * The user pays for a product in the store: the store then holds this purchase of the guest (unacknowledged),
     * naming the payment server's order as the purchase flow is given it.
     *
     * @param productType     BillingClient.ProductType.INAPP or SUBS
     * @param productId       the product
     * @param providerOrderId the payment server's order, or null for a purchase made outside the game's buy
     * @return the purchase
     */
    public Purchase paid(String productType, String productId, String providerOrderId) throws JSONException {
        // One UUID makes the order ID, the token and the signature unique per purchase and ties
        // them to each other.
        String id = UUID.randomUUID().toString();
        JSONObject json = new JSONObject().put("orderId", "GPA." + id).put("packageName", "com.caltanix.example")
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-" + id).put("acknowledged", false).put("obfuscatedAccountId", fpid);
        if (providerOrderId != null) {
            json.put("obfuscatedProfileId", providerOrderId);
        }
        Purchase purchase = new Purchase(json.toString(), "store-signature-" + id);
        BillingClient.addPurchase(productType, purchase);
        return purchase;
    }

    /** Empties the store of purchases (and registers the game's products again), so no other test meets them. */
    public static void clearStore() {
        // Resetting also drops the registered products, so they are registered again.
        BillingClient.reset();
        GameStore.register();
    }

    private JSONObject find(String name) {
        for (JSONObject message : unity) {
            if (name.equals(message.optString("callback_function_name"))) {
                return message;
            }
        }
        return null;
    }
}
