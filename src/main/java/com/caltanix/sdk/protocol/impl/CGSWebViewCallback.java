/*
 * Reports a web view call's outcome: JSON on success, a CGSWebError on failure.
 */
package com.caltanix.sdk.protocol.impl;

import com.caltanix.sdk.webviewutil.CGSWebError;
import com.google.gson.JsonElement;

public interface CGSWebViewCallback {
    void success(JsonElement jsonElement);

    void fail(CGSWebError cgsWebError);
}
