package com.caltanix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.support.smarthelp.view.SmarthelpActivity;
import com.caltanix.sdk.unity3d.CGSmartHelpWrapper;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.webview.BridgeWebView;
import com.caltanix.sdk.webview.CGSWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The help screen as the game opens it (through {@link CGSmartHelpWrapper}), with its page played here for the
 * console and the tests: Robolectric's WebView runs no script, so each of the page's bridge calls is handed to the
 * bridge's native endpoint as the page's script sends it, and the reply is read back from the script the bridge then
 * runs in the page.
 */
public final class HelpPage {

    /**
     * Static so callback ids stay distinct across every page in one run; a reply is matched only
     * by its responseId, so a reused id could match a reply meant for an earlier call.
     */
    private static int lastCallbackId;

    /** What the SDK sent to the game's C# side, in order. */
    public final List<String> unity;
    /** The intent the help screen was started with. */
    public final Intent intent;
    /** The help screen. */
    public final SmarthelpActivity activity;
    /** Its web view. */
    public final CGSWebView webView;

    private final ActivityController<SmarthelpActivity> controller;

    private HelpPage(List<String> unity, Intent intent) {
        this.unity = unity;
        this.intent = intent;
        this.controller = Robolectric.buildActivity(SmarthelpActivity.class, intent).setup();
        this.activity = controller.get();
        this.webView = activity.findViewById(ResourceUtils.getId(activity, "web_view"));
    }

    /**
     * Sets the game's Unity delegate and asks for the help screen, as the C# side does, and starts the screen the
     * SDK asked for, as the system does.
     *
     * @param viewType 0 for the FAQ, 1 for the conversation
     * @return the screen, its page not loaded yet
     */
    public static HelpPage open(int viewType) {
        List<String> unity = unityDelegate();
        // Drains the starts left by earlier calls, so the wait below can only see the one
        // showHelpView causes.
        while (nextStartedActivity() != null) {
            continue;
        }
        CGSmartHelpWrapper.showHelpView(viewType);
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda; the wait gives up after 10
        // s.
        assertTrue("the help screen was not started", GameHost.waitFor(() -> (started[0] = nextStartedActivity()) != null, 10000));
        assertEquals(SmarthelpActivity.class.getName(), started[0].getComponent().getClassName());
        return new HelpPage(unity, started[0]);
    }

    /**
     * @return the next activity started by the game's current activity or by the application, or null. The game's
     * activity lives on across tests, so its starts are read from its own instrumentation, which may be an earlier
     * test's.
     */
    public static Intent nextStartedActivity() {
        Activity current = ContextConstantUtils.getCurrentActivity();
        if (current != null) {
            // The game's activity keeps the instrumentation it was created with, so its starts are
            // queued there and not on the application.
            Object instrumentation = Shadow.extract(ReflectionHelpers.getField(current, "mInstrumentation"));
            Intent started = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
            if (started != null) {
                return started;
            }
        }
        // Starts made with the application context are queued on the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * @return the messages for Unity, once the game's delegate is set through the wrapper
     */
    public static List<String> unityDelegate() {
        // Copy-on-write, so a message the SDK adds while last() walks the list does not break the
        // walk.
        List<String> unity = new CopyOnWriteArrayList<>();
        CGSmartHelpWrapper.setDelegate(unity::add);
        return unity;
    }

    /** The screen goes away (as when the system ends it), unless it has already. */
    public void close() {
        // Closing twice, or after the screen finished itself, does nothing.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The page loads (as the WebView reports it to its client): the bridge is in it and sends what waited for it. */
    public HelpPage load() {
        String url = shadowOf(webView).getLastLoadedUrl();
        // Started before finished, in the order the WebView reports them, because the bridge is
        // set up from these callbacks.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Lets the messages the bridge queued before the page loaded go out before a call is made.
        GameHost.settle();
        return this;
    }

    /**
     * Calls a native handler from the page and waits for its reply.
     *
     * @param handler the handler's name
     * @param data    the call's data as the page's script sends it (text, JSON for an object), or null
     * @return the reply, as JSON
     */
    public JSONObject call(String handler, String data) throws Exception {
        String callbackId = "js_" + (++lastCallbackId);
        JSONObject message = new JSONObject().put("handlerName", handler).put("callbackId", callbackId);
        // With no data the key is left out, rather than sent as null.
        if (data != null) {
            message.put("data", data);
        }
        BridgeWebView.NativeEndpoint endpoint = (BridgeWebView.NativeEndpoint) shadowOf(webView).getJavascriptInterface("CGSBridgeNative");
        endpoint.postMessage(message.toString());
        JSONObject[] reply = new JSONObject[1];
        // The last script the page ran goes into the failure message, since that is where a
        // missing or misrouted reply shows.
        assertTrue("no reply to " + handler + "; the page last ran: " + shadowOf(webView).getLastEvaluatedJavascript(), GameHost.waitFor(() -> (reply[0] = replyTo(callbackId)) != null, 15000));
        assertNotNull(reply[0]);
        return reply[0];
    }

    /** @return the reply with that id in the script the bridge last ran in the page, or null */
    private JSONObject replyTo(String callbackId) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromNative(";
        if (script == null || !script.startsWith(prefix)) {
            return null;
        }
        try {
            // The argument is a quoted JSON string holding the message. Wrapping it in [] lets
            // JSONArray unquote it before it is parsed again. For example,
            // ("{\"responseId\":\"js_1\"}") gives {"responseId":"js_1"}.
            String argument = script.substring(prefix.length(), script.lastIndexOf(')'));
            JSONObject message = new JSONObject(new JSONArray("[" + argument + "]").getString(0));
            if (!callbackId.equals(message.optString("responseId"))) {
                return null;
            }
            return new JSONObject(message.getString("responseData"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the last message for Unity with that callback name, or null
     */
    public static JSONObject last(List<String> unity, String callbackName) throws Exception {
        JSONObject found = null;
        // Every match replaces the previous one, so the latest message wins.
        for (String json : unity) {
            JSONObject message = new JSONObject(json);
            if (callbackName.equals(message.optString("callback_function_name"))) {
                found = message;
            }
        }
        return found;
    }
}
