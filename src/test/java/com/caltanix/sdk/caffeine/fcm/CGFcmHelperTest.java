/*
 * Simulates notification taps through GameDevice.tapNotification with a JSON extra built by
 * notification(), then checks both the message the game's delegate gets and the activity launched.
 * reports() gathers open reports from PushRoutes.reports() and from BI events under the open tag,
 * keeping those of one campaign id. Setup records the current uid, registers the delegate and
 * clears messages and started activities. Teardown restores the uid and the delegate, since one
 * test detaches the listener through onDestroy and another clears the uid.
 */
package com.caltanix.sdk.caffeine.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.example.GameActivity;
import com.caltanix.example.GameDevice;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.unity3d.CGCaffeineWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BiRoutes;
import stubserver.PushRoutes;

/**
 * Notification taps as the device delivers them (the SDK's trampoline Activity with the push's extra), reaching
 * the game's C# listener (CGCaffeineWrapper), and the push-open reports that follow, to the push-event endpoint the
 * start configures (the BI log agent stand-in, or the push server stand-in when BI has none).
 */
@RunWith(RobolectricTestRunner.class)
public class CGFcmHelperTest {

    private final List<String> unity = new CopyOnWriteArrayList<>();
    private Activity activity;
    /**
     * The uid found at setup, put back after each test.
     */
    private String user;

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        activity = GameHost.start();
        user = ContextConstantUtils.getCurrentUser().getUid();
        CGCaffeineWrapper.setDelegate(unity::add);
        GameHost.settle();
        unity.clear();
        // Cleared so assertLaunched sees the launch caused by the tap, not activities started
        // during setup.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @After
    public void reset() {
        ContextConstantUtils.getCurrentUser().setUid(user);
        // Registered again because a test may have detached the listener.
        CGCaffeineWrapper.setDelegate(unity::add);
    }

    @Test
    public void aTapReachesTheGameAndItsOpenIsReported() throws Exception {
        ContextConstantUtils.getCurrentUser().setUid("n11-tapper");
        GameDevice.tapNotification(notification("gift-7", "n11-c1", "n11-p1"));
        // appState 1 is what a tap delivered to an attached listener reports.
        assertEquals("{\"callback_function_name\":\"OnSdkReceiveNotificationMessage\",\"channel\":\"google\",\"appState\":1,\"message\":\"gift-7\"}", unity.get(0));
        assertLaunched();

        // The open report is expected to carry the logged-in user, the push id and fcm as os.
        JSONObject open = awaitReport("n11-c1");
        assertEquals(BiSingleEventName.open.name(), open.getString("event"));
        assertEquals("n11-tapper", open.getString("user_id"));
        JSONObject properties = open.getJSONObject("properties");
        assertEquals("n11-p1", properties.getString("push_id"));
        assertFalse(properties.getBoolean("app_focus"));
        assertEquals("fcm", properties.getString("os"));

        // A tap while the game doesn't listen yet (a cold start): the payload waits for its listener.
        CGCaffeine.getInstance().onDestroy();
        GameDevice.tapNotification(notification("gift-8", "n11-c2", null));
        // Nothing reaches the game while no listener is attached.
        assertEquals(1, unity.size());
        CGCaffeineWrapper.setDelegate(unity::add);
        assertEquals("{\"callback_function_name\":\"OnSdkReceiveNotificationMessage\",\"channel\":\"google\",\"appState\":2,\"message\":\"gift-8\"}", unity.get(1));
        awaitReport("n11-c2");
    }

    @Test
    public void aTapWithNoPayload() throws Exception {
        ContextConstantUtils.getCurrentUser().setUid("n11-tapper");
        // No extra at all: the game is only brought back.
        GameDevice.tapNotification(null);
        assertLaunched();
        assertTrue(unity.isEmpty());
        // A tap with no extra stores nothing under the package name plus _push.
        assertNull(LocalStorageUtils.retrieve(activity, activity.getPackageName() + "_push", null));

        // A push without a payload still tells the game it was opened from a push, with an empty message.
        GameDevice.tapNotification(notification(null, "n11-c3", null));
        // A missing payload is delivered as an empty message, yet the open is still reported.
        assertEquals("{\"callback_function_name\":\"OnSdkReceiveNotificationMessage\",\"channel\":\"google\",\"appState\":1,\"message\":\"\"}", unity.get(0));
        awaitReport("n11-c3");
    }

    @Test
    public void anOpenBeforeLoginIsQueuedAndSentAfterIt() throws Exception {
        // A null uid means no user is logged in, so the open cannot be sent yet.
        ContextConstantUtils.getCurrentUser().setUid(null);
        GameDevice.tapNotification(notification("gift-9", "n11-q1", null));
        // The campaign id is expected in the queue kept for this context while no user is logged
        // in.
        assertTrue(GameHost.waitFor(() -> CGFcmHelper.getInstance().getCustomQueue(activity).contains("n11-q1"), 5000));
        GameHost.settle();
        // Settling first makes sure an early report would already be visible.
        assertTrue(reports("n11-q1").isEmpty());

        CGSdk.logUserLogin("n11-queued");
        // Once a user logs in, the queued open is sent under that user's id.
        assertEquals("n11-queued", awaitReport("n11-q1").getString("user_id"));
        // The queue is emptied of it and exactly one report exists, so it is not sent twice.
        assertTrue(GameHost.waitFor(() -> !CGFcmHelper.getInstance().getCustomQueue(activity).contains("n11-q1"), 5000));
        GameHost.settle();
        assertEquals(1, reports("n11-q1").size());
    }

    private void assertLaunched() {
        // The application shadow records activities started from anywhere, including the
        // trampoline.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    private String notification(String payload, String campaignId, String pushId) throws JSONException {
        // package_name and campaign_id are always set; payload and push_id only when given, so
        // tests can leave them out.
        JSONObject notification = new JSONObject().put("package_name", activity.getPackageName()).put("campaign_id", campaignId);
        if (payload != null) {
            notification.put("payload", payload);
        }
        if (pushId != null) {
            notification.put("push_id", pushId);
        }
        return notification.toString();
    }

    private JSONObject awaitReport(String campaignId) {
        assertTrue("no open report of " + campaignId, GameHost.waitFor(() -> !reports(campaignId).isEmpty(), 5000));
        return reports(campaignId).get(0);
    }

    /** The push events the report endpoints accepted for a campaign. */
    private static List<JSONObject> reports(String campaignId) {
        // Copied so removeIf below does not change the list PushRoutes holds.
        List<JSONObject> events = new ArrayList<>(PushRoutes.reports());
        for (BiRoutes.Event event : BiRoutes.biEvents()) {
            if (event.tag.equals(BiSingleEventName.open.getTag())) {
                events.add(event.json);
            }
        }
        // Events without a properties object have a null campaign id and are dropped.
        events.removeIf(e -> !campaignId.equals(e.optJSONObject("properties") == null ? null : e.optJSONObject("properties").optString("campaign_id")));
        return events;
    }
}
