/*
 * Drives refused purchases through CGGoogleiabWrapper, the calls the game's C# side makes. Each
 * test checks the error code in the game's OnPaymentPurchaseError message, and that PaymentRoutes
 * holds no order for the refused buy or that the refused purchase is still owned. start() starts
 * the host and a PaymentGame before each test, and clear() calls PaymentGame.clearStore after it.
 */
package com.caltanix.sdk.payment.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltanix.example.GameHost;
import com.caltanix.example.GameStore;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.unity3d.payment.CGGoogleiabWrapper;
import com.caltanix.sdk.unity3d.payment.PaymentGame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PaymentRoutes;

/**
 * The helper's refusals on the game's buy and on delivery, reached as the game does through CGGoogleiabWrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class CGGoogleiabHelperTest {

    /**
     * The game's side of the payment flow, set anew before each test; its fpid keys the order
     * lookups on PaymentRoutes.
     */
    private PaymentGame game;

    @Before
    public void start() {
        // The host must report a successful start before any payment call is made.
        assertEquals("onSuccess", GameHost.install());
        game = PaymentGame.start();
    }

    @After
    public void clear() {
        PaymentGame.clearStore();
    }

    @Test
    public void buyBeforeTheHelperHasStartedFailsWithoutAnOrder() throws Exception {
        // The helper is restarted and the buy made straight after, before setup is done, so the
        // buy is refused with InitGoogleIabFailed; the test expects that error first and the
        // initialize success after it.
        CGGoogleiabWrapper.startHelper(PaymentGame.PRODUCTS);
        CGGoogleiabWrapper.buy(GameStore.GEMS_SMALL, "cargo-early");
        assertEquals(CGError.InitGoogleIabFailed.getErrCode(), PaymentGame.errorCode(game.next("OnPaymentPurchaseError")));
        game.next("OnPaymentInitializeSuccess");
        assertNull(PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_SMALL));
    }

    @Test
    public void buyOfAProductTheStoreDoesNotListFailsWithoutAnOrder() throws Exception {
        // A product id the store does not list is refused before any order is made, and the error
        // text names the id.
        CGGoogleiabWrapper.buy("com.caltanix.example.retired", "cargo-retired");
        JSONObject error = game.next("OnPaymentPurchaseError");
        assertEquals(CGError.GoogleBillingBuyingSKUNotInDetailList.getErrCode(), PaymentGame.errorCode(error));
        assertTrue(error.getString("error"), error.getString("error").contains("com.caltanix.example.retired"));
        assertNull(PaymentRoutes.lastOrder(game.fpid, "com.caltanix.example.retired"));
    }

    @Test
    public void purchaseOfNoOrderIsRefusedByTheServerAndNotConsumed() throws Exception {
        // A paid purchase whose order id matches no order on the server, picked up as unfinished
        // by tryCompleteUnFinishPayWithHands.
        Purchase purchase = game.paid(BillingClient.ProductType.INAPP, GameStore.GEMS_SMALL, "PO-none");
        CGGoogleiabWrapper.tryCompleteUnFinishPayWithHands();
        assertEquals(CGError.UnsuccessfulPaymentResponsedata.getErrCode(), PaymentGame.errorCode(game.next("OnPaymentPurchaseError")));
        // The purchase is still owned under its token, so the refused delivery left it unconsumed.
        assertEquals(purchase, BillingClient.ownedPurchase(purchase.getPurchaseToken()));
    }
}
