/*
 * Calls the Google Analytics entry points of CGGoogleAnalyticsWrapper that the game's C# side
 * uses, then reads back what FirebaseAnalytics recorded: user properties, logged events with their
 * parameter bundles, and the collection switch. Before each test, GameHost.install() must report
 * onSuccess. Events are looked up by name, and the newest one with that name wins.
 */
package com.caltanix.sdk.marketing.googleanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.unity3d.CGGoogleAnalyticsWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Google Analytics from the game's C# side (CGGoogleAnalyticsWrapper), as the start sets it up; the analytics
 * stand-in keeps what it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class CGGoogleanalyticsHelperTest {

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
    }

    @Test
    public void userPropertiesAndAnEventReachAnalytics() {
        // Numbers in user properties become strings, so level 12 is kept as "12".
        CGGoogleAnalyticsWrapper.setUserProperties("{\"vip\":\"gold\",\"level\":12}");
        CGGoogleAnalyticsWrapper.traceEvent("level_up", "{\"level\":12,\"mode\":\"pvp\",\"ratio\":0.5,\"items\":[1]}");
        CGGoogleAnalyticsWrapper.traceEvent("opened_shop", "");

        assertEquals("gold", analytics().getUserProperties().get("vip"));
        assertEquals("12", analytics().getUserProperties().get("level"));
        Bundle levelUp = lastEvent("level_up");
        // Event parameters keep their JSON types: 12, pvp and 0.5 go into the Bundle as int,
        // String and double.
        assertEquals(12, levelUp.getInt("level"));
        assertEquals("pvp", levelUp.getString("mode"));
        assertEquals(0.5, levelUp.getDouble("ratio"), 1e-9);
        // Only plain values are copied into the event.
        assertFalse(levelUp.containsKey("items"));
        // An empty parameter string still logs the event, with an empty Bundle.
        assertTrue(lastEvent("opened_shop").isEmpty());
    }

    @Test
    public void withCollectionSwitchedOffNoEventIsKept() {
        try {
            CGGoogleAnalyticsWrapper.setAnalyticsCollectionEnabled(false);
            assertFalse(analytics().isAnalyticsCollectionEnabled());
            CGGoogleAnalyticsWrapper.traceEvent("while_off", "{}");
            // Nothing is logged while collection is off.
            assertEquals(null, lastEvent("while_off"));
        } finally {
            // Collection is switched back on even when an assertion fails, so later code does not
            // find it off.
            CGGoogleAnalyticsWrapper.setAnalyticsCollectionEnabled(true);
        }
        CGGoogleAnalyticsWrapper.traceEvent("back_on", "{}");
        assertTrue(lastEvent("back_on") != null);
    }

    private static FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(ContextConstantUtils.getActiveContext());
    }

    /**
     * Returns the parameters of the last logged event with the name, or null when there is none.
     */
    private static Bundle lastEvent(String name) {
        List<FirebaseAnalytics.Event> events = analytics().getLoggedEvents();
        Bundle last = null;
        for (FirebaseAnalytics.Event event : events) {
            if (event.name.equals(name)) {
                last = event.params;
            }
        }
        return last;
    }
}
