// Part of the AppLovin stand-in (com.applovin, not served here): the ad network on this machine
// that fills the stand-in's ads. Every load fills, unless a test has made loads for that ad unit
// fail; a shown ad earns the revenue set here, and a rewarded ad gives the reward set here.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills ads and holds what tests set: load failures, the reward and the revenue.
 */
public final class LocalAdNetwork {
    /** Name of the network that serves the ads. */
    public static final String NETWORK_NAME = "AppLovin";
    /** Error code: the SDK had not started when the ad was loaded. */
    public static final int ERROR_SDK_NOT_STARTED = -1;
    /** Error code: the ad was shown while not loaded. */
    public static final int ERROR_NOT_READY = -2;

    private static final double DEFAULT_REVENUE_USD = 0.001;
    private static final String DEFAULT_REWARD_LABEL = "reward";
    private static final int DEFAULT_REWARD_AMOUNT = 1;
    private static final String ANY_AD_UNIT = "";

    private static final Map<String, MaxError> loadFailures = new HashMap<>();
    private static double revenueUsd = DEFAULT_REVENUE_USD;
    private static String rewardLabel = DEFAULT_REWARD_LABEL;
    private static int rewardAmount = DEFAULT_REWARD_AMOUNT;

    private LocalAdNetwork() {
    }

    /**
     * Makes every later load of the ad unit fail with the error, until {@link #reset()}.
     *
     * @param adUnitId the ad unit, or null for all of them
     */
    public static synchronized void failLoads(String adUnitId, int errorCode, String message) {
        loadFailures.put(adUnitId == null ? ANY_AD_UNIT : adUnitId, error(errorCode, message));
    }

    /** Sets what one impression earns, in USD. */
    public static synchronized void setRevenue(double usd) {
        revenueUsd = usd;
    }

    /** Sets the reward a rewarded ad gives. */
    public static synchronized void setReward(String label, int amount) {
        rewardLabel = label;
        rewardAmount = amount;
    }

    /** Clears the load failures and restores the default revenue and reward. */
    public static synchronized void reset() {
        loadFailures.clear();
        revenueUsd = DEFAULT_REVENUE_USD;
        rewardLabel = DEFAULT_REWARD_LABEL;
        rewardAmount = DEFAULT_REWARD_AMOUNT;
    }

    static synchronized MaxError loadFailureFor(String adUnitId) {
        MaxError failure = loadFailures.get(adUnitId == null ? ANY_AD_UNIT : adUnitId);
        return failure != null ? failure : loadFailures.get(ANY_AD_UNIT);
    }

    static synchronized MaxAd fill(String adUnitId, MaxAdFormat format) {
        final double revenue = revenueUsd;
        return new MaxAd() {
            @Override
            public String getAdUnitId() {
                return adUnitId;
            }

            @Override
            public MaxAdFormat getFormat() {
                return format;
            }

            @Override
            public String getNetworkName() {
                return NETWORK_NAME;
            }

            @Override
            public String getNetworkPlacement() {
                return adUnitId;
            }

            @Override
            public double getRevenue() {
                return revenue;
            }
        };
    }

    static synchronized MaxReward reward() {
        final String label = rewardLabel;
        final int amount = rewardAmount;
        return new MaxReward() {
            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public int getAmount() {
                return amount;
            }

            @Override
            public String toString() {
                return amount + " " + label;
            }
        };
    }

    static MaxError error(int code, String message) {
        return new MaxError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String toString() {
                return "MaxError(" + code + ", " + message + ")";
            }
        };
    }
}
