package com.caltanix.sdk.advertising;

/**
 * One duty (open, interstitial or reward ad) of one ad platform. CGAdvertising finds the
 * implementation by reflection as {@code com.caltanix.sdk.advertising.<platform>.<Platform><Duty>Function}
 * and gets it through its static {@code getInstance()}; the platform helper calls it. Results go to
 * the platform's {@link CGAdDelegate}.
 */
public interface AdFunction {
    /**
     * @param adUnitId the ad unit id
     * @return whether an ad of that unit is loaded and can be shown
     */
    boolean isAdLoaded(String adUnitId);

    /**
     * Loads an ad; the delegate hears onAdLoaded or onAdFailedToLoad.
     *
     * @param adUnitId the ad unit id
     */
    void loadAd(String adUnitId);

    /**
     * Shows a loaded ad; the delegate hears onAdOpened, onAdClosed and so on, or onAdFailedToShow.
     *
     * @param adUnitId the ad unit id
     */
    void showAd(String adUnitId);
}
