package com.caltanix.sdk.advertising;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one ad impression earned, as CGAdvertising.sendDataToTGA hands it to the game
 * ({@link CGAdDelegate#onAdIncomeNotice}) and, when the game returns it, traces it as
 * {@link CGAdvertising#AD_TAG_EVENT_NAME} under the {@code cg_*} keys.
 */
public class AdIncomeData implements Proguard {
    /**
     * All fields are final and there are no setters, so a record cannot change after it is built.
     */
    private final String adSource;
    private final String ritId;
    private final String id;
    private final String adUnitFormats;
    private final String networkName;
    private final double amountUsd;
    private final String currency;
    private final String sdkVersion;

    /**
     * @param ad_source       the mediation that served the ad, such as "max"
     * @param rit_id          the network's placement id of the ad
     * @param id              the ad unit id
     * @param ad_unit_formats the ad format
     * @param network_name    the network that served the ad
     * @param amount_usd      what the impression earned
     * @param currency        the currency of amount_usd
     * @param sdk_version     the ad SDK version
     */
    public AdIncomeData(String ad_source, String rit_id, String id, String ad_unit_formats, String network_name,
                        double amount_usd, String currency, String sdk_version) {
        this.adSource = ad_source;
        this.ritId = rit_id;
        this.id = id;
        this.adUnitFormats = ad_unit_formats;
        this.networkName = network_name;
        this.amountUsd = amount_usd;
        this.currency = currency;
        this.sdkVersion = sdk_version;
    }

    /**
     * @return whether the record can be traced: a source, an ad unit id and a currency, and an
     *         amount that is a number not below zero
     */
    public boolean isCorrect() {
        // Infinity would pass amountUsd >= 0, so it is ruled out separately, while 0 is accepted.
        // The placement id, format, network and SDK version may be empty.
        return !TextUtils.isEmpty(adSource) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(currency)
                && !Double.isNaN(amountUsd) && !Double.isInfinite(amountUsd) && amountUsd >= 0;
    }

    /**
     * @return the record under the keys cg_ad_source, cg_rit_id, cg_id, cg_adunit_format,
     *         cg_network_name, cg_amount_usd, cg_currency and cg_ad_sdk_version (null values left out)
     */
    public JSONObject getJSONOBject() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so a missing field is left out rather than written as JSON
            // null.
            json.putOpt("cg_ad_source", adSource);
            json.putOpt("cg_rit_id", ritId);
            json.putOpt("cg_id", id);
            json.putOpt("cg_adunit_format", adUnitFormats);
            json.putOpt("cg_network_name", networkName);
            // JSONObject.put throws JSONException for NaN or infinite doubles, so such an amount
            // is left out instead of ending the record early.
            if (!Double.isNaN(amountUsd) && !Double.isInfinite(amountUsd)) {
                json.put("cg_amount_usd", amountUsd);
            }
            json.putOpt("cg_currency", currency);
            json.putOpt("cg_ad_sdk_version", sdkVersion);
        } catch (JSONException e) {
            // Keys put before the failure stay, so a partly filled object is returned, never null.
            e.printStackTrace();
        }
        return json;
    }
}
