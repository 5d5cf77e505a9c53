/*
 * Drives CGAccount's Facebook and Play Games flows against the stub server, with DeviceUser
 * choosing which social account the sign-in helper hands back. Each test starts installed and
 * logged out, and clears both picked accounts afterwards, so a test that picks nothing meets a
 * cancelled sign-in. Callbacks are read through AccountCalls, whose await, as these tests use it,
 * returns the fpid on success and the error code on failure.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.DeviceUser;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.unity3d.CGAccountWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Logging in with, binding and checking Facebook and Play Games accounts through CGAccount: the social module's
 * helpers sign the account in that the device's user picks, and the passport stand-in checks their tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class CGAccountSocialTest {

    /**
     * The singleton is shared by every test, so its session carries over unless start and signOut
     * log it out.
     */
    private final CGAccount account = CGAccount.getInstance();

    @Before
    public void start() {
        // Install must answer onSuccess before any account call; the logout then clears a session
        // an earlier test left behind.
        assertEquals("onSuccess", GameHost.install());
        AccountCalls.logout();
    }

    @After
    public void signOut() {
        AccountCalls.logout();
        // A null pick leaves the sign-in helper with no account, which
        // facebookLoginWithNoAccountPickedIsCancelled relies on.
        DeviceUser.pickAccount("facebook", null);
        DeviceUser.pickAccount("playgames", null);
    }

    @Test
    public void facebookLoginSignsInThePickedAccountAndLogoutSignsOutOfFacebook() {
        // The nanoTime suffix gives each run a Facebook user the stub has not seen, so the login
        // makes a new game account.
        DeviceUser.pickAccount("facebook", "fb-" + System.nanoTime());
        AccountCalls calls = AccountCalls.listen();
        account.login(CGAccountType.Facebook);
        String fpid = calls.await("onLoginSuccess");
        assertEquals(CGAccountType.Facebook, account.getSession().getAccountType());
        // The social id carries the "fb:" prefix ahead of the Facebook user.
        assertTrue(account.getSession().getSnsId().startsWith("fb:"));

        account.logout();
        calls.await("onLogout");
        // Logout must also drop Facebook's own access token, not only the SDK session.
        assertFalse(com.facebook.AccessToken.isCurrentAccessTokenActive());
        account.login(CGAccountType.Facebook);
        // Logging in again with the same picked user must land on the same fpid, so the social
        // link outlives the logout.
        assertEquals(fpid, calls.await("onLoginSuccess"));
    }

    @Test
    public void facebookLoginWithNoAccountPickedIsCancelled() {
        AccountCalls calls = AccountCalls.listen();
        account.login(CGAccountType.Facebook);
        assertEquals(String.valueOf(CGError.FacebookUserCanceledAction.getErrCode()), calls.await("onLoginError"));
        assertFalse(account.isUserLoggedIn());
    }

    @Test
    public void playGamesFirstBindsANewPlayerToAGuestThenLogsThatPlayerBackIn() {
        DeviceUser.pickAccount("playgames", "pgs-" + System.nanoTime());
        // With a player picked, the wrapper must report that a silent Google login is possible.
        assertTrue(CGAccountWrapper.canGoogleSilentLogin());
        AccountCalls calls = AccountCalls.listen();
        account.loginWithPGSPrior();
        String fpid = calls.await("onLoginSuccess");
        // Strips the "google-pgs:" prefix from the social id, e.g. "google-pgs:X" gives "X", the
        // player id the report must carry.
        String playerId = account.getSession().getSnsId().substring("google-pgs:".length());

        account.logout();
        calls.await("onLogout");
        account.loginWithPGSPrior();
        assertEquals(fpid, calls.await("onLoginSuccess"));
        assertEquals(CGAccountType.Googlepgs, account.getSession().getAccountType());
        // The report is sent in the background, so this polls for up to 10 seconds for a passport
        // request with method report_user_extra_social naming this fpid and player and carrying an
        // auth code.
        assertTrue("the player's auth code reported", GameHost.waitFor(() -> {
            for (StubServer.Request request : StubServer.get().received("/passport/")) {
                if ("report_user_extra_social".equals(request.param("method")) && fpid.equals(request.param("fpid"))
                        && playerId.equals(request.param("player_id")) && request.param("auth_code") != null) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    @Test
    public void aBoundFacebookAccountVerifiesAndAnotherGuestTryingToBindItLogsInToIt() {
        String owner = AccountCalls.guestLogin();
        DeviceUser.pickAccount("facebook", "fb-" + System.nanoTime());
        AccountCalls calls = AccountCalls.listen();
        account.bind(CGAccountType.Facebook);
        assertEquals(owner, calls.await("onBindAccountSuccess"));
        // The callback may run on another thread, so its result goes through an AtomicReference as
        // "fpid:isVerify" or "error:code".
        AtomicReference<String> verified = new AtomicReference<>();
        account.verifyLoginAccountSocialBinding(CGAccountType.Facebook, new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                verified.set(data.optString("fpid") + ":" + data.optBoolean("isVerify"));
            }

            @Override
            public void onError(CGError error) {
                verified.set("error:" + error.getErrCode());
            }
        });
        assertTrue(GameHost.waitFor(() -> verified.get() != null, 10000));
        // Verifying the bound account must name the owner's fpid with isVerify true.
        assertEquals(owner + ":true", verified.get());

        // A second guest login must give a different account, so the next call targets a Facebook
        // user that another account owns.
        assertNotEquals(owner, AccountCalls.guestLogin());
        calls = AccountCalls.listen();
        account.tryBindElseLogin(CGAccountType.Facebook);
        // The answer "false:" plus the owner's fpid means no bind happened and the session moved
        // to the owning account.
        assertEquals("false:" + owner, calls.await("onBindOrLoginSuccess"));
    }
}
