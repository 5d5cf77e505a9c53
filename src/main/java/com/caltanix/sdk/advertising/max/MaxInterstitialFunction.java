/*
 * Holds one MaxInterstitialAd per ad unit, made on the unit's first load with the activity current
 * then and reused afterwards. The base class decides when load and show reach these objects, and
 * every object shares one AdEvents listener and the base's revenue handler.
 */
package com.caltanix.sdk.advertising.max;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.caltanix.sdk.advertising.CGAdvertising;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MAX interstitial ads (CGAdvertisingDuty.InterstitialAd), found by CGAdvertising by reflection.
 */
public class MaxInterstitialFunction extends MaxFullscreenFunction {
    private static final String LOG_TAG = "MaxInterstitialFunction";

    /**
     * Entries are never removed, so a unit keeps its first ad object.
     */
    private final Map<String, MaxInterstitialAd> ads = new ConcurrentHashMap<>();

    private static class InstanceHolder {
        /**
         * Built on the first getInstance; class initialization makes it a single instance.
         */
        private static final MaxInterstitialFunction instance = new MaxInterstitialFunction();
    }

    private MaxInterstitialFunction() {
        super(LOG_TAG, CGAdvertising.CGAdvertisingDuty.InterstitialAd);
    }

    /**
     * @return the single instance
     */
    public static MaxInterstitialFunction getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    boolean isReady(String adUnitId) {
        MaxInterstitialAd ad = ads.get(adUnitId);
        return ad != null && ad.isReady();
    }

    @Override
    void load(String adUnitId, Activity activity) {
        MaxInterstitialAd ad = ads.get(adUnitId);
        if (ad == null) {
            ad = new MaxInterstitialAd(adUnitId, activity);
            ad.setListener(listener);
            ad.setRevenueListener(this::onRevenuePaid);
            ads.put(adUnitId, ad);
        }
        ad.loadAd();
    }

    @Override
    void show(String adUnitId) {
        // Reached only after the base's isAdLoaded, whose isReady check proves the entry exists.
        ads.get(adUnitId).showAd();
    }

    /**
     * One listener for all units; as an inner class it reports with this function's tag, duty and
     * load times.
     */
    private final MaxAdListener listener = new AdEvents();
}
