// Stand-in for the JS bridge base that CGSWebView builds on (a vendored JsBridge-style library
// not served here). Written from the SDK's calls.
package com.caltanix.sdk.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Page-loading events of a {@link BridgeWebView}, passed on from its WebViewClient. Every method
 * does nothing by default; override the ones needed.
 */
public class SimpleBridgeWebViewClientListener {

    /** @return true to stop the WebView loading the request itself. */
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    /** @return true to stop the WebView loading the URL itself. */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /** A page started loading. */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    /** A page finished loading; the bridge is ready in it. */
    public void onPageFinished(WebView view, String url) {
    }

    /** The main page failed to load. */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * @return true when the listener dealt with the error (proceeded or cancelled); false lets
     * the WebView cancel the load.
     */
    public boolean onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        return false;
    }
}
