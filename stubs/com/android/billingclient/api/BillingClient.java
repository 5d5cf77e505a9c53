// Stand-in for the Play Billing Library's BillingClient (not served here; Play Billing 8 shape,
// only the members the SDK calls). There is no store here and nothing is ever paid:
// - the connection succeeds at once;
// - product queries return the products a test or the host registered with registerProduct, and
//   name every other product asked for as unfetched;
// - the user owns only the purchases a test's own code added with addPurchase (none otherwise);
// - every purchase flow ends with USER_CANCELED and no purchase;
// - the store's server side, which a game's payment server asks to verify and finish a purchase, is
//   ownedPurchase, registeredProduct and finishOwned (called by the server stand-in).
// Listeners are called on the main looper, as the Play library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection to the store.
 */
public class BillingClient {
    private static final Map<String, ProductDetails> PRODUCTS = new ConcurrentHashMap<>();
    private static final Map<String, List<Purchase>> PURCHASES = new ConcurrentHashMap<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Registers a product that the store then returns to queries (replacing one of the same id).
     *
     * @param productId         the product id
     * @param productType       ProductType.INAPP or ProductType.SUBS
     * @param title             its title
     * @param description       its description
     * @param priceAmountMicros its price in millionths of the currency unit
     * @param priceCurrencyCode the ISO 4217 currency code
     */
    public static void registerProduct(String productId, String productType, String title, String description,
                                       long priceAmountMicros, String priceCurrencyCode) {
        PRODUCTS.put(productId, new ProductDetails(productId, productType, title, description, priceAmountMicros, priceCurrencyCode));
    }

    /**
     * For tests only: makes the user own a purchase of the given product type, as if it had been
     * bought earlier. Nothing else here ever creates a purchase.
     *
     * @param productType ProductType.INAPP or ProductType.SUBS
     * @param purchase    the purchase
     */
    public static void addPurchase(String productType, Purchase purchase) {
        PURCHASES.computeIfAbsent(productType, type -> new CopyOnWriteArrayList<>()).add(purchase);
    }

    /**
     * Forgets every registered product and added purchase.
     */
    public static void reset() {
        PRODUCTS.clear();
        PURCHASES.clear();
    }

    /**
     * The store's server answer about a purchase token, as a game's payment server gets it when it verifies a
     * purchase: the purchase the user owns under that token (not consumed), or null.
     *
     * @param purchaseToken the token the purchase names
     * @return the owned purchase, or null
     */
    public static Purchase ownedPurchase(String purchaseToken) {
        Purchase owned = find(ProductType.INAPP, purchaseToken);
        return owned != null ? owned : find(ProductType.SUBS, purchaseToken);
    }

    /**
     * The store's server finishing a purchase for a game's payment server that delivers it itself: a one-time
     * purchase is consumed, a subscription acknowledged.
     *
     * @param purchaseToken the token the purchase names
     * @return whether the user owned such a purchase
     */
    public static boolean finishOwned(String purchaseToken) {
        Purchase oneTime = find(ProductType.INAPP, purchaseToken);
        if (oneTime != null) {
            PURCHASES.get(ProductType.INAPP).remove(oneTime);
            return true;
        }
        Purchase subscription = find(ProductType.SUBS, purchaseToken);
        if (subscription != null) {
            subscription.acknowledge();
        }
        return subscription != null;
    }

    /**
     * The store's record of a product, as a game's payment server reads its price.
     *
     * @param productId the product id
     * @return the registered product, or null
     */
    public static ProductDetails registeredProduct(String productId) {
        return productId == null ? null : PRODUCTS.get(productId);
    }

    /** @return a builder for a client of the given context */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** @return whether the client is connected */
    public boolean isReady() {
        return ready;
    }

    /** Connects, and tells the listener that it succeeded. */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    /** Disconnects. */
    public void endConnection() {
        ready = false;
    }

