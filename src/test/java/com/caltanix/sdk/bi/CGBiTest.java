/*
 * Exercises the SDK's BI reporting from a fully started game host. Each test drives the SDK
 * through its public calls, such as traceData, logins and logouts, payments, connectivity changes
 * and a refused upload. It then polls the events the stub server recorded at /log. The helpers
 * await and named filter BiRoutes.biEvents() by tag, event name and an optional predicate built by
 * property or session, so the assertions read the very JSON the agent received. The SDK's static
 * state carries from test to test, so user ids are restored in finally blocks and counts are taken
 * before an action and compared after it.
 */
package com.caltanix.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.caltanix.example.GameDevice;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.NetWorkCallBackImp;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.BiRoutes;
import stubserver.StubServer;

/** The BI module from the host's start: its events reach the BI log agent stand-in (/log), signed and whole. */
@RunWith(RobolectricTestRunner.class)
public class CGBiTest {

    /**
     * Tag the agent records game events under: events traced on channel 4, and payment_failed, are
     * expected here.
     */
    private static final String CUSTOM = "example.game.global.custom";
    /**
     * Tag for the SDK's own lifecycle and KPI events: session_start, session_end and payment are
     * all awaited under it.
     */
    private static final String CORE = "example.game.global.core";

    @Before
    public void start() {
        // install() reports its outcome as a string; anything but onSuccess stops the test before
        // any event is traced.
        assertEquals("onSuccess", GameHost.install());
    }

    @Test
    public void traceDataReachesTheLogAgentWithItsFields() throws Exception {
        // Channel 0x10 is expected never to reach the log agent: the last assertion looks for this
        // name under any tag.
        CGSdk.traceData("n5_other_channel", new JSONObject().put("level", 1), 0x10);
        // Channel 4 is the one that lands under CUSTOM, with the given properties copied into the
        // event's properties object.
        CGSdk.traceData("n5_level_up", new JSONObject().put("level", 7).put("hero", "knight"), 4);

        JSONObject event = await(CUSTOM, "n5_level_up").json;
        assertEquals("example.game.global", event.getString("app_id"));
        assertEquals("2.0", event.getString("data_version"));
        // ts is epoch milliseconds; a minute of slack covers queueing, upload and polling delays.
        assertTrue(Math.abs(event.getLong("ts") - System.currentTimeMillis()) < 60000);
        JSONObject properties = event.getJSONObject("properties");
        assertEquals(7, properties.getInt("level"));
        assertEquals("knight", properties.getString("hero"));
        // data_from is added by the SDK itself; the game never passed it.
        assertEquals("android_phone", properties.getString("data_from"));
        // A null tag matches every tag, and this runs only after n5_level_up has arrived, so the
        // other event had at least as long to show up.
        assertTrue(named(null, "n5_other_channel").isEmpty());
    }

