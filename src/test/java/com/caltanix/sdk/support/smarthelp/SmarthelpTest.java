/*
 * Opens the help screen as the game's C# side does, through HelpPage and CGSmartHelpWrapper, and
 * checks the page's URL, its loading and retry views, the messages sent back to the game, and the
 * unread count. The page's JavaScript calls are made with page.call, whose answers carry a success
 * flag and a result. install() starts the host before each test, and closeHelpPage() closes
 * whatever page a test opened, even when the test failed.
 */
package com.caltanix.sdk.support.smarthelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.caltanix.example.GameHost;
import com.caltanix.example.HelpPage;
import com.caltanix.sdk.unity3d.CGSmartHelpWrapper;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Smarthelp from the game's C# side: the help screen and the unread count, with the help server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmarthelpTest {

    private HelpPage page;

    @Before
    public void install() {
        assertEquals("onSuccess", GameHost.install());
    }

    @After
    public void closeHelpPage() {
        if (page != null) {
            page.close();
        }
    }

    @Test
    public void showHelpViewOpensTheHelpPageAndReportsItShownThenClosed() throws Exception {
        page = HelpPage.open(0);

        String url = page.intent.getStringExtra("smart_help_web_url");
        Uri uri = Uri.parse(url);
        // The URL is the server's page path followed by a query; open(0) gives type faq (open(1),
        // in the other test, gives conversation), and game_id is the example game's 1001.
        assertEquals(StubServer.get().baseUrl() + "/cs/smarthelp/page", url.substring(0, url.indexOf('?')));
        assertEquals("faq", uri.getQueryParameter("type"));
        assertEquals("1001", uri.getQueryParameter("game_id"));
        // The web view loaded exactly that URL.
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        View loading = page.activity.findViewById(ResourceUtils.getId(page.activity, "ll_body"));
        // Until the page reports itself loaded, the loading body shows and no message has gone to
        // the game.
        assertEquals(View.VISIBLE, loading.getVisibility());
        TextView retry = page.activity.findViewById(ResourceUtils.getId(page.activity, "retry_tv"));
        assertEquals("Try again", retry.getText().toString());
        assertTrue(page.unity.isEmpty());

        // After load() and the page's smarthelp_pageLoaded call, the loading body hides, the web
        // view shows and OnShowSmartHelpView goes to the game with no error.
        page.load();
        assertEquals("1", page.call("smarthelp_pageLoaded", null).getString("success"));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, page.webView.getVisibility());
        JSONObject shown = HelpPage.last(page.unity, "OnShowSmartHelpView");
        assertNotNull(shown);
        assertFalse(shown.has("error"));

        // smarthelp_closeView finishes the activity, and OnCloseSmartHelpView arrives after it, so
        // it is waited for.
        assertEquals("1", page.call("smarthelp_closeView", null).getString("success"));
        assertTrue(page.activity.isFinishing());
        GameHost.waitFor(() -> page.unity.toString().contains("OnCloseSmartHelpView"), 5000);
        assertFalse(HelpPage.last(page.unity, "OnCloseSmartHelpView").has("error"));
    }

    @Test
    public void unreadCountCountsTheAgentsRepliesUntilThePageListsThem() throws Exception {
        // Opened as a conversation page and loaded; app_getAppInfo then gives the ids of the
        // player the page is for.
        page = HelpPage.open(1).load();
        JSONObject sdk = page.call("app_getAppInfo", null).getJSONObject("result").getJSONObject("sdk");
        // The player's ids as a query; optString gives an empty string where there is no fpid
        // rather than throwing.
        String player = "game_id=" + sdk.getString("game_id") + "&fpid=" + Uri.encode(sdk.optString("fpid"))
                + "&device_id=" + Uri.encode(sdk.getString("device_id"));
        String api = StubServer.get().baseUrl() + "/cs/smarthelp/api/messages";
        // The count before this test's message, so the checks below are relative to it.
        int before = unreadCount(page);

        JSONObject param = new JSONObject().put("game_id", sdk.getString("game_id")).put("fpid", sdk.optString("fpid"))
                .put("device_id", sdk.getString("device_id")).put("text", "My purchase is missing");
        // network_request posts the player's message through the page; status 1 is the accepted
        // answer, and the count rises by one.
        JSONObject sent = page.call("network_request", new JSONObject().put("URLString", api).put("method", "POST")
                .put("param", param).toString());
        assertEquals("1", sent.getString("success"));
        assertEquals(1, sent.getJSONObject("result").getInt("status"));
        assertEquals(before + 1, unreadCount(page));

        // Listing the messages with GET marks them read: the last one is the reply to the message
        // just sent, and the count drops to 0.
        JSONObject listed = page.call("network_request", new JSONObject().put("URLString", api + "?" + player)
                .put("method", "GET").toString());
        JSONArray messages = listed.getJSONObject("result").getJSONObject("data").getJSONArray("messages");
        assertEquals("We have your message: My purchase is missing", messages.getJSONObject(messages.length() - 1).getString("text"));
        assertEquals(0, unreadCount(page));
    }

    /** @return the unread count the game gets for its request */
    private static int unreadCount(HelpPage page) throws Exception {
        // Cleared first so the message read below answers this request and not an earlier one.
        page.unity.clear();
        CGSmartHelpWrapper.requestUnreadMessage();
        assertTrue(GameHost.waitFor(() -> page.unity.toString().contains("OnReceiveSmartHelpMessage"), 10000));
        JSONObject message = HelpPage.last(page.unity, "OnReceiveSmartHelpMessage");
        // An error in the reply fails the test with the whole message shown.
        assertFalse(message.toString(), message.has("error"));
        return message.getInt("unreadCount");
    }
}
