// Stand-in for the AppLovin SDK's MaxAdListener (com.applovin.mediation, not served here).
package com.applovin.mediation;

/**
 * Hears about a full-screen ad; called on the main thread.
 */
public interface MaxAdListener {
    /** The ad loaded. */
    void onAdLoaded(MaxAd ad);

    /** The ad could not load. */
    void onAdLoadFailed(String adUnitId, MaxError error);

    /** The ad is on screen. */
    void onAdDisplayed(MaxAd ad);

    /** The ad could not show. */
    void onAdDisplayFailed(MaxAd ad, MaxError error);

    /** The user tapped the ad. */
    void onAdClicked(MaxAd ad);

    /** The ad left the screen. */
    void onAdHidden(MaxAd ad);
}
