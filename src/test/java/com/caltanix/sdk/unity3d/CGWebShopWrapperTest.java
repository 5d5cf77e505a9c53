/*
 * Drives the web shop wrapper the way the game's Unity side does, recording every raw JSON string
 * handed to the delegate and reading each session's state from the stub server. Each test starts a
 * shop session by opening its login link or fetching its QR code. It then calls the wrapper, waits
 * for the named callback, and compares the callback's error code and the server's session state.
 * Setup installs the host and the recording delegate, and teardown withdraws CAMERA, clears the
 * delegate and logs out, so each test begins without a player.
 */
package com.caltanix.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.example.DeviceUser;
import com.caltanix.example.GameDevice;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.AccountCalls;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.zxing.client.android.camera.CaptureDecoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;
import stubserver.WebShopRoutes;

/**
 * The web shop from the game's C# side (CGWebShopWrapper with its Unity callback as a proxy): a shop page's login
 * link reaching the game through a short link, authorizing or declining the shop's session, scanning its QR code,
 * and opening the shop for the logged-in player.
 */
@RunWith(RobolectricTestRunner.class)
public class CGWebShopWrapperTest {

    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * A copy-on-write list lets find iterate while the delegate adds results.
     */
    private final List<String> unity = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        CGWebShopWrapper.setDelegate((CGSDKUnityCallBack) unity::add);
    }

    @After
    public void reset() {
        // Undoes the CAMERA grant made in the QR scanner test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        CGWebShopWrapper.setDelegate(null);
        AccountCalls.logout();
    }

    /** Waits for Unity's next result of a callback name and returns it. */
    private JSONObject await(String name) throws Exception {
        // Waits up to 15 seconds. The result is then removed, so a later await for the same name
        // gets a newer callback and not this one.
        GameHost.waitFor(() -> find(name) != null, 15000);
        String json = find(name);
        if (json == null) {
            fail("no " + name + "; results: " + unity);
        }
        unity.remove(json);
        return new JSONObject(json);
    }

    private String find(String name) {
        for (String json : unity) {
            // Matches the quoted name anywhere in the JSON, not only as a key. The first match in
            // arrival order wins.
            if (json.contains("\"" + name + "\"")) {
                return json;
            }
        }
        return null;
    }

    private static int errorCode(JSONObject result) throws Exception {
        // Gives 0 when there is no "error" field. Otherwise "error" holds a JSON string whose
        // errorCode is read, so 0 stands for both success and a missing error.
        return result.has("error") ? new JSONObject(result.getString("error")).getInt("errorCode") : 0;
    }

    /** The session the shop page opened, as the game received it. */
    private String openShopLoginLink() throws Exception {
        GameDevice.openLink(StubServer.get().baseUrl() + "/webshop/login");
        JSONObject received = await("OnReceiveAuthorizationWithPayload");
        // Only drained, so this second callback doesn't linger among the recorded results.
        await("OnReceiveNeedAuthorizationLink");
        // The payload is itself a JSON string, parsed again to reach its session field.
        return new JSONObject(received.getString("payload")).getString("session");
    }

    private static String sessionState(String session) {
        for (String s : WebShopRoutes.sessions()) {
            // Server entries read "<session> <rest>". For session "abc" and entry "abc 4 p1", this
            // returns "4 p1", and it returns null when no entry matches.
            if (s.startsWith(session + " ")) {
                return s.substring(session.length() + 1);
            }
        }
        return null;
    }

    @Test
    public void theShopsLoginLinkAuthorizesTheLoggedInPlayerOnce() throws Exception {
        String fpid = AccountCalls.guestLogin();
        String session = openShopLoginLink();
        // A freshly opened session holds state "0 null".
        assertEquals("0 null", sessionState(session));

        CGWebShopWrapper.authorizeUserWithParam("{\"item\":7}");
        assertEquals(0, errorCode(await("OnAuthorizeUserResult")));
        // Authorizing stores the player's fpid on the session.
        assertEquals("4 " + fpid, sessionState(session));
        List<StubServer.Request> sent = StubServer.get().received("/webshop/session/set_fpid");
        // Reads the last set_fpid request, because earlier calls may have sent others. The JSON
        // parameter reaches the server unchanged as sdk_data.
        assertEquals("{\"item\":7}", sent.get(sent.size() - 1).param("sdk_data"));

        // The session was used up.
        CGWebShopWrapper.authorizeUser();
        // A second authorize on the same session answers 1355 and not 0.
        assertEquals(1355, errorCode(await("OnAuthorizeUserResult")));
    }

    @Test
    public void authorizingNeedsALoggedInPlayerAndADeclinedSessionIsClosed() throws Exception {
        AccountCalls.logout();
        String session = openShopLoginLink();
        CGWebShopWrapper.authorizeUser();
        // With no player, the session is left untouched.
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), errorCode(await("OnAuthorizeUserResult")));
        assertEquals("0 null", sessionState(session));

        CGWebShopWrapper.cancelAuthorizeUser();
        assertEquals(0, errorCode(await("OnCancelAuthorizeUserResult")));
        // Declining moves the session to "3 null".
        assertEquals("3 null", sessionState(session));

        AccountCalls.guestLogin();
        CGWebShopWrapper.authorizeUser();
        // Once declined, the session can't be authorized even with a player logged in, and its
        // state stays "3 null".
        assertTrue(errorCode(await("OnAuthorizeUserResult")) != 0);
        assertEquals("3 null", sessionState(session));
    }

    @Test
    public void scanningTheShopsQrCodeMarksItsSessionScanned() throws Exception {
        String code;
        try (InputStream in = new URL(StubServer.get().baseUrl() + "/webshop/qr").openStream()) {
            // The QR endpoint returns Base64 text whose decoded JSON carries the session.
            code = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String session = new JSONObject(new String(java.util.Base64.getDecoder().decode(code), StandardCharsets.UTF_8)).getString("session");

        CGWebShopWrapper.openQRCodeScanner();
        // With CAMERA not granted, the scanner answers 2230.
        assertEquals(2230, errorCode(await("OnOpenQRCodeScannerResult")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        CGWebShopWrapper.openQRCodeScanner();
        // Lets the scanner come up before the code is fed to its decoder.
        GameHost.settle();
        CaptureDecoder.showCode(code);
        assertEquals(0, errorCode(await("OnOpenQRCodeScannerResult")));
        assertEquals("1 null", sessionState(session));
    }

    @Test
    public void openingTheShopOpensItsLinkForThePlayer() throws Exception {
        String fpid = AccountCalls.guestLogin();
        // The result is dropped here. The check below reads the screen opened after openWebShop.
        DeviceUser.lastOpenedScreen();
        CGWebShopWrapper.openWebShop("{\"tab\":\"gems\"}");
        assertEquals(0, errorCode(await("OnOpenWebshopResult")));
        GameHost.settle();
        Intent opened = DeviceUser.lastOpenedScreen();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri link = opened.getData();
        assertTrue(link.toString().startsWith(StubServer.get().baseUrl() + "/webshop/shop"));
        // The opened link's session_id names a session already authorized for this player.
        assertEquals("4 " + fpid, sessionState(link.getQueryParameter("session_id")));
        // Checks every callback still recorded, not just the one awaited.
        assertFalse(unity.toString().contains("error"));
    }
}
