/*
 * Drives the dynamic-link wrapper the way the game's script side does, collecting every message
 * sent back through its delegate and asserting on them by arrival index. Each test first starts
 * the game host, gives the activity the current test's instrumentation, swaps in a sender uid and
 * registers the delegate. Teardown restores the launch intent and the uid, and removes the share
 * target package, so tests can share the static game state. The first test builds a short link,
 * checks what the link service recorded, then opens the link and reads the payload back. The other
 * two tests cover sharing with and without the target app installed, and opening an external link
 * only when an activity resolves it.
 */
package com.caltanix.sdk.unity3d.dynamiclink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.caltanix.example.GameDevice;
import androidx.test.platform.app.InstrumentationRegistry;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ShortLinkRoutes;

/**
 * The firebase module's dynamiclink adapter from the game's C# side (CGDynamiclinkUnityWrapper with a
 * CGSDKUnityCallBack), as the start loads it: its short links come from the short-link service stand-in, and a
 * link that opens the game hands its payload back.
 */
@RunWith(RobolectricTestRunner.class)
public class CGDynamiclinkHelperTest {

    /**
     * Holds each raw JSON string the wrapper hands to its delegate. It is a copy-on-write list so
     * that await can read its size and elements while the delegate adds to it.
     */
    private final List<String> unity = new CopyOnWriteArrayList<>();
    private Activity activity;
    /**
     * Holds the intent the activity was started with, so that reset can put it back for the next
     * test.
     */
    private Intent launchIntent;
    /**
     * Holds the uid the current user had before start overwrote it; reset writes it back.
     */
    private String user;

    @Before
    public void start() {
        // The install must report onSuccess before the game is started. If it fails, the test
        // stops before any wrapper call.
        assertEquals("onSuccess", GameHost.install());
        activity = GameHost.start();
        // The game, started in an earlier test, still starts activities through that test's instrumentation.
        ReflectionHelpers.setField(Activity.class, activity, "mInstrumentation", InstrumentationRegistry.getInstrumentation());
        launchIntent = activity.getIntent();
        // The old uid is saved before the override below, because reset needs it and nothing else
        // keeps it.
        user = ContextConstantUtils.getCurrentUser().getUid();
        // What a login sets.
        ContextConstantUtils.getCurrentUser().setUid("n11-sender");
        // The delegate is set before settle runs, so any messages from pending work land in the
        // list.
        CGDynamiclinkUnityWrapper.setDelegate(unity::add);
        GameHost.settle();
        // Clearing the list after settle drops messages from earlier work, so await(0) returns the
        // first message this test causes.
        unity.clear();
    }

    @After
    public void reset() {
        activity.setIntent(launchIntent);
        ContextConstantUtils.getCurrentUser().setUid(user);
        shadowOf(activity.getPackageManager()).removePackage("com.facebook.orca");
    }

    @Test
    public void aShortLinkIsBuiltAndItsPayloadReadBack() throws Exception {
        // No link has been opened yet, so requesting the payload fails. The error code arrives as
        // a JSON string nested inside the message.
        CGDynamiclinkUnityWrapper.requestPayload();
        assertEquals("onRequestPayloadFail", await(0).getString("callback_function_name"));
        assertEquals(CGError.DynamicLinkRequestPayloadFail.getErrCode(), new JSONObject(await(0).getString("error")).getInt("errorCode"));

        // The payload holds quotes, &, =, space, # and + characters, which checks that it comes
        // through the link round trip unchanged.
        String payload = "{\"invite\":42,\"note\":\"a&b=c #1+\"}";
        CGDynamiclinkUnityWrapper.buildShortDynamicLink(payload);
        JSONObject built = await(1);
        assertEquals("onBuildShortLinkSuccess", built.getString("callback_function_name"));
        // The last link the service recorded is the one just built. It holds the payload, the
        // sender uid set in start, and the code that must end the short link's path.
        ShortLinkRoutes.Link made = ShortLinkRoutes.links().get(ShortLinkRoutes.links().size() - 1);
        assertEquals(payload, made.payload);
        assertEquals("n11-sender", made.senderId);
        String shortLink = built.getString("shortLink");
        assertTrue(shortLink, shortLink.endsWith("/l/" + made.code));

        // The receiver taps the link: the game comes back with it and the payload reaches the game at once.
        GameDevice.openLink(shortLink);
        // Opening the link delivers the payload as message index 2 without any request from the
        // game.
        JSONObject received = await(2);
        assertEquals("onRequestPayloadSuccess", received.getString("callback_function_name"));
        assertEquals(payload, received.getString("payload"));
        // Opening the link also stores the sender id and the link code locally under these keys.
        assertEquals("n11-sender", LocalStorageUtils.retrieve(activity, "CONTEXT_UTILS_SENDER_ID", null));
        assertEquals(made.code, LocalStorageUtils.retrieve(activity, "CONTEXT_UTILS_TOKEN", null));

        // A later request, with no new link opened, returns the same payload as message index 3.
        CGDynamiclinkUnityWrapper.requestPayload();
        assertEquals(payload, await(3).getString("payload"));
    }

    @Test
    public void aShareGoesToMessengerOnlyWhenItIsInstalled() throws Exception {
        // The share target package is not installed yet, so the share fails at once with the
        // AppNotInStalled code.
        CGDynamiclinkUnityWrapper.shareToMessenger("gift-9");
        JSONObject failed = await(0);
        assertEquals("onShareToMessengerFail", failed.getString("callback_function_name"));
        assertEquals(CGError.AppNotInStalled.getErrCode(), new JSONObject(failed.getString("error")).getInt("errorCode"));

        GameDevice.installApp("com.facebook.orca");
        CGDynamiclinkUnityWrapper.shareToMessenger("gift-9");
        // The share runs asynchronously, so the test waits until an activity has been started for
        // a result before taking it.
        assertTrue(GameHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        // The share must use request code 991, target that package, and carry as its text the
        // short link the service made last.
        assertEquals(991, share.requestCode);
        assertEquals("com.facebook.orca", share.intent.getPackage());
        String link = share.intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.endsWith("/l/" + ShortLinkRoutes.links().get(ShortLinkRoutes.links().size() - 1).code));

        // Messenger gives no outcome: its return is passed on as unknown.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        // The whole message is compared, so any field besides the callback name would fail the
        // test.
        assertEquals("{\"callback_function_name\":\"onShareToMessengerUnknow\"}", await(1).toString());
    }

    @Test
    public void aLinkOpensOnlyWhereSomethingTakesIt() {
        // Nothing on the device resolves an https view intent yet, so gotoLink starts no activity.
        CGDynamiclinkUnityWrapper.gotoLink("https://shop.example/offer");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an activity whose filter takes VIEW intents with https data in the default
        // category, so the same link now resolves.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Any exception is rethrown as an assertion failure. The finally block removes the package
        // so later tests again have no https handler.
        try {
            CGDynamiclinkUnityWrapper.gotoLink("https://shop.example/offer");
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse("https://shop.example/offer"), opened.getData());
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            shadowOf(activity.getPackageManager()).removePackage("org.example.browser");
        }
    }

    /**
     * Waits for the message at this index and parses it. Indices count from the list cleared in
     * start, so await(2) needs three messages. On timeout the failure names the index and every
     * message received so far.
     */
    private JSONObject await(int index) throws JSONException {
        assertTrue("no Unity message " + index + " in " + unity, GameHost.waitFor(() -> unity.size() > index, 5000));
        return new JSONObject(unity.get(index));
    }
}
