/*
 * Drives the Adjust integration through the static calls the game's C# side makes on
 * CGAdjustWrapper, then checks what the Adjust class recorded and which JSON messages came back to
 * Unity. Before each test, GameHost.install() must report onSuccess, and the wrapper's delegate
 * appends every Unity message to the shared list unity. Most checks read either that list in
 * arrival order or Adjust's tracked events, ad revenues and third-party sharings, taking the
 * newest entry. Answers that arrive later are awaited with GameHost.waitFor and a five-second
 * limit.
 */
package com.caltanix.sdk.marketing.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.caltanix.example.GameDevice;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.unity3d.CGAdjustWrapper;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stubserver.ShortLinkRoutes;

/**
 * Adjust from the game's C# side (CGAdjustWrapper with a CGSDKUnityCallBack) and from the SDK's other parts, as
 * the start sets it up; the Adjust stand-in keeps what it is given and gives the attribution a test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class CGAdjustHelperTest {

    /**
     * Messages sent to Unity, in arrival order; copy-on-write so a test can poll the list with
     * waitFor while callbacks append to it.
     */
    private final List<String> unity = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        // The delegate is set before settle and clear, so whatever the start sends is dropped and
        // each test's indexes begin at zero.
        CGAdjustWrapper.setDelegate(unity::add);
        GameHost.settle();
        unity.clear();
    }

    @Test
    public void anEventCarriesTheCommonParamsAndTheExtraOnesAsText() {
        CGAdjustWrapper.adjustTrackEvent("ev_plain");
        CGAdjustWrapper.adjustTrackEvent("ev_extra", "{\"level\":3,\"mode\":\"pvp\"}");

        Map<String, String> plain = lastEvent("ev_plain").getCallbackParameters();
        // Key order is part of the check: an event with no extra JSON carries exactly these five
        // common parameters, fpid first and faid last.
        assertEquals("[fpid, user_id, role_id, distinct_id, faid]", plain.keySet().toString());
        // faid is the value stored under the cg_faid key.
        assertEquals(ContextConstantUtils.getNormalKV("cg_faid"), plain.get("faid"));
        Map<String, String> extra = lastEvent("ev_extra").getCallbackParameters();
        // JSON numbers arrive as text, so level 3 becomes "3".
        assertEquals("3", extra.get("level"));
        assertEquals("pvp", extra.get("mode"));
        // The extra keys are added beside the common ones, not in place of them, so both events
        // carry the same distinct_id.
        assertEquals(plain.get("distinct_id"), extra.get("distinct_id"));
    }

    @Test
    public void anEventWithBadExtraParamsIsNotTracked() {
        // Truncated JSON drops the whole event; the well-formed call after it shows tracking still
        // works after the failure.
        CGAdjustWrapper.adjustTrackEvent("ev_bad", "{\"level\":");
        CGAdjustWrapper.adjustTrackEvent("ev_after_bad", "{\"level\":1}");
        assertTrue(lastEvent("ev_after_bad") != null);
        assertEquals(null, lastEvent("ev_bad"));
    }

    @Test
    public void theAttributionCampaignAndAdidReachUnity() throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "fb_ads::us";
        attribution.network = "Facebook";
        attribution.campaign = "us_broad";
        Adjust.setAttribution(attribution);
        // Runs pending work after the attribution is set, so the requests below find it.
        GameHost.settle();
        AtomicReference<String> adid = new AtomicReference<>();
        // Adjust hands the adid to a callback, so it is caught in an AtomicReference and awaited
        // together with the three Unity answers.
        Adjust.getAdid(adid::set);

        CGAdjustWrapper.requestAdjustAttribution();
        CGAdjustWrapper.requestCampaign();
        CGAdjustWrapper.requestADID();
        // All three answers and the adid must be present before the indexed reads below, which
        // rely on unity keeping the order of the three requests.
        assertTrue(GameHost.waitFor(() -> unity.size() >= 3 && adid.get() != null, 5000));
        // The attribution is a JSON string nested inside the message, with the keys tracker_name,
        // network and campaign.
        assertEquals(new JSONObject().put("callback_function_name", "OnRequestAdjustAttribution")
                .put("attribution", "{\"tracker_name\":\"fb_ads::us\",\"network\":\"Facebook\",\"campaign\":\"us_broad\"}").toString(), unity.get(0));
        // OnRequestCampaign answers with the tracker name fb_ads::us, not with
        // attribution.campaign us_broad.
        assertEquals("{\"callback_function_name\":\"OnRequestCampaign\",\"campaign\":\"fb_ads::us\"}", unity.get(1));
        assertEquals("{\"callback_function_name\":\"OnRequestADID\",\"adid\":\"" + adid.get() + "\"}", unity.get(2));
    }

    @Test
    public void aHighQualityUserIsOneWhoseCampaignHasAMarker() throws Exception {
        assertEquals("false", highQuality("Facebook", "us_broad_test", null));
        // Only the campaign differs from the line above, and that alone turns the answer to true.
        assertEquals("true", highQuality("Facebook", "US_VO_test", null));
        // An unattributed install takes its campaign from the Facebook install referrer.
        assertEquals("true", highQuality("Unattributed", "us_broad_test", "fb_aeo_2"));
    }

    @Test
    public void adRevenueIsReportedInCurrencyUnitsWithTheCommonParams() {
        // 1500000.0 is given in micros and tracked as 1.5 EUR: 1500000 / 1000000 = 1.5.
        CGAdjustHelper.getInstance().reportAdRevenueToAdjust("ironsource_sdk", 1500000.0, "EUR");
        // The MAX report takes an amount already in currency units, so 0.02 stays 0.02; the source
        // becomes applovin_max_sdk rather than the AppLovin argument, and the currency is USD.
        CGAdjustHelper.getInstance().reportAdMaxRevenueToAdjust(0.02, "AppLovin", "unit-1", "main");

        List<AdjustAdRevenue> revenues = Adjust.getTrackedAdRevenues();
        // The two reports are the last two tracked ad revenues in call order, so the ironSource
        // one sits at size minus two.
        AdjustAdRevenue micros = revenues.get(revenues.size() - 2);
        assertEquals("ironsource_sdk", micros.getSource());
        assertEquals(1.5, micros.getRevenue(), 1e-9);
        assertEquals("EUR", micros.getCurrency());
        assertTrue(micros.getCallbackParameters().containsKey("distinct_id"));
        AdjustAdRevenue max = revenues.get(revenues.size() - 1);
        assertEquals("applovin_max_sdk", max.getSource());
        assertEquals(0.02, max.getRevenue(), 1e-9);
        assertEquals("USD", max.getCurrency());
        assertEquals("unit-1", max.getAdRevenueUnit());
        assertEquals("main", max.getAdRevenuePlacement());
    }

    @Test
    public void thePushTokenFromFcmReachesAdjust() {
        AtomicReference<String> token = new AtomicReference<>();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> token.set(task.getResult()));
        // The token arrives asynchronously, and the wait passes once Adjust's push token equals
        // it, with no call from this test to forward it.
        assertTrue(GameHost.waitFor(() -> token.get() != null && token.get().equals(Adjust.getPushToken()), 5000));
    }

    @Test
    public void consentIsSharedUnderGoogleDma() {
        // The arguments true, false, true come out as the strings 1, 0, 1 under google_dma; the
        // middle false shows up as ad_personalization=0, and the map's printed key order is part
        // of the check.
        CGAdjustHelper.getInstance().cmpStatusReportAdjust(true, false, true);
        List<AdjustThirdPartySharing> sharings = Adjust.getTrackedThirdPartySharings();
        Map<String, String> dma = sharings.get(sharings.size() - 1).getGranularOptions().get("google_dma");
        assertEquals("{eea=1, ad_personalization=0, ad_user_data=1}", dma.toString());
    }

    @Test
    public void aDeferredDeepLinkHandsItsPayloadToUnity() {
        // Setting a deferred deep link is enough: the payload query value gift7 reaches Unity
        // without any request from the test.
        Adjust.setDeferredDeeplink(Uri.parse("caltanixexample://adjust/?payload=gift7"));
        String answer = "{\"callback_function_name\":\"OnRequestPayloadCallback\",\"payload\":\"gift7\"}";
        assertTrue(GameHost.waitFor(() -> unity.contains(answer), 5000));
        unity.clear();
        CGAdjustWrapper.requestPayload();
        // After the clear, requestPayload answers with the kept payload, synchronously and exactly
        // once.
        assertEquals("[" + answer + "]", unity.toString());
    }

    @Test
    public void aShortLinkIsBuiltForTheLoggedInUserOnly() throws Exception {
        // With no uid the wrapper answers at once with an error whose JSON, itself a string inside
        // the message, starts with errorCode 1201.
        loggedInAs(null, () -> CGAdjustWrapper.buildShortDynamicLink("{\"payload\":\"gift8\"}"));
        assertTrue(unity.get(0).startsWith("{\"callback_function_name\":\"OnBuildShortLinkCallback\",\"error\":\"{\\\"errorCode\\\":1201"));

        unity.clear();
        loggedInAs("u88", () -> {
            CGAdjustWrapper.buildShortDynamicLink("{\"payload\":\"gift8\"}");
            // The wait sits inside loggedInAs so uid u88 is still set while the link is built
            // asynchronously.
            GameHost.waitFor(() -> !unity.isEmpty(), 5000);
        });
        ShortLinkRoutes.Link made = ShortLinkRoutes.links().get(ShortLinkRoutes.links().size() - 1);
        assertEquals("u88", made.senderId);
        // The long link carries the payload and then the sender's uid as query parameters.
        assertTrue(made.longLink.endsWith("/game/?payload=gift8&sender_id=u88"));
        // The short link Unity gets ends with the code the server stored for this link.
        assertEquals(made.code, Uri.parse(new JSONObject(unity.get(0)).getString("shortLink")).getLastPathSegment());
    }

    @Test
    public void aLinkSharedToMessengerIsAnsweredWhenMessengerReturns() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // The game's activity outlives this test's environment: what it starts goes through its own instrumentation.
        ShadowInstrumentation started = shadowOf((Instrumentation) ReflectionHelpers.getField(activity, "mInstrumentation"));
        // Reached by reflection on the instrumentation's shadow; each call takes one started
        // intent off the list and gives null when none is left.
        Supplier<ShadowActivity.IntentForResult> nextStarted = () -> ReflectionHelpers.callInstanceMethod(started, "getNextStartedActivityForResult");
        // Drops what earlier starts left.
        while (nextStarted.get() != null) {
            continue;
        }
        AtomicReference<ShadowActivity.IntentForResult> shared = new AtomicReference<>();
        // Installing Messenger's package lets the share open it; the finally removes the package
        // again for later tests.
        GameDevice.installApp("com.facebook.orca");
        try {
            loggedInAs("u89", () -> {
                CGAdjustWrapper.shareToMessenger("{\"payload\":\"gift9\"}");
                GameHost.waitFor(() -> {
                    // Each poll consumes one started intent, so compareAndSet keeps the first one
                    // found.
                    shared.compareAndSet(null, nextStarted.get());
                    return shared.get() != null;
                }, 5000);
            });
            ShadowActivity.IntentForResult share = shared.get();
            assertEquals("com.facebook.orca", share.intent.getPackage());
            String code = ShortLinkRoutes.links().get(ShortLinkRoutes.links().size() - 1).code;
            assertTrue(share.intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/l/" + code));
            // Nothing reaches Unity while the share is open; the answer waits for its result.
            assertTrue(unity.isEmpty());

            // Calls onActivityResult with the share's own request code and RESULT_OK, as Messenger
            // returning would; only after this is OnShareToMessengerCallback expected.
            ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, share.requestCode),
                    ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                    ReflectionHelpers.ClassParameter.from(Intent.class, null));
            assertTrue(GameHost.waitFor(() -> unity.contains("{\"callback_function_name\":\"OnShareToMessengerCallback\"}"), 5000));
        } finally {
            shadowOf(activity.getPackageManager()).removePackage("com.facebook.orca");
        }
    }

    /** Runs the calls with the current user set as the account module's login sets it, then puts it back. */
    private static void loggedInAs(String uid, Runnable calls) {
        // The earlier uid is restored in finally even when the calls throw, so one test's login
        // does not carry over into later code.
        String user = ContextConstantUtils.getUserId();
        ContextConstantUtils.getCurrentUser().setUid(uid);
        try {
            calls.run();
        } finally {
            ContextConstantUtils.getCurrentUser().setUid(user);
        }
    }

    /**
     * Sets an attribution with only network, campaign and Facebook install referrer, then asks the
     * wrapper; unity is cleared first so index 0 is this answer, and isHighQualityUser comes back
     * as "true" or "false".
     */
    private String highQuality(String network, String campaign, String fbInstallReferrer) throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = network;
        attribution.campaign = campaign;
        attribution.fbInstallReferrer = fbInstallReferrer;
        Adjust.setAttribution(attribution);
        unity.clear();
        CGAdjustWrapper.requestIsHighQualityUserFromAds();
        // The wait's result is not checked here; if nothing arrives, unity.get(0) throws.
        GameHost.waitFor(() -> !unity.isEmpty(), 5000);
        JSONObject answer = new JSONObject(unity.get(0));
        assertEquals("OnRequestIsHighQualityUserFromAds", answer.getString("callback_function_name"));
        return String.valueOf(answer.getBoolean("isHighQualityUser"));
    }

    /**
     * Scans all tracked events and keeps the last one with the token, so a repeated token gives
     * the newest; null when none matches.
     */
    private static AdjustEvent lastEvent(String token) {
        AdjustEvent last = null;
        for (AdjustEvent event : Adjust.getTrackedEvents()) {
            if (event.getEventToken().equals(token)) {
                last = event;
            }
        }
        return last;
    }
}
