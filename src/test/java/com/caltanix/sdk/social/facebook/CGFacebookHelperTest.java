/*
 * Follows one Google purchase from buy to delivery and checks that delivery logs the purchase to
 * Facebook's AppEventsLogger with the product's price and currency. clear() calls
 * PaymentGame.clearStore after the test.
 */
package com.caltanix.sdk.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.caltanix.example.GameHost;
import com.caltanix.example.GameStore;
import com.caltanix.sdk.unity3d.payment.CGGoogleiabWrapper;
import com.caltanix.sdk.unity3d.payment.PaymentGame;
import com.facebook.appevents.AppEventsLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PaymentRoutes;

/** The payment module's purchase log reaching Facebook through the Facebook helper. */
@RunWith(RobolectricTestRunner.class)
public class CGFacebookHelperTest {

    @After
    public void clear() {
        PaymentGame.clearStore();
    }

    @Test
    public void deliveredPurchaseIsLoggedToFacebookWithItsPrice() throws Exception {
        assertEquals("onSuccess", GameHost.install());
        PaymentGame game = PaymentGame.start();
        CGGoogleiabWrapper.buy(GameStore.GEMS_SMALL, "cargo-fb");
        // The buy ends in an OnPaymentPurchaseError message to the game, but its order is made on
        // the server; that order's id goes into the paid purchase so delivery finds it.
        game.next("OnPaymentPurchaseError");
        String order = PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_SMALL).providerOrderId;
        game.paid(BillingClient.ProductType.INAPP, GameStore.GEMS_SMALL, order);
        // Counted before delivery, so the wait below looks only for purchases logged after it, and
        // the new one sits at index logged.
        int logged = AppEventsLogger.purchases().size();

        CGGoogleiabWrapper.tryCompleteUnFinishPayWithHands();
        game.next("OnPaymentPurchaseSuccessWithOrderId");
        assertTrue("purchase logged; got " + AppEventsLogger.purchases(),
                GameHost.waitFor(() -> AppEventsLogger.purchases().size() > logged, 10000));
        // The logged entry is the price of GEMS_SMALL and its currency as one string.
        assertEquals("0.99 USD", AppEventsLogger.purchases().get(logged));
    }
}
