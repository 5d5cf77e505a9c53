package com.caltanix.sdk.payment.googleiab;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase handed in by the game for verification on the payment server
 * (CGGoogleiabWrapper.paymentServerApi): the purchase JSON, its signature, and the price the game
 * shows for it.
 */
public class GooglePlayIAPData implements Proguard {

    /**
     * The purchase JSON as Google Play returned it.
     */
    public String purchaseInfo;
    /**
     * Google Play's signature of purchaseInfo.
     */
    public String signature;
    /**
     * The price paid, in currency units (for example "4.99").
     */
    public String amount;
    /**
     * The ISO 4217 code of the price's currency.
     */
    public String currencyCode;

    /**
     * Reads the game's JSON, whose keys are the field names of this class. purchaseInfo may be
     * given as a JSON string or as an object.
     *
     * @param json the game's JSON
     * @return the data, or null when json is not a JSON object
     */
    public static GooglePlayIAPData strToObj(String json) {
        if (json == null) {
            return null;
        }
        try {
            // Text that is not a JSON object throws here, so the method returns null rather than
            // partial data.
            JSONObject object = new JSONObject(json);
            GooglePlayIAPData data = new GooglePlayIAPData();
            // optString turns an object value into its JSON text, so purchaseInfo sent as an
            // object still ends up a string. A missing key gives null.
            data.purchaseInfo = object.optString("purchaseInfo", null);
            data.signature = object.optString("signature", null);
            data.amount = object.optString("amount", null);
            data.currencyCode = object.optString("currencyCode", null);
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
