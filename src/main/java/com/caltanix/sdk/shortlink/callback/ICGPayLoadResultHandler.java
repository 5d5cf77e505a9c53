package com.caltanix.sdk.shortlink.callback;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

/**
 * Receives the payload of a short link that opened the app.
 */
public interface ICGPayLoadResultHandler {

    /**
     * @param error   null when a payload was found
     * @param payload the payload text, "" when none
     * @param type    the type the handler was registered for
     */
    void OnPayLoadResult(CGError error, String payload, CGBuildShortLinkType type);
}
