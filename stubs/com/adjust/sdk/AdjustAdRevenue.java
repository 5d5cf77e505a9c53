// Stand-in for the Adjust attribution SDK's AdjustAdRevenue (the real SDK is not served here).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ad revenue record: source, amount, currency, network, unit, placement and callback parameters.
 */
public class AdjustAdRevenue {
    private final String source;
    private Double revenue;
    private String currency;
    private String adRevenueNetwork;
    private String adRevenueUnit;
    private String adRevenuePlacement;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();

    /**
     * @param source the mediation source, such as "applovin_max_sdk"
     */
    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    /** Sets the amount and its currency. */
    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    /** Sets the ad network that served the ad. */
    public void setAdRevenueNetwork(String adRevenueNetwork) {
        this.adRevenueNetwork = adRevenueNetwork;
    }

    /** Sets the ad unit. */
    public void setAdRevenueUnit(String adRevenueUnit) {
        this.adRevenueUnit = adRevenueUnit;
    }

    /** Sets the placement. */
    public void setAdRevenuePlacement(String adRevenuePlacement) {
        this.adRevenuePlacement = adRevenuePlacement;
    }

    /** Adds a callback parameter; a repeated key replaces the earlier value. */
    public void addCallbackParameter(String key, String value) {
        // No check on key or value here; the real SDK drops null or empty ones.
        callbackParameters.put(key, value);
    }

    /** @return the mediation source */
    public String getSource() {
        return source;
    }

    /** @return the amount, or null if none was set */
    public Double getRevenue() {
        return revenue;
    }

    /** @return the currency */
    public String getCurrency() {
        return currency;
    }

    /** @return the ad unit */
    public String getAdRevenueUnit() {
        return adRevenueUnit;
    }

    /** @return the placement */
    public String getAdRevenuePlacement() {
        return adRevenuePlacement;
    }

    /** @return the callback parameters in the order they were added */
    public Map<String, String> getCallbackParameters() {
        return callbackParameters;
    }
}
