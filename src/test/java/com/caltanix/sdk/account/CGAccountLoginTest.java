/*
 * Covers logging in and out through CGAccount the way the game calls it. Before each test the SDK
 * is installed and any user is logged out, so every test starts logged out. Tests check delegate
 * callbacks through AccountCalls, session fields, ContextConstantUtils values and the requests the
 * stub server recorded. Welcome-popup tests advance Robolectric's main looper by fixed durations
 * to reach the times the popup shows and hides. The callback helper at the end is package-visible,
 * and CGAccountBindTest reuses it for code requests.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AccountRoutes;
import stubserver.CgidRoutes;
import stubserver.StubServer;

/** Logging in and out through CGAccount, as the game's C# side calls it, against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CGAccountLoginTest {

    private final CGAccount account = CGAccount.getInstance();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        AccountCalls.logout();
    }

    private static String email() {
        return "u" + System.nanoTime() + "@example.com";
    }

    /**
     * Pairs alternating keys and values and expects an even count, e.g.
     * ("email","a","password","b") gives {email=a, password=b}.
     */
    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void guestLoginReachesTheDelegateAndTheUserLoginFanOut() {
        List<String> fanOut = new CopyOnWriteArrayList<>();
        // A temporary module that collects the uids the SDK fans out on login; the finally block
        // removes it so later tests don't feed it.
        CGDataControl.putEnabledModule("account_test_listener", new BaseModule() {
            @Override
            public void initialize(JSONObject parameter) {
            }

            @Override
            public void onUserLogin(String uid) {
                fanOut.add(uid);
            }
        });
        try {
            AccountCalls calls = AccountCalls.listen();
            account.login(CGAccountType.Express);
            String fpid = calls.await("onLoginSuccess");

            assertTrue(account.isUserLoggedIn());
            assertEquals(CGAccountType.Express, account.getSession().getAccountType());
            assertEquals(fpid, account.getSession().getFpid());
            // The login copies the session key into ContextConstantUtils.
            assertEquals(account.getSession().getSessionKey(), ContextConstantUtils.getSessionKey());
            // The stub server maps this session key to the same fpid, so the server issued the key
            // for this user.
            assertEquals(fpid, AccountRoutes.fpidOfSession(account.getSession().getSessionKey()));
            // The fan-out to modules may arrive later than the delegate callback, so the test
            // polls for it.
            assertTrue(GameHost.waitFor(() -> fanOut.contains(fpid), 5000));
            assertEquals(fpid, ContextConstantUtils.getUserId());
        } finally {
            CGDataControl.getEnabledModules().remove("account_test_listener");
        }
    }

    @Test
    public void aLoginShowsTheWelcomeWithTheGuestsFpidTwoSecondsLater() {
        String fpid = AccountCalls.guestLogin();
        // 2100 ms takes the looper just past the two-second delay before the welcome shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String text = ((TextView) popup.getContentView().findViewById(
                GameHost.start().getResources().getIdentifier("fp__account_login_welcome_msg", "id", GameHost.start().getPackageName()))).getText().toString();
        assertTrue(text, text.contains(fpid));
        // After another 3.1 seconds the popup has closed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(popup.isShowing());
    }

    @Test
    public void theWelcomeShowsAnEmailWithADollarSignAsItIs() {
        // In Java replacement strings "$1" means a group reference, so an email containing it
        // checks that the welcome text shows it literally.
        String email = "cash$1" + email();
        AccountCalls calls = AccountCalls.listen();
        account.register(email, "secret1");
        calls.await("onLoginSuccess");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String text = ((TextView) popup.getContentView().findViewById(
                GameHost.start().getResources().getIdentifier("fp__account_login_welcome_msg", "id", GameHost.start().getPackageName()))).getText().toString();
        assertTrue(text, text.contains(email));
    }

    @Test
    public void aNewGuestAccountIsAnotherAccountAndStaysTheDevicesGuest() {
        String first = AccountCalls.guestLogin();
        // Each guestLogin creates a new express account, so the two fpids differ.
        String second = AccountCalls.guestLogin();
        assertNotEquals(first, second);

        AccountCalls.logout();
        AccountCalls calls = AccountCalls.listen();
        account.login(CGAccountType.Express);
        // A plain Express login afterwards returns the second account, which is now the device's
        // guest.
        assertEquals(second, calls.await("onLoginSuccess"));
    }

    @Test
    public void emailRegistrationLogsInAndTheEmailLogsInAgainAfterLogout() {
        String email = email();
        AccountCalls calls = AccountCalls.listen();
        account.register(email, "secret1");
        String fpid = calls.await("onLoginSuccess");
        assertEquals(CGAccountType.Email, account.getSession().getAccountType());
        assertEquals(email, account.getSession().getEmail());

        account.logout();
        calls.await("onLogout");
        assertFalse(account.isUserLoggedIn());
        // The session object remains after logout, but its fpid is cleared.
        assertNull(account.getSession().getFpid());

        account.login(CGAccountType.Email, params("email", email, "password", "secret1"));
        assertEquals(fpid, calls.await("onLoginSuccess"));
    }

    @Test
    public void aWrongPasswordOrAnUnknownEmailIsALoginError() {
        String email = email();
        AccountCalls calls = AccountCalls.listen();
        account.register(email, "secret1");
        calls.await("onLoginSuccess");
        account.logout();
        calls.await("onLogout");

        account.login(CGAccountType.Email, params("email", email, "password", "wrong"));
        assertEquals(String.valueOf(CGError.WrongPassword.getErrCode()), calls.await("onLoginError"));
        account.login(CGAccountType.Email, params("email", email(), "password", "secret1"));
        assertEquals(String.valueOf(CGError.EmailNotFound.getErrCode()), calls.await("onLoginError"));
        assertFalse(account.isUserLoggedIn());
    }

    @Test
    public void mobileRegistrationWithAnSmsCodeThenLoginWithThePassword() {
        // Adds nanoTime's low six digits to a fixed base, giving a number that earlier runs are
        // unlikely to have registered.
        String phone = String.valueOf(5550000000L + System.nanoTime() % 1000000);
        AccountCalls calls = AccountCalls.listen();
        account.sendSmsCode(phone, "1", CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        assertEquals(phone, calls.await("onSendSmsCodeSuccess"));

        MobileLoginBean bean = new MobileLoginBean();
        bean.mobile = phone;
        bean.csc = "1";
        bean.code = AccountRoutes.smsCode("1", phone);
        bean.password = "secret2";
        account.registerMobile(bean);
        String fpid = calls.await("onLoginSuccess");
        assertEquals(CGAccountType.Mobile, account.getSession().getAccountType());
        assertEquals(phone, account.getSession().getMobile());

        account.logout();
        calls.await("onLogout");
        account.loginMobile(phone, "1", "secret2");
        assertEquals(fpid, calls.await("onLoginSuccess"));
    }

    @Test
    public void autoLoginOpensTheStoredSessionAfterTheServerChecksIt() {
        String fpid = AccountCalls.guestLogin();
        String sessionKey = account.getSession().getSessionKey();
        // Clears the recorded requests, so index 0 below is the first passport request made by the
        // auto-login.
        StubServer.get().clearReceived();
        AccountCalls calls = AccountCalls.listen();

        // With no arguments, login reuses the stored session once the server answers
        // check_session, and keeps the same session key.
        account.login();
        assertEquals(fpid, calls.await("onLoginSuccess"));
        assertEquals(sessionKey, account.getSession().getSessionKey());
        assertEquals("check_session", StubServer.get().received("/passport/server_api.php").get(0).param("method"));

        account.logout();
        calls.await("onLogout");
        account.login();
        // After logout no stored session remains, so login has no account type to use.
        assertEquals(String.valueOf(CGError.UnknownAccountType.getErrCode()), calls.await("onLoginError"));
    }

    @Test
    public void logoutEndsTheSessionAndWithoutAUserNothingIsCalled() {
        AccountCalls.guestLogin();
        AccountCalls calls = AccountCalls.listen();
        account.logout();
        calls.await("onLogout");
        assertFalse(account.isUserLoggedIn());
        assertNull(CGAccount.getInstance().getCachedAccountInfo());

        account.logout();
        GameHost.settle();
        // await removed the first onLogout, so an empty list shows that the second logout, with no
        // user, called nothing.
        assertTrue(calls.calls.isEmpty());
    }

    @Test
    public void emailCodeLoginCreatesTheAccountOnceAndNeedsALoggedOutUser() {
        String email = email();
        AccountCalls calls = AccountCalls.listen();
        AtomicReference<String> sent = new AtomicReference<>();
        account.requestLoginEmailVerificationCode(email, 6, callback(sent));
        assertTrue(GameHost.waitFor(() -> sent.get() != null, 10000));
        assertEquals("sent", sent.get());
        // The issued code has the length that was requested.
        assertEquals(6, AccountRoutes.emailCode(email).length());

        account.loginWithEmailCode(email, AccountRoutes.emailCode(email));
        String fpid = calls.await("onLoginSuccess");
        assertEquals(CGAccountType.Email_Social, account.getSession().getAccountType());

        sent.set(null);
        account.requestLoginEmailVerificationCode(email, 6, callback(sent));
        // Already logged in, the request fails before it returns, so the value is read without a
        // wait.
        assertEquals("failed:" + CGError.UserAlreadyLoggedIn.getErrCode(), sent.get());

        account.logout();
        calls.await("onLogout");
        sent.set(null);
        account.requestLoginEmailVerificationCode(email, 4, callback(sent));
        assertTrue(GameHost.waitFor(() -> sent.get() != null, 10000));
        // "0000000" has seven digits while four were requested, so it cannot match the issued
        // code.
        account.loginWithEmailCode(email, "0000000");
        assertEquals(String.valueOf(CGError.VerificationCodeFailed.getErrCode()), calls.await("onLoginError"));
        account.loginWithEmailCode(email, AccountRoutes.emailCode(email));
        // The same fpid as the first login shows that the account was created only once.
        assertEquals(fpid, calls.await("onLoginSuccess"));
    }

    @Test
    public void cgidLoginTakesOnlyACodeTheCgidServerHandedOut() throws Exception {
        JSONObject web = CgidRoutes.signIn("Cy");
        String uid = web.getString("cgid");
        AccountCalls calls = AccountCalls.listen();
        // A token the cgid server never issued is rejected.
        account.login(CGAccountType.Cgid, params("uid", uid, "access_token", "anything"));
        assertEquals(String.valueOf(CGError.InvalidPlatformToken.getErrCode()), calls.await("onLoginError"));

        account.login(CGAccountType.Cgid, params("uid", uid, "access_token", web.getString("code")));
        calls.await("onLoginSuccess");
        // The session's snsId is "cgid:" followed by the uid.
        assertEquals("cgid:" + uid, account.getSession().getSnsId());
    }

    @Test
    public void anExceptionReportedAfterALoginCarriesTheUser() {
        String fpid = AccountCalls.guestLogin();
        Exception boom = new IllegalStateException("boom");
        CGSdk.reportExceptionToCrashlytics(boom);
        List<FirebaseCrashlytics.Report> reports = FirebaseCrashlytics.getInstance().getReports();
        // The report list is read from its end, so the report just sent is the one checked.
        FirebaseCrashlytics.Report last = reports.get(reports.size() - 1);
        assertSame(boom, last.exception);
        assertEquals(fpid, last.userId);
        assertEquals(ContextConstantUtils.getSdkVersion(), last.customKeys.get("cg_sdk_version"));
    }

    @Test
    public void playGamesFirstLoginWithoutAPlayGamesSignInAsksForTheLoginUi() {
        AccountCalls calls = AccountCalls.listen();
        account.loginWithPGSPrior();
        // Without a Play Games sign-in, the status asks for the login UI and isBinded is false.
        assertEquals(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI + ":false", calls.await("onSwitchPGSAccountStatus"));
    }

    /**
     * Success stores "sent" and failure stores "failed:" followed by the error code.
     */
    static CGResultCallback<Void> callback(AtomicReference<String> result) {
        return new CGResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                result.set("sent");
            }

            @Override
            public void onFailed(CGError error) {
                result.set("failed:" + error.getErrCode());
            }
        };
    }
}
