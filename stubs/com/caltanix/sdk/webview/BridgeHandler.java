// Stand-in for the JS bridge base that CGSWebView builds on (a vendored JsBridge-style library
// not served here). Written from the SDK's calls.
package com.caltanix.sdk.webview;

/**
 * Native handler of one named call from the page.
 */
public interface BridgeHandler {
    /**
     * @param data     the page's data, as text (JSON when the page passed an object).
     * @param function replies to the page; call it at most once.
     */
    void handler(String data, CallBackFunction function);
}
