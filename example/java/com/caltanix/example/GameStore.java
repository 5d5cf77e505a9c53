package com.caltanix.example;

import com.android.billingclient.api.BillingClient;

/**
 * The example game's products as its Play console lists them, registered with the billing stand-in (the store) when
 * the game's servers come up: two one-time gem packs and a monthly subscription, priced in US dollars.
 */
public final class GameStore {

    /** A one-time product: a small gem pack. */
    public static final String GEMS_SMALL = "com.caltanix.example.gems_small";
    /** A one-time product: a large gem pack. */
    public static final String GEMS_LARGE = "com.caltanix.example.gems_large";
    /** A subscription: the monthly pass. */
    public static final String MONTHLY_PASS = "com.caltanix.example.monthly_pass";

    private GameStore() {
    }

    /** Registers the game's products with the store (again, if a test has reset it). */
    public static void register() {
        // Prices are in millionths of a dollar, as Play Billing gives them: 990000 is 0.99 USD,
        // 9990000 is 9.99, and 4990000 is 4.99.
        BillingClient.registerProduct(GEMS_SMALL, BillingClient.ProductType.INAPP, "Small gem pack (Example Game)",
                "100 gems", 990000L, "USD");
        BillingClient.registerProduct(GEMS_LARGE, BillingClient.ProductType.INAPP, "Large gem pack (Example Game)",
                "1200 gems", 9990000L, "USD");
        BillingClient.registerProduct(MONTHLY_PASS, BillingClient.ProductType.SUBS, "Monthly pass (Example Game)",
                "Daily gems for a month", 4990000L, "USD");
    }
}
