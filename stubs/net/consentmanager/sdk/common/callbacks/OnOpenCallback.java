// Stand-in for the consentmanager SDK's OnOpenCallback (net.consentmanager.sdk, not served here).
package net.consentmanager.sdk.common.callbacks;

/**
 * Called by the local {@link net.consentmanager.sdk.CmpManager} stand-in on the main thread.
 */
public interface OnOpenCallback {
    /** The consent layer opened. */
    void onConsentLayerOpened();
}
