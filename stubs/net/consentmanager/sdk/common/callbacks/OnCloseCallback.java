// Stand-in for the consentmanager SDK's OnCloseCallback (net.consentmanager.sdk, not served here).
package net.consentmanager.sdk.common.callbacks;

/**
 * Called by the local {@link net.consentmanager.sdk.CmpManager} stand-in on the main thread.
 */
public interface OnCloseCallback {
    /** The consent layer closed after the user's choice was stored. */
    void onConsentLayerClosed();
}
