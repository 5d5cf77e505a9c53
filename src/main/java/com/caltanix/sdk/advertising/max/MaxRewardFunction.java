/*
 * Serves rewarded MAX ads for the shared fullscreen flow by keeping one MaxRewardedAd per ad unit
 * id. load creates that ad on first use, wiring in the reward listener and the revenue callback,
 * then asks it to load. isReady and show look the ad up in the same map. Reward events are logged
 * and then passed to the helper's delegate together with the shared fullscreen events.
 */
package com.caltanix.sdk.advertising.max;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MAX rewarded ads (CGAdvertisingDuty.RewardAd), found by CGAdvertising by reflection. Besides the
 * shared events, the delegate hears onRewarded with the reward's label and amount.
 */
public class MaxRewardFunction extends MaxFullscreenFunction {
    private static final String LOG_TAG = "MaxRewardFunction";

    /**
     * Keyed by ad unit id; an entry appears only after the first load for that id.
     */
    private final Map<String, MaxRewardedAd> ads = new ConcurrentHashMap<>();

    private static class InstanceHolder {
        private static final MaxRewardFunction instance = new MaxRewardFunction();
    }

    private MaxRewardFunction() {
        super(LOG_TAG, CGAdvertising.CGAdvertisingDuty.RewardAd);
    }

    /**
     * @return the single instance
     */
    public static MaxRewardFunction getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    boolean isReady(String adUnitId) {
        MaxRewardedAd ad = ads.get(adUnitId);
        // An id that was never loaded has no entry, so this answers false rather than failing.
        return ad != null && ad.isReady();
    }

    @Override
    void load(String adUnitId, Activity activity) {
        MaxRewardedAd ad = ads.get(adUnitId);
        // The ad is reused on later loads, so its listeners are attached only once per id.
        if (ad == null) {
            ad = MaxRewardedAd.getInstance(adUnitId, activity);
            ad.setListener(listener);
            ad.setRevenueListener(this::onRevenuePaid);
            ads.put(adUnitId, ad);
        }
        ad.loadAd();
    }

    @Override
    void show(String adUnitId) {
        // Precondition: load must have run for this id, since an id never loaded has no entry
        // here.
        ads.get(adUnitId).showAd();
    }

    private final MaxRewardedAdListener listener = new RewardEvents();

    /** The shared events, and the reward. */
    private class RewardEvents extends AdEvents implements MaxRewardedAdListener {
        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, ad.getAdUnitId(),
                    CGAdvertising.CGAdvertisingType.MaxAd.name(), "onUserRewarded", "ad-rewarded",
                    String.format("RewardAd rewarded %s %s", reward.getAmount(), reward.getLabel()));
            CGAdDelegate delegate = CGMaxHelper.getInstance().getDelegate();
            // With no delegate set, the reward is only logged.
            if (delegate != null) {
                delegate.onRewarded(reward.getLabel(), reward.getAmount(), ad.getAdUnitId());
            }
        }
    }
}
