// Stand-in for the consentmanager SDK's OnButtonClickedCallback (net.consentmanager.sdk, not served here).
package net.consentmanager.sdk.common.callbacks;

import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

/**
 * Called by the local {@link net.consentmanager.sdk.CmpManager} stand-in on the main thread.
 */
public interface OnButtonClickedCallback {
    /** The user pressed a button in the layer. */
    void onButtonClicked(CmpButtonEvent event);
}
