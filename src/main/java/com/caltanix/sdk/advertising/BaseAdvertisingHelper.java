package com.caltanix.sdk.advertising;

import com.caltanix.sdk.BaseModule;

/**
 * Base of each ad platform helper ({@code com.caltanix.sdk.advertising.<p>.CG<P>Helper}, found by
 * reflection through its static {@code getInstance()}). CGAdvertising hands it the delegates, its
 * config object (through {@link #initialize}) and the duty functions to run.
 */
public abstract class BaseAdvertisingHelper extends BaseModule {

    /** The preload delegate CGAdvertising set, or null. */
    protected CGPreLoadAdDelegate preLoadAdDelegate;

    /**
     * @return the delegate that hears this platform's ad events
     */
    protected abstract CGAdDelegate getDelegate();

    /**
     * Sets the delegate that hears this platform's ad events.
     */
    public abstract void setDelegate(CGAdDelegate delegate);

    /**
     * Sets the delegate that hears preload events.
     */
    public void setPreLoadAdDelegate(CGPreLoadAdDelegate preLoadAdDelegate) {
        // This is stored without checks, and passing null clears it. Subclasses reading the field
        // must therefore allow for null.
        this.preLoadAdDelegate = preLoadAdDelegate;
    }

    /**
     * @return whether the function has an ad of the unit loaded
     */
    public abstract boolean isAdLoaded(AdFunction adFunction, String adUnitId);

    /**
     * Loads an ad of the unit through the function.
     */
    public abstract void loadAd(AdFunction adFunction, String adUnitId);

    /**
     * Shows an ad of the unit through the function.
     */
    public abstract void showAd(AdFunction adFunction, String adUnitId);

    /**
     * Preloads count ads of the duty for the unit; results go to the preload delegate.
     */
    public abstract void preloadAd(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, int count);

    /**
     * @return whether a preloaded ad of the duty is ready for the unit
     */
    public abstract boolean hasPreAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);

    /**
     * Shows a preloaded ad of the duty for the unit.
     */
    public abstract void showPreAd(CGAdvertising.CGAdvertisingDuty duty, String adUnitId);
}
