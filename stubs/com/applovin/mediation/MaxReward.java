// Stand-in for the AppLovin SDK's MaxReward (com.applovin.mediation, not served here).
package com.applovin.mediation;

/**
 * What a rewarded ad gives the user.
 */
public interface MaxReward {
    /** @return the reward's name */
    String getLabel();

    /** @return how much of it */
    int getAmount();
}
