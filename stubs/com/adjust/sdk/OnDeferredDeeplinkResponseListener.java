// Stand-in for the Adjust attribution SDK's deferred deep link listener (the real SDK is not served here).
package com.adjust.sdk;

import android.net.Uri;

/**
 * Called by the local {@link Adjust} stand-in when a deferred deep link arrives.
 */
public interface OnDeferredDeeplinkResponseListener {
    /**
     * Receives the deferred deep link.
     *
     * @param deeplink the deep link
     * @return true to let the SDK open the link itself
     */
    boolean launchReceivedDeeplink(Uri deeplink);
}
