package com.caltanix.sdk.consent;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The caller's listener for the consent (CMP) layer opened by
 * {@link CGConsentManager#ShowCMPConsentView(ICMPCallback)}.
 */
public interface ICMPCallback extends Proguard {

    /** The consent layer is shown. */
    void OnCMPUIOpen();

    /** The user closed the layer; the consent status is saved. */
    void OnCMPUIClose();

    /** The layer was not shown (no code id, consent already given, or an error). */
    void OnCMPUINotOpen();
}
