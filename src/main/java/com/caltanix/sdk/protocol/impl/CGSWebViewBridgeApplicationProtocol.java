package com.caltanix.sdk.protocol.impl;

import com.google.gson.JsonObject;

/**
 * Native side of the bridge call {@code app_getAppInfo}: what the page may know about the app,
 * the SDK and the player. Each feature that hosts a CGSWebView provides its own.
 */
public interface CGSWebViewBridgeApplicationProtocol {
    /**
     * @return the app information for the page
     */
    JsonObject getAppInfoWithResponseCallback();
}
