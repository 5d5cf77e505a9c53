// Stand-in for the JS bridge base that CGSWebView builds on (a vendored JsBridge-style library
// not served here). Written from the SDK's calls: a working bridge on android.webkit.WebView.
package com.caltanix.sdk.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView with a two-way bridge between native handlers and the page's JavaScript.
 * <p>
 * Once a page has loaded, it has {@code window.WebViewJavascriptBridge} with
 * {@code callHandler(name, data, callback)} (runs the native handler registered under that name
 * and gives its reply to the callback) and {@code registerHandler(name, function(data, reply))}
 * (a handler that native code reaches with {@link #callHandler}); a
 * {@code WebViewJavascriptBridgeReady} event is sent on {@code document} when it is there. Data
 * crosses as text; objects from the page are sent as JSON. Calls from native code made before the
 * page is ready wait for it.
 */
public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    private static final String NATIVE_NAME = "CGSBridgeNative";
    private static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var callbacks={},handlers={},uid=0;"
            + "function send(m){window." + NATIVE_NAME + ".postMessage(JSON.stringify(m));}"
            + "function text(d){return (d===undefined||d===null||typeof d==='string')?d:JSON.stringify(d);}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,fn){handlers[name]=fn;},"
            + "callHandler:function(name,data,cb){if(typeof data==='function'){cb=data;data=null;}"
            + "var m={handlerName:name,data:text(data)};"
            + "if(cb){m.callbackId='js_'+(++uid);callbacks[m.callbackId]=cb;}send(m);},"
            + "_handleMessageFromNative:function(json){var m=JSON.parse(json);"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];if(cb){cb(m.responseData);}return;}"
            + "var h=handlers[m.handlerName];"
            + "var reply=function(d){if(m.callbackId){send({responseId:m.callbackId,responseData:text(d)});}};"
            + "if(h){h(m.data,reply);}else{reply(null);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);"
            + "})();";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    /** Messages for the page while it is not ready; null once it is. */
    private List<String> pendingMessages = new ArrayList<>();
    private SimpleBridgeWebViewClientListener clientListener;
    private long lastCallbackId;

    /** @param context the view's context. */
    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    /**
     * @param context the view's context.
     * @param attrs   its XML attributes.
     */
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @param context      the view's context.
     * @param attrs        its XML attributes.
     * @param defStyleAttr its default style attribute.
     */
    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeEndpoint(), NATIVE_NAME);
        super.setWebViewClient(new BridgeWebViewClient());
    }

    /**
     * Registers the native handler the page reaches under {@code name}; replaces an earlier one.
     */
    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * Runs the page's handler registered under {@code name}.
     *
     * @param callback receives the page's reply; may be null.
     */
    public void callHandler(String name, String data, CallBackFunction callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name);
            message.put("data", data);
            if (callback != null) {
                String callbackId = "native_" + (++lastCallbackId);
                responseCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            return;
        }
        send(message.toString());
    }

    /**
     * @param listener receives the page-loading events; null for none.
     */
    public void setBridgeWebViewClientListener(SimpleBridgeWebViewClientListener listener) {
        clientListener = listener;
    }

    /**
     * Activity results for pickers the page opened; the activity forwards them here. Does
     * nothing in this class.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Sends a message to the page; from any thread, as handlers may reply from a worker. */
    private void send(final String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    send(message);
                }
            });
            return;
        }
        if (pendingMessages != null) {
            pendingMessages.add(message);
        } else {
            evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message) + ");", null);
        }
    }

    /** Handles a message from the page, on the UI thread. */
    private void receive(String json) {
        try {
            JSONObject message = new JSONObject(json);
            String responseId = message.optString("responseId", null);
            if (responseId != null) {
                CallBackFunction callback = responseCallbacks.remove(responseId);
                if (callback != null) {
                    callback.onCallBack(message.isNull("responseData") ? null : message.optString("responseData"));
                }
                return;
            }
            final String callbackId = message.optString("callbackId", null);
            CallBackFunction reply = new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    if (callbackId == null) {
                        return;
                    }
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                    } catch (JSONException e) {
                        return;
                    }
                    send(response.toString());
                }
            };
            String name = message.optString("handlerName");
            BridgeHandler handler = handlers.get(name);
            if (handler == null) {
                Log.w(TAG, "no handler registered for " + name);
                reply.onCallBack(null);
                return;
            }
            handler.handler(message.isNull("data") ? null : message.optString("data"), reply);
        } catch (JSONException e) {
            Log.w(TAG, "bad bridge message: " + json, e);
        }
    }

    /** The page's way in ("window.CGSBridgeNative"); public, as the WebView reflects on it. */
    public final class NativeEndpoint {
        @JavascriptInterface
        public void postMessage(final String json) {
            // A Handler rather than View.post, which holds the message while the view is detached.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receive(json);
                }
            });
        }
    }

    /** Loads the bridge into each page and passes the events on to the listener. */
    private final class BridgeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return clientListener != null && clientListener.shouldOverrideUrlLoading(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return clientListener != null && clientListener.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new page has no bridge yet: hold messages until it has finished loading.
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<>();
            }
            if (clientListener != null) {
                clientListener.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            evaluateJavascript(BRIDGE_JS, null);
            List<String> waiting = pendingMessages;
            pendingMessages = null;
            if (waiting != null) {
                for (String message : waiting) {
                    send(message);
                }
            }
            if (clientListener != null) {
                clientListener.onPageFinished(view, url);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (clientListener != null) {
                clientListener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (clientListener == null || !clientListener.onReceivedSslError(view, handler, error)) {
                super.onReceivedSslError(view, handler, error);
            }
        }
    }
}