    @Test
    public void userLoginReportsTheFaidAndAShortLinkLogin() throws Exception {
        Context context = ContextConstantUtils.getActiveContext();
        String previousUser = ContextConstantUtils.getUserId();
        // The FAID is filled asynchronously after start, so the test waits up to five seconds
        // before reading it.
        GameHost.waitFor(() -> !TextUtils.isEmpty(CGSPrivacyDataManager.getInstance().getFAID()), 5000);
        String faid = CGSPrivacyDataManager.getInstance().getFAID();
        assertFalse("the game's analytics gave no faid", TextUtils.isEmpty(faid));
        String collection = BiSingleEventName.sdk_collection.getTag();
        // Counted before the login so the later wait can tell a new sdk_collection event from ones
        // earlier tests left for the same faid.
        int before = named(collection, "sdk_collection", property("faid", faid)).size();
        // The stored sender id and token are what the login is expected to report back in
        // login_from_shortlink, with the login user as receiver_id.
        LocalStorageUtils.save(context, "CONTEXT_UTILS_SENDER_ID", "n5-sender");
        LocalStorageUtils.save(context, "CONTEXT_UTILS_TOKEN", "n5-token");
        try {
            CGSdk.logUserLogin("n5-login-user");

            JSONObject shortLink = await(BiSingleEventName.login_from_shortlink.getTag(), "login_from_shortlink", property("sender_id", "n5-sender")).json;
            assertEquals("n5-token", shortLink.getJSONObject("properties").getString("token"));
            assertEquals("n5-login-user", shortLink.getJSONObject("properties").getString("receiver_id"));
            // Once reported, the stored sender id is expected to be gone: retrieve falls back to
            // its null default.
            assertNull(LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_SENDER_ID", null));
            assertTrue(GameHost.waitFor(() -> named(collection, "sdk_collection", property("faid", faid)).size() > before, 10000));
        } finally {
            // Logging out and restoring the uid keeps later tests from starting as this user.
            CGSdk.logUserLogout();
            ContextConstantUtils.getCurrentUser().setUid(previousUser);
        }
    }

    @Test
    public void sessionStartsOnceAndEndsAtLogout() throws Exception {
        String previousUser = ContextConstantUtils.getUserId();
        // Logging out first closes any session left from before, so the login below opens a fresh
        // one.
        CGSdk.logUserLogout();
        try {
            CGSdk.logUserLogin("n5-session-user");
            // The session id exists as soon as the login returns, before any server start.
            String id = CGSDKBiSession.getSessionId();
            assertNotNull(id);
            // Called twice on purpose: only one session_start is expected for this session id.
            CGSdk.startGameServer();
            CGSdk.startGameServer();
            CGSdk.logUserLogout();

            JSONObject end = await(CORE, "session_end", session(id)).json;
            assertEquals("n5-session-user", end.getString("user_id"));
            // session_start may be recorded after session_end, so the test waits for it before
            // counting; a timeout here is caught by the count assertion below.
            GameHost.waitFor(() -> !named(CORE, "session_start", session(id)).isEmpty(), 5000);
            assertEquals(1, named(CORE, "session_start", session(id)).size());
            // Logout is expected to clear the session id, not just report its end.
            assertNull(CGSDKBiSession.getSessionId());
        } finally {
            ContextConstantUtils.getCurrentUser().setUid(previousUser);
        }
    }

    @Test
    public void leavingTheGameEndsTheSessionAndComingBackStartsANewOne() throws Exception {
        String previousUser = ContextConstantUtils.getUserId();
        CGSdk.logUserLogout();
        try {
            CGSdk.logUserLogin("n5-away-user");
            CGSdk.startGameServer();
            String id = CGSDKBiSession.getSessionId();

            // Sending the game to the background is expected to end the running session even
            // though the user is still logged in.
            GameDevice.leaveGame();
            assertFalse(ContextConstantUtils.getIsAppInForeground());
            await(CORE, "session_end", session(id));
            // Coming back to the foreground opens a new session with a different id, which must
            // get its own session_start.
            GameDevice.returnToGame();
            assertTrue(ContextConstantUtils.getIsAppInForeground());
            String next = CGSDKBiSession.getSessionId();
            assertNotNull(next);
            assertFalse(id.equals(next));
            await(CORE, "session_start", session(next));
        } finally {
            CGSdk.logUserLogout();
            ContextConstantUtils.getCurrentUser().setUid(previousUser);
        }
    }

    @Test
    public void paymentSendsTheKpiEventAndTheFailureEvent() throws Exception {
        // Field mapping the test expects: real_amount becomes amount, real_currency becomes
        // currency, type becomes payment_processor, orderId becomes order_id; transaction_id comes
        // from the server order argument.
        JSONObject order = new JSONObject().put("real_amount", "4.99").put("real_currency", "USD").put("title", "Gems")
                .put("product_type", "inapp").put("type", "googleplay").put("orderId", "GPA.n5");
        // A null fifth argument makes this a success, reported as payment under CORE.
        CGPayment.getInstance().sendBiPayment("n5.gems", "n5-store-order", "n5-server-order", order, null);
        JSONObject failure = new JSONObject().put("type", "googleplay").put("error_original", "USER_CANCELED");
        // A failure object switches the report to payment_failed under CUSTOM, carrying the
        // object's string form as error_info.
        CGPayment.getInstance().sendBiPayment("n5.gems.failed", "n5-store-order-2", "n5-server-order-2", order, failure);
        // This order has no title; no payment event is expected for it.
        CGPayment.getInstance().sendBiPayment("n5.gems.untitled", "n5-store-order-3", "n5-server-order-3",
                new JSONObject().put("real_amount", "1.99").put("real_currency", "USD").put("product_type", "inapp"), null);

        JSONObject paid = await(CORE, "payment", property("iap_product_id", "n5.gems")).json.getJSONObject("properties");
        assertEquals("4.99", paid.getString("amount"));
        assertEquals("USD", paid.getString("currency"));
        assertEquals("n5-server-order", paid.getString("transaction_id"));
        assertEquals("googleplay", paid.getString("payment_processor"));
        assertEquals("GPA.n5", paid.getString("order_id"));
        JSONObject failed = await(CUSTOM, "payment_failed", property("iap_product_id", "n5.gems.failed")).json.getJSONObject("properties");
        assertEquals(failure.toString(), failed.getString("error_info"));
        // Checked after both other reports were awaited, so the untitled one had a comparable
        // chance to arrive.
        assertTrue(named(CORE, "payment", property("iap_product_id", "n5.gems.untitled")).isEmpty());
    }

    @Test
    public void eventsTracedOfflineAreSentWhenTheNetworkReturns() throws Exception {
        // the SDK's own context and connectivity receiver (Robolectric gives each test a fresh Application)
        Context context = ContextConstantUtils.getCurrentActivity();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real connection can be put back in the finally block.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        try {
            // The receiver is called by hand with the connectivity action so the SDK re-reads the
            // now disconnected state.
            new NetWorkCallBackImp().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertFalse(SystemUtil.isNetWorkAvailable);
            CGSdk.traceData("n5_offline", new JSONObject().put("stage", 3), 4);
            // waitFor returns false on timeout, so this passes only if nothing arrived within 1.5
            // seconds while offline.
            assertFalse(GameHost.waitFor(() -> !named(CUSTOM, "n5_offline").isEmpty(), 1500));
        } finally {
            // Restored in finally so no later test runs offline; the second onReceive tells the
            // SDK the network is back.
            shadowOf(manager).setActiveNetworkInfo(online);
            new NetWorkCallBackImp().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The event traced offline is expected to be delivered once the network returns, with its
        // properties intact.
        assertEquals(3, await(CUSTOM, "n5_offline").json.getJSONObject("properties").getInt("stage"));
    }

    @Test
    public void anUploadTheAgentRefusesIsSentAgainWithTheNextOne() throws Exception {
        StubServer server = StubServer.get();
        // route returns the handler it replaces, which is put back in finally; until then every
        // /log upload gets a 503.
        StubServer.Handler agent = server.route("/log", request -> StubServer.Response.text(503, "down"));
        try {
            CGSdk.traceData("n5_refused", new JSONObject(), 4);
            // Waits until an upload carrying n5_refused has reached the server and been refused;
            // the outcome is not asserted here.
            GameHost.waitFor(() -> {
                for (StubServer.Request r : server.received("/log")) {
                    if (r.bodyString().contains("n5_refused")) {
                        return true;
                    }
                }
                return false;
            }, 10000);
            // Lets the SDK finish handling the 503 before the agent starts accepting again.
            GameHost.settle();
        } finally {
            server.route("/log", agent);
        }
        // A refused upload is not recorded as a received event.
        assertTrue(named(CUSTOM, "n5_refused").isEmpty());
        CGSdk.traceData("n5_after_refusal", new JSONObject(), 4);
        // The next upload is expected to carry the refused event along with the new one.
        await(CUSTOM, "n5_after_refusal");
        await(CUSTOM, "n5_refused");
    }

    @Test
    public void selfAttributionEventsGoAloneWithTheirAcceptedParams() throws Exception {
        // Channel 64 is self-attribution; a name starting with a digit is expected not to arrive
        // under any tag.
        CGSdk.traceData("9_not_a_name", new JSONObject().put("step", 1), 64);
        // The key with a space and the nested object are expected to be dropped, leaving only step
        // in param.
        CGSdk.traceData("n5_tutorial_done", new JSONObject().put("step", 3).put("bad key", 1)
                .put("nested", new JSONObject().put("a", 1)), 64);

        BiRoutes.Event event = await(BiSingleEventName.self_attribution_event.getTag(), "n5_tutorial_done");
        JSONObject param = event.json.getJSONObject("properties").getJSONObject("param");
        assertEquals(1, param.length());
        assertEquals(3, param.getInt("step"));
        assertTrue(named(null, "9_not_a_name").isEmpty());
        // Self-attribution events are expected to go only under their own tag, not also under
        // CUSTOM.
        assertTrue(named(CUSTOM, "n5_tutorial_done").isEmpty());
    }

    @Test
    public void directReportsArePostedAtOnce() throws Exception {
        // The properties arrive as a raw JSON string; the assertions expect its key plus an added
        // game_lang.
        CGBi.getInstance().sdkInnerEventReport("n5_inner", BiSingleEventName.sdk_collection, "{\"k\":\"v\"}");
        JsonObject dot = new JsonObject();
        dot.addProperty("country_code", "n5-land");
        // sdkReportDot posts to /dot/report with the service name and the object as form
        // parameters rather than through /log.
        CGBi.getInstance().sdkReportDot("country_code", dot);

        JSONObject inner = await(BiSingleEventName.sdk_collection.getTag(), "n5_inner").json;
        assertEquals("v", inner.getJSONObject("properties").getString("k"));
        assertTrue(inner.getJSONObject("properties").has("game_lang"));
        assertTrue(GameHost.waitFor(() -> {
            for (StubServer.Request r : StubServer.get().received("/dot/report")) {
                if ("country_code".equals(r.param("service_name")) && r.param("data").contains("n5-land")) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    /** Waits for an event of this tag and name at the log agent that matches (when a match is given). */
    @SafeVarargs
    private static BiRoutes.Event await(String tag, String name, Predicate<JSONObject>... match) {
        // The list is cleared on every poll so it holds just the last poll's matches and never
        // piles up duplicates.
        List<BiRoutes.Event> found = new ArrayList<>();
        GameHost.waitFor(() -> {
            found.clear();
            found.addAll(named(tag, name, match));
            return !found.isEmpty();
        }, 10000);
        // The failure message lists every event received, to show what arrived instead.
        assertFalse(name + " under " + tag + " not received; got " + BiRoutes.biEvents(), found.isEmpty());
        // Returns the first match in the order BiRoutes.biEvents() lists them.
        return found.get(0);
    }

    /** The received events of this tag (any when null) and name that match (when a match is given). */
    @SafeVarargs
    private static List<BiRoutes.Event> named(String tag, String name, Predicate<JSONObject>... match) {
        List<BiRoutes.Event> out = new ArrayList<>();
        for (BiRoutes.Event e : BiRoutes.biEvents()) {
            // Only match[0] is consulted; with no predicate every event of that tag and name
            // matches.
            if ((tag == null || tag.equals(e.tag)) && name.equals(e.name()) && (match.length == 0 || match[0].test(e.json))) {
                out.add(e);
            }
        }
        return out;
    }

    /** @return a match on a property of the event */
    private static Predicate<JSONObject> property(String key, String value) {
        // An event with no properties object never matches.
        return json -> json.optJSONObject("properties") != null && value.equals(json.optJSONObject("properties").optString(key));
    }

    /** @return a match on the event's session */
    private static Predicate<JSONObject> session(String id) {
        // session_id is read at the event's top level, not inside properties.
        return json -> id.equals(json.optString("session_id"));
    }
}
