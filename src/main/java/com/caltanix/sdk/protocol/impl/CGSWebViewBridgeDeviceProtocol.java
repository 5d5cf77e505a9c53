package com.caltanix.sdk.protocol.impl;

import android.app.Activity;

import com.caltanix.sdk.webviewutil.CGSWebError;
import com.google.gson.JsonObject;

/**
 * Native side of the bridge's device calls ({@code device_*}).
 */
public interface CGSWebViewBridgeDeviceProtocol {
    /**
     * @param activity the web view's activity; may be null
     * @return the device description for the page ({@code device_getDeviceInfo})
     */
    JsonObject getDeviceInfoWithResponseCallback(Activity activity);

    /**
     * @param activity the web view's activity; may be null
     * @return the screen's size, density, orientation and safe-area margins
     *         ({@code device_getScreenInfo})
     */
    JsonObject getScreenStateWithResponseCallback(Activity activity);

    /**
     * Opens another app by the link the page gives ({@code device_openApp}).
     *
     * @return null on success, else why it failed
     */
    CGSWebError openAppWithJSONParam(Activity activity, String param);

    /**
     * Opens a web page in the system browser ({@code device_openWebBrowser}).
     *
     * @return null on success, else why it failed
     */
    CGSWebError openWebBrowserWithJSONParam(Activity activity, String param);
}
