// Stand-in for the AppLovin SDK's MaxRewardedAd (com.applovin.mediation.ads, not served here),
// filled by LocalAdNetwork on this machine; a shown ad gives LocalAdNetwork's reward.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The rewarded ad of one ad unit (one instance per ad unit).
 */
public class MaxRewardedAd extends FullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private volatile MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.REWARDED, activity);
    }

    /**
     * @param adUnitId the ad unit id
     * @param activity the activity that shows the ad
     * @return the ad unit's rewarded ad
     */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId, activity);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    /** Sets the listener. */
    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    MaxAdListener adListener() {
        return listener;
    }

    @Override
    void onShown(MaxAd ad) {
        MaxRewardedAdListener current = listener;
        if (current != null) {
            current.onUserRewarded(ad, LocalAdNetwork.reward());
        }
    }
}
