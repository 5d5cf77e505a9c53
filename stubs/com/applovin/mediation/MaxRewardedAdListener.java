// Stand-in for the AppLovin SDK's MaxRewardedAdListener (com.applovin.mediation, not served here).
package com.applovin.mediation;

/**
 * Hears about a rewarded ad, including the reward; called on the main thread.
 */
public interface MaxRewardedAdListener extends MaxAdListener {
    /** The user earned the reward. */
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
