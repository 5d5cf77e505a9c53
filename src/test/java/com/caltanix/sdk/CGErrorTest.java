/*
 * Checks how CGError maps numeric codes to constants and what JSON an error built by
 * createUnKnowError carries, which is the JSON modules hand to the game.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error lookups and the JSON that every module hands to the game. */
@RunWith(RobolectricTestRunner.class)
public class CGErrorTest {

    @Test
    public void fromCodeFindsTheConstantOrFallsBackToUnspecific() {
        assertSame(CGError.FailedToConnectToConfigServer, CGError.fromCode(101));
        // 5000 matches no constant, so the lookup falls back to ErrorUnspecific instead of
        // returning null.
        assertSame(CGError.ErrorUnspecific, CGError.fromCode(5000));
    }

    @Test
    public void createUnKnowErrorDropsAnEarlierPaymentErrorFromItsJson() throws Exception {
        // A payment error set on one error must not show up in the JSON of an error created later,
        // so state from one call can't leak into the next.
        CGError first = CGError.createUnKnowError(3104, "cancelled");
        first.setPaymentError(new CGError.PaymentError("gem.small", "cargo"));
        JSONObject json = new JSONObject(CGError.createUnKnowError(4001, "other").toJsonString());
        assertEquals(4001, json.getInt("errorCode"));
        assertEquals("other", json.getString("extra"));
        assertFalse(json.has("paymentError"));
    }
}
