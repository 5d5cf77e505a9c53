// Stand-in for the consentmanager SDK's OnNotOpenedCallback (net.consentmanager.sdk, not served here).
package net.consentmanager.sdk.common.callbacks;

/**
 * Called by the local {@link net.consentmanager.sdk.CmpManager} stand-in on the main thread.
 */
public interface OnNotOpenedCallback {
    /** The consent layer did not open. */
    void onConsentLayerNotOpened();
}
