/*
 * Calls the payment wrapper's entry points as the game's script side does. Each test starts from a
 * freshly installed host and a PaymentGame that holds a logged-in guest and an initialized helper.
 * Messages sent back are taken by callback name through game.next, so the order between different
 * names doesn't matter. Orders, tokens and requests seen by the payment server are read from
 * PaymentRoutes and StubServer. A purchase takes two steps: buy creates the server order and ends
 * in a cancel error because nobody paid; game.paid then adds a matching purchase to the billing
 * client, which a later completion, resume or cargo call verifies and delivers. Teardown empties
 * the store and the non-consumable list so that no purchase or setting reaches the next test.
 */
package com.caltanix.sdk.unity3d.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltanix.example.GameHost;
import com.caltanix.example.GameStore;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import stubserver.BiRoutes;
import stubserver.PaymentRoutes;
import stubserver.StubServer;

/**
 * The payment jobs as the game's C# side calls them on CGGoogleiabWrapper after the start, with a logged-in guest,
 * the store (billing stand-in) holding the game's products and the payment server stand-in behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class CGGoogleiabWrapperTest {

    /**
     * The current test's game, holding the guest's fpid and the queue of messages the wrapper sent
     * back.
     */
    private PaymentGame game;

    @Before
    public void start() {
        // The install must succeed before PaymentGame.start logs in and starts the helper.
        assertEquals("onSuccess", GameHost.install());
        game = PaymentGame.start();
    }

    @After
    public void clear() {
        // Removes the purchases the test added and registers the products again. Setting the
        // non-consumable ids back to null undoes the call made in the listing test.
        PaymentGame.clearStore();
        CGGoogleiabHelper.getInstance().setNonConsumpProductIds(null);
    }

    @Test
    public void startHelperQueriesTheGamesProductsFromTheStore() throws Exception {
        // Starts the helper a second time. start already took the first initialize message, so
        // next returns this call's message.
        CGGoogleiabWrapper.startHelper(PaymentGame.PRODUCTS);
        JSONArray products = new JSONArray(game.next("OnPaymentInitializeSuccess").getString("message"));
        // The store knows three of the four requested ids, so three products come back. For the
        // small pack, 990000 micros divided by 1,000,000 gives the 0.99 shown as $0.99.
        assertEquals(3, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (GameStore.GEMS_SMALL.equals(product.getString("productId"))) {
                assertEquals("inapp", product.getString("type"));
                assertEquals(990000L, product.getLong("price_amount_micros"));
                assertEquals("$0.99", product.getString("price"));
            } else if (GameStore.MONTHLY_PASS.equals(product.getString("productId"))) {
                assertEquals("subs", product.getString("type"));
            }
        }
        // The fourth id, unknown to the store, comes back in a separate unfetched message.
        JSONArray unfetched = new JSONArray(game.next("OnUnfetchedProductResponse").getString("message"));
        assertEquals("com.caltanix.example.retired", unfetched.getJSONObject(0).getString("productId"));
        assertTrue(CGGoogleiabWrapper.canMakePurchases());
    }

    @Test
    public void buyCreatesTheOrderWithTheCargoThenTheUnpaidFlowEndsCancelled() throws Exception {
        // No purchase was added to the store, so the flow ends in a user-cancel error. The server
        // order still exists, holding the cargo and no purchase token.
        CGGoogleiabWrapper.buy(GameStore.GEMS_LARGE, "cargo-chest-7", "$9.99");
        assertEquals(CGError.GoogleIabUserCanceled.getErrCode(), PaymentGame.errorCode(game.next("OnPaymentPurchaseError")));
        PaymentRoutes.Order order = PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_LARGE);
        assertNotNull(order);
        assertEquals("cargo-chest-7", order.throughCargo);
        assertNull(order.purchaseToken);
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReportedToBi() throws Exception {
        CGGoogleiabWrapper.buy(GameStore.GEMS_SMALL, "cargo-gems");
        game.next("OnPaymentPurchaseError");
        String order = PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_SMALL).providerOrderId;
        Purchase purchase = game.paid(BillingClient.ProductType.INAPP, GameStore.GEMS_SMALL, order);

        // Manual completion finds the unacknowledged purchase, gets the server to record its token
        // on the order, and consumes it, so the store no longer owns it.
        CGGoogleiabWrapper.tryCompleteUnFinishPayWithHands();
        JSONObject success = game.next("OnPaymentPurchaseSuccessWithOrderId");
        assertEquals(GameStore.GEMS_SMALL, success.getString("productId"));
        assertEquals(order, success.getString("providerOrderId"));
        assertEquals(purchase.getPurchaseToken(), PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_SMALL).purchaseToken);
        assertNull("consumed", BillingClient.ownedPurchase(purchase.getPurchaseToken()));
        // The BI event arrives asynchronously, so this polls for a payment event whose
        // transaction_id is this order. That event must also carry the product, amount 0.99 and
        // currency USD; while any of them differs, polling continues until the limit.
        assertTrue("payment event at BI; got " + BiRoutes.biEvents(), GameHost.waitFor(() -> {
            for (BiRoutes.Event event : BiRoutes.biEvents()) {
                JSONObject properties = event.json.optJSONObject("properties");
                if ("payment".equals(event.name()) && properties != null && order.equals(properties.optString("transaction_id"))) {
                    return GameStore.GEMS_SMALL.equals(properties.optString("iap_product_id"))
                            && "0.99".equals(properties.optString("amount")) && "USD".equals(properties.optString("currency"));
                }
            }
            return false;
        }, 15000));
    }

    @Test
    public void unfinishedPurchaseIsDeliveredWhenTheGameResumes() throws Exception {
        CGGoogleiabWrapper.buy(GameStore.GEMS_LARGE, "cargo-resume");
        game.next("OnPaymentPurchaseError");
        String order = PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_LARGE).providerOrderId;
        game.paid(BillingClient.ProductType.INAPP, GameStore.GEMS_LARGE, order);

        // Pausing and then resuming the activity starts the check for pending purchases. That
        // check delivers the paid order without a manual completion call.
        Activity activity = GameHost.start();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        assertEquals(order, game.next("OnPaymentPurchaseSuccessWithOrderId").getString("providerOrderId"));
    }

    @Test
    public void purchaseMadeOutsideTheGameIsDeliveredWithTheGamesCargo() throws Exception {
        // This purchase has no provider order id, as if it were bought outside the game's buy.
        // Completion doesn't deliver it; it reports only its product id as a purchase made without
        // an order.
        Purchase purchase = game.paid(BillingClient.ProductType.INAPP, GameStore.GEMS_SMALL, null);
        CGGoogleiabWrapper.tryCompleteUnFinishPayWithHands();
        assertEquals(new JSONArray().put(GameStore.GEMS_SMALL).toString(),
                game.next("OnNonPreOrderPurchasesCallback").getString("message"));

        // Supplying cargo for that product creates a server order with it, records the purchase
        // token and finishes the purchase, so the store no longer holds it.
        CGGoogleiabWrapper.setThroughCargoForOngoingPurchases("cargo-points", GameStore.GEMS_SMALL, "server-3");
        JSONObject success = game.next("OnPaymentPurchaseSuccessWithOrderId");
        PaymentRoutes.Order order = PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_SMALL);
        assertEquals(order.providerOrderId, success.getString("providerOrderId"));
        assertEquals("cargo-points", order.throughCargo);
        assertEquals(purchase.getPurchaseToken(), order.purchaseToken);
        assertNull("finished by the payment server", BillingClient.ownedPurchase(purchase.getPurchaseToken()));
    }

    @Test
    public void ongoingSubscriptionsAndNonConsumablesAreListed() throws Exception {
        // Marking GEMS_LARGE as non-consumable makes completion acknowledge it like the
        // subscription instead of consuming it.
        CGGoogleiabWrapper.setNonConsumptionProductids(new JSONArray().put(GameStore.GEMS_LARGE).toString());
        CGGoogleiabWrapper.buy(GameStore.MONTHLY_PASS, "cargo-pass");
        game.next("OnPaymentPurchaseError");
        Purchase pass = game.paid(BillingClient.ProductType.SUBS, GameStore.MONTHLY_PASS,
                PaymentRoutes.lastOrder(game.fpid, GameStore.MONTHLY_PASS).providerOrderId);
        CGGoogleiabWrapper.buy(GameStore.GEMS_LARGE, "cargo-forever");
        game.next("OnPaymentPurchaseError");
        Purchase forever = game.paid(BillingClient.ProductType.INAPP, GameStore.GEMS_LARGE,
                PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_LARGE).providerOrderId);

        // Delivered: the subscription and the non-consumable are acknowledged, not consumed.
        CGGoogleiabWrapper.tryCompleteUnFinishPayWithHands();
        // One success message arrives per delivered purchase, and both are taken before the
        // listing.
        game.next("OnPaymentPurchaseSuccessWithOrderId");
        game.next("OnPaymentPurchaseSuccessWithOrderId");
        assertTrue(BillingClient.ownedPurchase(pass.getPurchaseToken()).isAcknowledged());
        assertTrue(BillingClient.ownedPurchase(forever.getPurchaseToken()).isAcknowledged());

        CGGoogleiabWrapper.checkOngoingSubscripthonOrders();
        // The check sends two messages under the same name. The first is discarded and the list is
        // read from the second.
        game.next("onCheckOnGoingSubScriptOrder");
        JSONArray listed = new JSONArray(game.next("onCheckOnGoingSubScriptOrder").getString("message"));
        // Both owned purchases must be listed: the subscription as sub with its store order id,
        // and the non-consumable as nonconsume.
        assertEquals(listed.toString(), 2, listed.length());
        for (int i = 0; i < listed.length(); i++) {
            JSONObject owned = listed.getJSONObject(i);
            if (GameStore.MONTHLY_PASS.equals(owned.getString("product_id"))) {
                assertEquals("sub", owned.getString("product_type"));
                assertEquals(pass.getOrderId(), owned.getString("transaction_id"));
            } else {
                assertEquals(GameStore.GEMS_LARGE, owned.getString("product_id"));
                assertEquals("nonconsume", owned.getString("product_type"));
            }
        }
    }

    @Test
    public void purchaseTheGameSuppliesIsVerifiedByThePaymentServer() throws Exception {
        CGGoogleiabWrapper.buy(GameStore.GEMS_SMALL, "cargo-outside");
        game.next("OnPaymentPurchaseError");
        Purchase purchase = game.paid(BillingClient.ProductType.INAPP, GameStore.GEMS_SMALL,
                PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_SMALL).providerOrderId);
        // Counts the callbacks already received, so that get(before) picks the request this call
        // causes.
        int before = StubServer.get().received("/payment/callback/googleplayiap/").size();

        // Sends the purchase's original JSON and signature, plus the amount and currency. The wait
        // then holds until the server has recorded the purchase token on the order.
        CGGoogleiabWrapper.paymentServerApi(new JSONObject().put("purchaseInfo", purchase.getOriginalJson())
                .put("signature", purchase.getSignature()).put("amount", "0.99").put("currencyCode", "USD").toString());
        assertTrue(GameHost.waitFor(() -> purchase.getPurchaseToken().equals(
                PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_SMALL).purchaseToken), 10000));
        // The server callback must carry the amount and the store signature exactly as they were
        // passed in.
        StubServer.Request sent = StubServer.get().received("/payment/callback/googleplayiap/").get(before);
        assertEquals("0.99", sent.param("amount"));
        assertEquals(purchase.getSignature(), sent.param("signature"));
    }

    @Test
    public void throughCargoIsFoundByTheProviderOrderId() throws Exception {
        CGGoogleiabWrapper.buy(GameStore.GEMS_SMALL, "cargo-lookup");
        game.next("OnPaymentPurchaseError");
        // Looks up the order the cancelled buy created. The success message returns the cargo and
        // the product it was bought with.
        CGGoogleiabWrapper.getThroughCargoWithProviderOrderId(PaymentRoutes.lastOrder(game.fpid, GameStore.GEMS_SMALL).providerOrderId);
        JSONObject found = game.next("OnGetThroughCargoSuccess");
        assertEquals("cargo-lookup", found.getString("throughCargo"));
        assertEquals(GameStore.GEMS_SMALL, found.getString("productId"));

        // An id with no matching order ends in the GetThroughCargoFail error.
        CGGoogleiabWrapper.getThroughCargoWithProviderOrderId("PO-none");
        assertEquals(CGError.CGErrorPaymentGetThroughCargoFail.getErrCode(), PaymentGame.errorCode(game.next("OnGetThroughCargoError")));
    }

    @Test
    public void storeCountryCodeComesFromTheStore() throws Exception {
        CGGoogleiabWrapper.fetchStoreCountryCode();
        // The reported country code must equal the default locale's country, and the second assert
        // makes sure that country is actually set.
        assertEquals(Locale.getDefault().getCountry(), game.next("OnFetchStoreCountryCodeComplete").getString("country_code"));
        assertFalse(Locale.getDefault().getCountry().isEmpty());
    }
}
