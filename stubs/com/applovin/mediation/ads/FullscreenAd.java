// Part of the AppLovin stand-in (com.applovin, not served here): loading and showing shared by
// the interstitial and rewarded ads. Listeners are called on the main thread.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * A full-screen ad for one ad unit: load it, then show it once.
 */
abstract class FullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    FullscreenAd(String adUnitId, MaxAdFormat format, Activity activity) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.activity = activity;
    }

    abstract MaxAdListener adListener();

    /** Called between display and hide, for a rewarded ad to give its reward. */
    void onShown(MaxAd ad) {
    }

    /** Sets the listener for what an impression earned. */
    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    /** Loads an ad; the listener hears whether it loaded. */
    public void loadAd() {
        mainHandler.post(() -> {
            MaxAdListener listener = adListener();
            MaxError failure = AppLovinSdk.getInstance(activity).isInitialized()
                    ? LocalAdNetwork.loadFailureFor(adUnitId)
                    : LocalAdNetwork.error(LocalAdNetwork.ERROR_SDK_NOT_STARTED, "The SDK has not started");
            if (failure != null) {
                loadedAd = null;
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, failure);
                }
                return;
            }
            MaxAd ad = LocalAdNetwork.fill(adUnitId, format);
            loadedAd = ad;
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        });
    }

    /** @return whether an ad is loaded and not yet shown */
    public boolean isReady() {
        return loadedAd != null;
    }

    /**
     * Shows the loaded ad: it is displayed, earns its revenue, (rewarded) gives the reward, and
     * is hidden; without a loaded ad the listener hears that it could not show.
     */
    public void showAd() {
        mainHandler.post(() -> {
            MaxAdListener listener = adListener();
            MaxAd ad = loadedAd;
            loadedAd = null;
            if (ad == null) {
                if (listener != null) {
                    listener.onAdDisplayFailed(LocalAdNetwork.fill(adUnitId, format),
                            LocalAdNetwork.error(LocalAdNetwork.ERROR_NOT_READY, "No ad is loaded"));
                }
                return;
            }
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) {
                revenue.onAdRevenuePaid(ad);
            }
            onShown(ad);
            if (listener != null) {
                listener.onAdHidden(ad);
            }
        });
    }

    /** @return the ad unit id */
    public String getAdUnitId() {
        return adUnitId;
    }
}
