// Stand-in for the consentmanager SDK's OnErrorCallback (net.consentmanager.sdk, not served here).
package net.consentmanager.sdk.common.callbacks;

import net.consentmanager.sdk.common.CmpError;

/**
 * Called by the local {@link net.consentmanager.sdk.CmpManager} stand-in on the main thread.
 */
public interface OnErrorCallback {
    /** Something went wrong; the layer is not shown. */
    void onErrorOccurred(CmpError error, String message);
}
