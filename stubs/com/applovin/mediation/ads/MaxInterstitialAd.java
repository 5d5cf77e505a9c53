// Stand-in for the AppLovin SDK's MaxInterstitialAd (com.applovin.mediation.ads, not served
// here), filled by LocalAdNetwork on this machine.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

/**
 * An interstitial ad for one ad unit.
 */
public class MaxInterstitialAd extends FullscreenAd {
    private volatile MaxAdListener listener;

    /**
     * @param adUnitId the ad unit id
     * @param activity the activity that shows the ad
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL, activity);
    }

    /** Sets the listener. */
    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    @Override
    MaxAdListener adListener() {
        return listener;
    }
}
