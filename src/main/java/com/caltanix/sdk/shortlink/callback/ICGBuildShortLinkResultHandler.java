package com.caltanix.sdk.shortlink.callback;

import com.caltanix.sdk.CGError;

/**
 * Receives the result of {@code CGShortLinkManager.buildShortLinkWithConfig}.
 */
public interface ICGBuildShortLinkResultHandler {

    /**
     * @param error     null on success
     * @param shortlink the short link, null on failure
     */
    void OnBuildShortLinkResult(CGError error, String shortlink);
}