    /** Answers with the owned purchases of the asked product type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = new ArrayList<>(PURCHASES.getOrDefault(params.productType, new ArrayList<>()));
        post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    /** Answers with the registered products asked for; the others are unfetched. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PRODUCTS.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            } else {
                unfetched.add(new UnfetchedProduct(product.productId, product.productType, UnfetchedProduct.NOT_FOUND));
            }
        }
        // When not ready the answer is SERVICE_DISCONNECTED but still carries the products found,
        // where the Play library gives none.
        BillingResult answer = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        post(() -> responseListener.onProductDetailsResponse(answer, new QueryProductDetailsResult(found, unfetched)));
    }

    /** Consumes an owned one-time purchase; ITEM_NOT_OWNED when there is none with the token. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // Runs whether or not the client is connected; the Play library answers
        // SERVICE_DISCONNECTED when it is not ready.
        Purchase owned = find(ProductType.INAPP, params.purchaseToken);
        if (owned != null) {
            PURCHASES.get(ProductType.INAPP).remove(owned);
        }
        BillingResult answer = result(owned != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> responseListener.onConsumeResponse(answer, params.purchaseToken));
    }

    /** Acknowledges an owned purchase; ITEM_NOT_OWNED when there is none with the token. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Also runs without a connection, unlike the Play library, which answers
        // SERVICE_DISCONNECTED.
        Purchase owned = find(ProductType.SUBS, params.purchaseToken);
        if (owned == null) {
            owned = find(ProductType.INAPP, params.purchaseToken);
        }
        if (owned != null) {
            owned.acknowledge();
        }
        BillingResult answer = result(owned != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    /** Answers with the device locale's country as the store country. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        // The country comes from the device locale, not from the Play account as in the library,
        // and no connection is needed.
        BillingConfig config = new BillingConfig(Locale.getDefault().getCountry());
        post(() -> responseListener.onBillingConfigResponse(result(BillingResponseCode.OK), config));
    }

    /**
     * Opens no store UI: the flow is reported as launched, and the purchases listener then gets
     * USER_CANCELED with no purchase.
     *
     * @return OK, or SERVICE_DISCONNECTED / DEVELOPER_ERROR when the flow cannot start
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.productDetailsParamsList.isEmpty() || params.productDetailsParamsList.get(0).productDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    private static Purchase find(String productType, String purchaseToken) {
        for (Purchase purchase : PURCHASES.getOrDefault(productType, new ArrayList<>())) {
            if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "stand-in store, code " + responseCode);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Builds a BillingClient.
     */
    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /** @param listener receives the end of every purchase flow @return this builder */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** @param params which pending purchases to accept @return this builder */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** @return the client */
        public BillingClient build() {
            // Builds without checks; the Play library throws here when no listener was set, the
            // context was null or pending purchases were not enabled.
            return new BillingClient(listener);
        }
    }

    /**
     * The product types.
     */
    public static final class ProductType {
        /** One-time products. */
        public static final String INAPP = "inapp";
        /** Subscriptions. */
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /**
     * The response codes of billing calls.
     */
    public static final class BillingResponseCode {
        /** The service disconnected; connect again. */
        public static final int SERVICE_DISCONNECTED = -1;
        /** The store does not support the feature asked for. */
        public static final int FEATURE_NOT_SUPPORTED = -2;
        /** Success. */
        public static final int OK = 0;
        /** The user cancelled. */
        public static final int USER_CANCELED = 1;
        /** The network is down. */
        public static final int SERVICE_UNAVAILABLE = 2;
        /** Billing is not available for this user or request. */
        public static final int BILLING_UNAVAILABLE = 3;
        /** The product cannot be bought. */
        public static final int ITEM_UNAVAILABLE = 4;
        /** The request was malformed. */
        public static final int DEVELOPER_ERROR = 5;
        /** A fatal error. */
        public static final int ERROR = 6;
        /** The user already owns the product. */
        public static final int ITEM_ALREADY_OWNED = 7;
        /** The user does not own the product. */
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
