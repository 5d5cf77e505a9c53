// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (app events, not rebuilt here): nothing
// leaves this machine; it keeps the purchases it is given so that a test can read them back.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Logs the app's events to Facebook.
 */
public final class AppEventsLogger {
    private static final List<String> PURCHASES = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    /**
     * @param context the app's context
     * @return a logger
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Logs a purchase.
     *
     * @param purchaseAmount the amount
     * @param currency       its currency
     * @param parameters     more about it
     */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        PURCHASES.add(purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }

    /** @return the purchases logged, as "amount currency" */
    public static List<String> purchases() {
        return new ArrayList<>(PURCHASES);
    }
}
