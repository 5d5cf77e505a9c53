package com.caltanix.sdk.protocol.impl;

import com.google.gson.JsonElement;

/**
 * Answers one asynchronous call from a web page through the WebView bridge: exactly one of the
 * two methods is called.
 */
public interface CGSWVJBResponseCallback {
    /**
     * @param result the call's result for the page; may be null
     */
    void success(JsonElement result);

    /**
     * @param errorMsg why the call failed, shown to the page as the error's description
     */
    void fail(String errorMsg);
}
