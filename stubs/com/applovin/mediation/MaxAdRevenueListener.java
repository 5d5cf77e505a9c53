// Stand-in for the AppLovin SDK's MaxAdRevenueListener (com.applovin.mediation, not served here).
package com.applovin.mediation;

/**
 * Hears what an impression earned; called on the main thread.
 */
public interface MaxAdRevenueListener {
    /** The shown ad earned {@link MaxAd#getRevenue()}. */
    void onAdRevenuePaid(MaxAd ad);
}
