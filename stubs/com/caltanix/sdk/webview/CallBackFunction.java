// Stand-in for the JS bridge base that CGSWebView builds on (a vendored JsBridge-style library
// not served here). Written from the SDK's calls.
package com.caltanix.sdk.webview;

/**
 * Carries a reply across the bridge: from native to the page's callback, or from the page's
 * handler back to native.
 */
public interface CallBackFunction {
    /**
     * @param data the reply, as text.
     */
    void onCallBack(String data);
}
