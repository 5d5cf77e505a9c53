/*
 * Drives the consent layer through CGConsentManager.ShowCMPConsentView with one shared callback
 * that appends a word per UI event, then polls until the expected last event arrives. Each test
 * first installs the example game host, and after each test the choice set on CmpManager is
 * cleared so no test inherits it. Results are checked in three places: the per-purpose statuses
 * from getAllCmpPurposeIdStatus, the JSON stored under SP_COMO_STATUS, and the consent map read
 * back from FirebaseAnalytics.
 */
package com.caltanix.sdk.consent;

import static org.junit.Assert.assertEquals;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import net.consentmanager.sdk.CmpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The consent layer from the game's call, with the example game's cmp_config (purposes s1 ad storage, s2 analytics
 * storage, s3 ad personalization, s4 ad user data); the consent service stand-in answers with the choice the test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class CGConsentManagerTest {

    /**
     * Copy-on-write list, so the callback can append while the waitFor predicate in show reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each of the three UI outcomes maps to a fixed word, so a whole run is compared as one string
     * such as [open, close].
     */
    private final ICMPCallback callback = new ICMPCallback() {
        @Override
        public void OnCMPUIOpen() {
            events.add("open");
        }

        @Override
        public void OnCMPUIClose() {
            events.add("close");
        }

        @Override
        public void OnCMPUINotOpen() {
            events.add("notOpen");
        }
    };

    @Before
    public void start() {
        // Install must report onSuccess, so a failed setup stops the test here instead of
        // surfacing later as a wait that never ends.
        assertEquals("onSuccess", GameHost.install());
    }

    @After
    public void noAnswer() {
        // Clearing the choice matters because a null choice is what makes the layer report
        // notOpen.
        CmpManager.setUserChoice(null);
    }

    @Test
    public void showingTheLayerStoresEachPurposeAndPassesConsentToAnalytics() throws Exception {
        // The choice lists accepted purposes; s3 is left out, so s3 becomes 0 and the others 1,
        // which leaves AD_PERSONALIZATION DENIED and the other three GRANTED.
        CmpManager.setUserChoice(new String[]{"s1", "s2", "s4"});
        show("close");
        assertEquals("[open, close]", events.toString());
        assertEquals("{\"s1\":1,\"s2\":1,\"s3\":0,\"s4\":1}", CGConsentManager.getAllCmpPurposeIdStatus().toString());
        Map<ConsentType, ConsentStatus> consent = analyticsConsent();
        assertEquals(ConsentStatus.GRANTED, consent.get(ConsentType.AD_STORAGE));
        assertEquals(ConsentStatus.GRANTED, consent.get(ConsentType.ANALYTICS_STORAGE));
        assertEquals(ConsentStatus.DENIED, consent.get(ConsentType.AD_PERSONALIZATION));
        assertEquals(ConsentStatus.GRANTED, consent.get(ConsentType.AD_USER_DATA));

        // Shown again, the layer reuses its manager and the new choice replaces every status.
        events.clear();
        // An empty choice declines every purpose, so all four drop to 0.
        CmpManager.setUserChoice(new String[0]);
        show("close");
        assertEquals("[open, close]", events.toString());
        assertEquals("{\"s1\":0,\"s2\":0,\"s3\":0,\"s4\":0}", CGConsentManager.getAllCmpPurposeIdStatus().toString());
        assertEquals("{\"s1\":0,\"s2\":0,\"s3\":0,\"s4\":0}",
                LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "SP_COMO_STATUS", ""));
        // Analytics consent follows the second choice too, not only the first.
        assertEquals(ConsentStatus.DENIED, analyticsConsent().get(ConsentType.AD_STORAGE));
    }

    @Test
    public void aLayerThatCannotOpenReportsNotOpenedAndKeepsTheStatuses() throws Exception {
        // Whatever earlier tests left stored, a layer that never opens must leave it untouched.
        String before = CGConsentManager.getAllCmpPurposeIdStatus().toString();
        CmpManager.setUserChoice(null);
        show("notOpen");
        assertEquals("[notOpen]", events.toString());
        assertEquals(before, CGConsentManager.getAllCmpPurposeIdStatus().toString());
    }

    @Test
    public void readingStatusesWhenNoneAreStoredGivesAnEmptyObject() {
        // A null default tells an absent key apart from any stored string, so the finally block
        // can restore exactly what was there.
        String stored = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "SP_COMO_STATUS", null);
        try {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "SP_COMO_STATUS");
            // A fresh presenter reads storage directly, and a missing key yields an empty object.
            assertEquals("{}", new CGInnerPeresenter().getAllCmpPurposeIdStatus().toString());
            // Unparseable stored text also yields an empty object instead of an exception.
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "SP_COMO_STATUS", "not json");
            assertEquals("{}", new CGInnerPeresenter().getAllCmpPurposeIdStatus().toString());
        } finally {
            if (stored == null) {
                LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "SP_COMO_STATUS");
            } else {
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "SP_COMO_STATUS", stored);
            }
        }
    }

    /**
     * Opens the layer, then blocks with a 5000 limit until the given event has been recorded, so
     * the assertions that follow see the final state.
     */
    private void show(String last) {
        CGConsentManager.ShowCMPConsentView(callback);
        GameHost.waitFor(() -> events.contains(last), 5000);
    }

    private static Map<ConsentType, ConsentStatus> analyticsConsent() {
        return FirebaseAnalytics.getInstance(ContextConstantUtils.getActiveContext()).getConsent();
    }
}
