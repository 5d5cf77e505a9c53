/*
 * Binds a second login method to a logged-in account, and runs bind-or-login. Most tests first log
 * in a fresh guest with AccountCalls.guestLogin, then call CGAccount and wait for the delegate
 * callback. Each callback's detail is an fpid, a flag followed by an fpid, or an error code, so
 * outcomes are compared with the guest's or the owner's fpid. Email addresses and phone numbers
 * are built from System.nanoTime, so each test works with accounts no other test has touched.
 * Verification codes are read back from the stub server's routes.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.api.CGSIDAccountService;
import com.caltanix.sdk.api.model.CGSIDCode;
import com.caltanix.sdk.service.ServiceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AccountRoutes;
import stubserver.CgidRoutes;

/** Binding a second login method to the logged-in account, and bind-or-login, through CGAccount. */
@RunWith(RobolectricTestRunner.class)
public class CGAccountBindTest {

    private final CGAccount account = CGAccount.getInstance();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
    }

    private static String email() {
        return "b" + System.nanoTime() + "@example.com";
    }

    private static Map<String, String> emailPassword(String email, String password) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);
        map.put("password", password);
        return map;
    }

    /** Registers an email account, logs it out, and returns its fpid. */
    private String registered(String email, String password) {
        AccountCalls.logout();
        AccountCalls calls = AccountCalls.listen();
        // Registering logs the new account in, so onLoginSuccess carries the owner's fpid. The
        // account is logged out again so that the caller can log in a guest and then try this
        // email.
        account.register(email, password);
        String fpid = calls.await("onLoginSuccess");
        account.logout();
        calls.await("onLogout");
        return fpid;
    }

    @Test
    public void anEmailBoundToTheGuestLogsInToTheGuestsAccount() {
        String guest = AccountCalls.guestLogin();
        String email = email();
        AccountCalls calls = AccountCalls.listen();
        account.bind(CGAccountType.Email, emailPassword(email, "pw1"));
        // A successful bind reports the current user's fpid. Equality with the guest shows the
        // email was added to the guest's account and no new account was made.
        assertEquals(guest, calls.await("onBindAccountSuccess"));
        assertEquals(email, account.getSession().getEmail());

        account.logout();
        calls.await("onLogout");
        account.login(CGAccountType.Email, emailPassword(email, "pw1"));
        // Logging in with the bound email after logout lands on the guest's account.
        assertEquals(guest, calls.await("onLoginSuccess"));
    }

    @Test
    public void bindingWithoutALoggedInUserIsAnError() {
        AccountCalls.logout();
        AccountCalls calls = AccountCalls.listen();
        account.bind(CGAccountType.Email, emailPassword(email(), "pw1"));
        // AccountCalls records errors as "name:code", so the code is compared in its string form.
        assertEquals(String.valueOf(CGError.UserNotLoggedIn.getErrCode()), calls.await("onBindAccountError"));
    }

    @Test
    public void anEmailOfAnotherAccountIsNotBoundAndTheGuestStaysLoggedIn() throws Exception {
        String email = email();
        // The owner is registered before the guest logs in, because registered ends by logging the
        // owner out.
        String owner = registered(email, "pw1");
        String guest = AccountCalls.guestLogin();
        AccountCalls calls = AccountCalls.listen();

        account.bind(CGAccountType.Email, emailPassword(email, "pw1"));
        assertEquals(String.valueOf(CGError.AccountBoundToOther.getErrCode()), calls.await("onBindAccountError"));
        // The error's extra JSON names, under bound_id, the account that already owns the email.
        assertEquals(owner, new JSONObject(CGError.AccountBoundToOther.getExtra()).getString("bound_id"));
        assertEquals(guest, account.getSession().getFpid());
        assertTrue(account.isUserLoggedIn());
    }

    @Test
    public void aMobileNumberIsBoundWithItsSmsCode() {
        String guest = AccountCalls.guestLogin();
        // Adds the low six digits of nanoTime to a fixed base, e.g. 4440000000 + 123456 =
        // 4440123456, so runs rarely reuse a number.
        String phone = String.valueOf(4440000000L + System.nanoTime() % 1000000);
        AccountCalls calls = AccountCalls.listen();
        account.sendSmsCode(phone, "44", CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        calls.await("onSendSmsCodeSuccess");

        MobileLoginBean bean = new MobileLoginBean();
        bean.mobile = phone;
        bean.csc = "44";
        // Chooses a code sure to differ from the one issued: "111111" if the issued code is
        // "000000", otherwise "000000".
        bean.code = "000000".equals(AccountRoutes.smsCode("44", phone)) ? "111111" : "000000";
        bean.password = "pw3";
        account.bindMobile(bean);
        assertEquals(String.valueOf(CGError.VerificationCodeFailed.getErrCode()), calls.await("onBindAccountError"));

        // The same bean is sent again, this time with the code the route actually issued.
        bean.code = AccountRoutes.smsCode("44", phone);
        account.bindMobile(bean);
        assertEquals(guest, calls.await("onBindAccountSuccess"));
        assertEquals(phone, account.getSession().getMobile());
    }

    @Test
    public void anEmailCodeBindsTheEmailToTheGuest() {
        String guest = AccountCalls.guestLogin();
        String email = email();
        AccountCalls calls = AccountCalls.listen();
        AtomicReference<String> sent = new AtomicReference<>();
        // The shared callback stores "sent" on success or "failed:<code>" on failure. The request
        // completes later, so the test polls for it.
        account.requestBindEmailVerificationCode(email, 6, CGAccountLoginTest.callback(sent));
        assertTrue(GameHost.waitFor(() -> sent.get() != null, 10000));

        account.bindWithEmailCode(email, AccountRoutes.emailCode(email));
        assertEquals(guest, calls.await("onBindAccountSuccess"));
        // Binding by email code turns the session's account type into Email_Social.
        assertEquals(CGAccountType.Email_Social, account.getSession().getAccountType());

        AccountCalls.logout();
        sent.set(null);
        account.requestBindEmailVerificationCode(email, 6, CGAccountLoginTest.callback(sent));
        // Logged out, the request fails before it returns: the value is read without any wait.
        assertEquals("failed:" + CGError.UserNotLoggedIn.getErrCode(), sent.get());
    }

    @Test
    public void emailCodeBindOrLoginBindsAFreeEmailAndSwitchesToTheOwnerOfATakenOne() {
        String guest = AccountCalls.guestLogin();
        String free = email();
        AccountCalls calls = AccountCalls.listen();
        AtomicReference<String> sent = new AtomicReference<>();
        account.requestBindOrLoginEmailVerificationCode(free, 6, CGAccountLoginTest.callback(sent));
        assertTrue(GameHost.waitFor(() -> sent.get() != null, 10000));
        assertEquals("sent", sent.get());
        account.bindOrLoginWithEmailCode(free, AccountRoutes.emailCode(free));
        // The detail's first part is isBinded; true means the free email was bound to the current
        // guest.
        assertEquals("true:" + guest, calls.await("onBindOrLoginSuccess"));

        String taken = email();
        String owner = registered(taken, "pw1");
        // A new guest now tries an email that the owner already holds, so the call logs in to the
        // owner instead, isBinded is false, and the session switches.
        AccountCalls.guestLogin();
        calls = AccountCalls.listen();
        sent.set(null);
        account.requestBindOrLoginEmailVerificationCode(taken, 6, CGAccountLoginTest.callback(sent));
        assertTrue(GameHost.waitFor(() -> sent.get() != null, 10000));
        account.bindOrLoginWithEmailCode(taken, AccountRoutes.emailCode(taken));
        assertEquals("false:" + owner, calls.await("onBindOrLoginSuccess"));
        assertEquals(owner, account.getSession().getFpid());
    }

    @Test
    public void theConfirmVariantAsksBeforeSwitchingToTheOwnerOfATakenEmail() {
        String taken = email();
        String owner = registered(taken, "pw1");
        String guest = AccountCalls.guestLogin();
        AccountCalls calls = AccountCalls.listen();
        AtomicReference<String> sent = new AtomicReference<>();
        account.requestBindOrLoginEmailVerificationCode(taken, 6, CGAccountLoginTest.callback(sent));
        assertTrue(GameHost.waitFor(() -> sent.get() != null, 10000));

        account.bindOrLoginWithAgainConfirmLoginEmailCode(taken, AccountRoutes.emailCode(taken));
        // The confirm variant reports the owner's fpid and stops there, leaving the guest's
        // session in place until the game answers.
        assertEquals(owner, calls.await("onBindOrLoginWithAgainConfirmEmail"));
        assertEquals(guest, account.getSession().getFpid());

        // Passing true accepts the switch, and only then does the login to the owner complete.
        account.emailAgainConfirmLogin(true);
        assertEquals("false:" + owner, calls.await("onBindOrLoginSuccess"));
        assertEquals(owner, account.getSession().getFpid());
    }

    @Test
    public void tryBindElseLoginCgidBindsAFreeIdAndLogsInToTheOwnerOfABoundOne() throws Exception {
        String first = AccountCalls.guestLogin();
        // Returns a cgid together with a code the cgid routes issued for it.
        JSONObject web = CgidRoutes.signIn("Di");
        String cgid = web.getString("cgid");
        AccountCalls calls = AccountCalls.listen();
        account.tryBindElseLoginCgid(cgid, web.getString("code"));
        assertEquals("true:" + first, calls.await("onBindOrLoginSuccess"));

        AccountCalls.guestLogin();
        calls = AccountCalls.listen();
        // The cgid is now bound to the first guest, so a second guest using it is logged in to the
        // first account.
        account.tryBindElseLoginCgid(cgid, web.getString("code"));
        assertEquals("false:" + first, calls.await("onBindOrLoginSuccess"));
        assertEquals(first, account.getSession().getFpid());
    }

    @Test
    public void bindOrLoginNeedsALoggedInUserAndAnotherTypeThanGuest() {
        AccountCalls.guestLogin();
        AccountCalls calls = AccountCalls.listen();
        // Express is the guest type, so bind-or-login with it is refused.
        account.tryBindElseLogin(CGAccountType.Express);
        assertEquals(String.valueOf(CGError.FailedToBindWithSocialID.getErrCode()), calls.await("onBindOrLoginError"));

        AccountCalls.logout();
        calls = AccountCalls.listen();
        // With no user logged in, bind-or-login is refused with the same error even for a
        // non-guest type.
        account.bindOrLoginWithConfirm(CGAccountType.Google);
        assertEquals(String.valueOf(CGError.FailedToBindWithSocialID.getErrCode()), calls.await("onBindOrLoginError"));
    }

    @Test
    public void aCgsidCodeOfOneAccountSwitchesAnotherDeviceToIt() {
        CGSIDAccountService service = ServiceManager.get(CGSIDAccountService.class);
        String owner = AccountCalls.guestLogin();
        AtomicReference<Object> result = new AtomicReference<>();
        // For the logged-in account, the result carries a code, its social id and the owner's
        // fpid.
        service.getCGSIDCode(callback(result));
        assertTrue(GameHost.waitFor(() -> result.get() != null, 10000));
        CGSIDCode code = (CGSIDCode) result.get();
        assertEquals(owner, code.fpid);

        result.set(null);
        service.checkCGSIDBindStatus(callback(result));
        assertTrue(GameHost.waitFor(() -> result.get() != null, 10000));
        // No CGSID binding exists yet for this account, so the status check reports false.
        assertEquals(Boolean.FALSE, result.get());

        AccountCalls.guestLogin();
        AccountCalls calls = AccountCalls.listen();
        result.set(null);
        // A new guest using the first account's code is switched to the owner. This is reported as
        // a login (false) and not as a bind.
        service.trySwitchCGSID(code.cgsSocialId, code.cgsidCode, callback(result));
        assertEquals("false:" + owner, calls.await("onBindOrLoginSuccess"));
        assertEquals(owner, account.getSession().getFpid());
    }

    /**
     * The helper is generic so that one version serves both result types. Success stores the value
     * and failure stores the error code, so a waiting test sees a non-null value for either
     * outcome.
     */
    private static <T> CGResultCallback<T> callback(AtomicReference<Object> result) {
        return new CGResultCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.set(value);
            }

            @Override
            public void onFailed(CGError error) {
                result.set(error.getErrCode());
            }
        };
    }
}
