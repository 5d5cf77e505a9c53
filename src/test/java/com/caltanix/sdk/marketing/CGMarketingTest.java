/*
 * Checks the marketing module that fans game events, logins and user updates out to its Adjust and
 * Google Analytics adapters. Adjust.getTrackedEvents() and FirebaseAnalytics.getLoggedEvents()
 * show what each adapter received: lastAdjustEvent and adjustEvents scan Adjust's events by token,
 * and analyticsLogged scans analytics events by name. Messages to the game's C# side go to the
 * unity list through the Adjust wrapper's delegate. Tests that change login or Adjust state
 * restore it in finally blocks.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper;
import com.caltanix.sdk.unity3d.CGAdjustWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The marketing module as the start loads it (example/server/modules/marketing.json: adapters adjust and
 * googleanalytics): its adapters' start, and the game's events, logins and user updates fanned out to them.
 */
@RunWith(RobolectricTestRunner.class)
public class CGMarketingTest {

    private final List<String> unity = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        // Collects the Adjust wrapper's messages to the game, such as the marketing message after
        // login.
        CGAdjustWrapper.setDelegate(unity::add);
    }

    @Test
    public void theStartStartsAdjustWithTheGamesTokenAndAnalytics() {
        // The app token and environment are what the start passed from the marketing config.
        assertEquals("exampleadjusttoken1001", Adjust.getConfig().getAppToken());
        assertEquals("sandbox", Adjust.getConfig().getEnvironment());
        assertTrue(CGGoogleanalyticsHelper.getInstance().isModuleInitialized());
        // cg_faid is stored asynchronously after start, so the test waits for it.
        assertTrue(GameHost.waitFor(() -> ContextConstantUtils.getNormalKV("cg_faid") != null, 5000));
    }

    @Test
    public void gameEventsGoToTheAdaptersTheirChannelNames() throws Exception {
        // 0x10 goes to Adjust, with the event name as token and each property as a string callback
        // parameter; 0x20 goes only to analytics.
        CGSdk.traceData("ev_adjust", new JSONObject().put("n", 3), 0x10);
        CGSdk.traceData("ev_analytics", new JSONObject().put("n", 4), 0x20);
        // -1 is every channel for analytics, but Adjust takes no event names as tokens from it.
        CGSdk.traceData("ev_all", new JSONObject(), -1);

        AdjustEvent tracked = lastAdjustEvent("ev_adjust");
        assertEquals("3", tracked.getCallbackParameters().get("n"));
        assertEquals(null, lastAdjustEvent("ev_analytics"));
        assertEquals(null, lastAdjustEvent("ev_all"));
        assertFalse(analyticsLogged("ev_adjust"));
        assertTrue(analyticsLogged("ev_analytics"));
        assertTrue(analyticsLogged("ev_all"));
    }

    @Test
    public void aClickLabelWaitsForTheLoginAndTheLoginSetsTheAnalyticsUserId() {
        // Starting logged out makes the click label wait rather than go out at once.
        CGMarketing.getInstance().onUserLogin(null);
        try {
            AdjustAttribution attribution = new AdjustAttribution();
            attribution.trackerName = "invite_link";
            attribution.clickLabel = "invite42";
            // An attribution with a click label arriving before login must not yet reach the game.
            Adjust.setAttribution(attribution);
            GameHost.settle();
            assertFalse(unity.toString().contains("OnReceiveMarketingMessage"));

            CGMarketing.getInstance().onUserLogin("u42");
            // The login releases the label with the user id as fpid and sets the same id as the
            // analytics user.
            assertTrue(unity.contains("{\"callback_function_name\":\"OnReceiveMarketingMessage\",\"channel\":\"adjust\",\"label\":\"invite42\",\"fpid\":\"u42\"}"));
            assertEquals("u42", analytics().getUserId());
        } finally {
            // Leaves marketing logged out for later tests.
            CGMarketing.getInstance().onUserLogin(null);
        }
    }

    @Test
    public void theFirstLaunchEventIsTrackedOnceAndANewUserGetsItsEvent() {
        // Wiping the flag makes the first-launch event eligible again.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "ADJUST_FIRST_OPEN_SEND");
        int before = adjustEvents("evfirst");
        UserInfo user = new UserInfo("u43");
        user.update("s1", "role43", "name", "1", "0", false);
        // Two updates, but exactly one more evfirst is expected, carrying the user's role as
        // role_id.
        CGMarketing.getInstance().onUserInfoUpdate(user);
        CGMarketing.getInstance().onUserInfoUpdate(user);
        assertTrue(GameHost.waitFor(() -> adjustEvents("evfirst") == before + 1, 5000));
        assertEquals("role43", lastAdjustEvent("evfirst").getCallbackParameters().get("role_id"));

        int newUser = adjustEvents("evnewuser");
        CGMarketing.getInstance().onNewUser("u43");
        // The new-user event is checked without waiting, so it is expected to be tracked before
        // onNewUser returns.
        assertEquals(newUser + 1, adjustEvents("evnewuser"));
    }

    @Test
    public void anEventBeforeAdjustStartedIsSentWhenItStarts() throws Exception {
        // The config and push token are kept so Adjust can be started again after the reset.
        JSONObject adjustConfig = CGAdjustHelper.getInstance().helperConfig;
        String pushToken = Adjust.getPushToken();
        Adjust.reset();
        try {
            CGAdjustWrapper.adjustTrackEvent("ev_early", "{\"k\":\"v\"}");
            GameHost.settle();
            // Before Adjust starts, the event is held, not tracked.
            assertEquals(null, lastAdjustEvent("ev_early"));

            // Starting marketing with only the adjust adapter starts Adjust, and the held event is
            // expected to be tracked by the time initialize returns.
            CGMarketing.getInstance().initialize(new JSONObject()
                    .put("adapters", new JSONArray().put("adjust"))
                    .put("adjust", adjustConfig));
            assertEquals("v", lastAdjustEvent("ev_early").getCallbackParameters().get("k"));
        } finally {
            // Restarts Adjust only if initialize did not, so later tests find it running with its
            // push token.
            if (Adjust.getConfig() == null) {
                CGAdjustHelper.getInstance().initialize(adjustConfig);
            }
            CGAdjustHelper.getInstance().setPushToken(pushToken);
        }
    }

    private static FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(ContextConstantUtils.getActiveContext());
    }

    private static boolean analyticsLogged(String name) {
        for (FirebaseAnalytics.Event event : analytics().getLoggedEvents()) {
            if (event.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static AdjustEvent lastAdjustEvent(String token) {
        // The loop keeps overwriting, so the latest event with this token wins; null when there is
        // none.
        AdjustEvent last = null;
        for (AdjustEvent event : Adjust.getTrackedEvents()) {
            if (event.getEventToken().equals(token)) {
                last = event;
            }
        }
        return last;
    }

    private static int adjustEvents(String token) {
        int count = 0;
        for (AdjustEvent event : Adjust.getTrackedEvents()) {
            if (event.getEventToken().equals(token)) {
                count++;
            }
        }
        return count;
    }
}
