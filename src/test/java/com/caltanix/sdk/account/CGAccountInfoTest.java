/*
 * Tests account data and credential flows on an installed SDK: account info and the binding list,
 * SMS codes, country calling codes, password reset by email or SMS, and password change. Most
 * tests create a fresh account through register, registerMobile or AccountCalls.guestLogin and
 * then wait on the AccountCalls delegate. getAccountInfo and verifyLoginAccountSocialBinding take
 * their own callbacks, which put either the result or an error code into an AtomicReference.
 * Emails and phone numbers are made unique with System.nanoTime.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AccountRoutes;

/** Account information, codes and passwords through CGAccount and the global presenter. */
@RunWith(RobolectricTestRunner.class)
public class CGAccountInfoTest {

    private final CGAccount account = CGAccount.getInstance();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
    }

    private static String email() {
        return "i" + System.nanoTime() + "@example.com";
    }

    @Test
    public void accountInfoAndTheBindingListFollowTheBindings() {
        String guest = AccountCalls.guestLogin();
        String email = email();
        AccountCalls calls = AccountCalls.listen();
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "pw1");
        account.bind(CGAccountType.Email, params);
        calls.await("onBindAccountSuccess");

        AtomicReference<Object> info = new AtomicReference<>();
        // Either the info or the error code goes into the same reference, so one wait covers both
        // outcomes.
        account.getAccountInfo((accountInfo, error) -> info.set(error != null ? error.getErrCode() : accountInfo));
        assertTrue(GameHost.waitFor(() -> info.get() != null, 10000));
        assertEquals(guest, ((CGAccountInfo) info.get()).getFpid());
        assertEquals(email, ((CGAccountInfo) info.get()).getEmail());
        assertEquals(guest, account.getCachedAccountInfo().getFpid());
        // After the email bind, the SDK's social binding list includes "email".
        assertTrue(CGDataControl.getSocialBindList().contains("email"));

        account.bindSocialInfo(true);
        // The detail is the isCallback flag as it was passed in, here true.
        assertEquals("true", calls.await("onBindSocialInfo"));

        AccountCalls.logout();
        info.set(null);
        account.getAccountInfo((accountInfo, error) -> info.set(error != null ? error.getErrCode() : accountInfo));
        // Logged out, the callback runs before getAccountInfo returns, so no wait is needed.
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), info.get());
    }

    @Test
    public void anSmsCodeForARegisteredNumberNeedsARegisteredNumber() {
        AccountCalls calls = AccountCalls.listen();
        // "3330000" plus up to three digits of nanoTime is a number nobody registered, so the
        // REGISTERED send type fails.
        account.sendSmsCode("3330000" + System.nanoTime() % 1000, "33", CGAccount.SEND_SMS_CODE_TYPE_REGISTERED);
        assertEquals(String.valueOf(CGError.MobileNotExist.getErrCode()), calls.await("onSendSmsCodeError"));
    }

    @Test
    public void countryCallingCodesComeAsAList() {
        AccountCalls calls = AccountCalls.listen();
        account.countryCallingCode();
        calls.await("onCountryCallingCodeSuccess");
        // The test expects the first entry of the list to be calling code "1" with a non-empty
        // name.
        assertEquals("1", calls.countries.get(0).csc);
        assertTrue(calls.countries.get(0).country_name.length() > 0);
    }

    @Test
    public void passwordResetByEmailNamesTheAccountAndAnUnknownEmailIsAnError() {
        AccountCalls.logout();
        String email = email();
        AccountCalls calls = AccountCalls.listen();
        account.register(email, "pw1");
        String fpid = calls.await("onLoginSuccess");

        account.resetPassword(email);
        // The pending callback names the account under reset by its fpid.
        assertEquals(fpid, calls.await("onResetPasswordPending"));
        account.resetPassword(email());
        assertEquals(String.valueOf(CGError.EmailNotFound.getErrCode()), calls.await("onResetPasswordError"));
    }

    @Test
    public void aMobilePasswordIsResetWithAnSmsCodeAndAWrongCodeIsAMobileResetError() {
        AccountCalls.logout();
        String phone = String.valueOf(2220000000L + System.nanoTime() % 1000000);
        AccountCalls calls = AccountCalls.listen();
        account.sendSmsCode(phone, "22", CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        calls.await("onSendSmsCodeSuccess");
        MobileLoginBean bean = new MobileLoginBean();
        bean.mobile = phone;
        bean.csc = "22";
        bean.code = AccountRoutes.smsCode("22", phone);
        bean.password = "old";
        account.registerMobile(bean);
        String fpid = calls.await("onLoginSuccess");
        AccountCalls.logout();

        calls = AccountCalls.listen();
        account.sendSmsCode(phone, "22", CGAccount.SEND_SMS_CODE_TYPE_REGISTERED);
        calls.await("onSendSmsCodeSuccess");
        // Chooses a code sure to differ from the issued one, so the first reset must fail.
        bean.code = "000000".equals(AccountRoutes.smsCode("22", phone)) ? "111111" : "000000";
        bean.password = "new";
        account.resetMobilePassword(bean);
        assertEquals(String.valueOf(CGError.VerificationCodeFailed.getErrCode()), calls.await("onResetMobilePasswordError"));

        bean.code = AccountRoutes.smsCode("22", phone);
        account.resetMobilePassword(bean);
        // A successful reset reports the account's fpid, and the new password logs in to the same
        // account.
        assertEquals(fpid, calls.await("onResetMobilePasswordSuccess"));
        account.loginMobile(phone, "22", "new");
        assertEquals(fpid, calls.await("onLoginSuccess"));
    }

    @Test
    public void aChangedPasswordIsTheOneThatLogsIn() {
        AccountCalls.logout();
        String email = email();
        AccountCalls calls = AccountCalls.listen();
        account.register(email, "pw1");
        String fpid = calls.await("onLoginSuccess");

        CGAccountGlobalPresenter.getInstance().changePassword("pw1", "pw2");
        // changePassword reports nothing to the delegate, so the test waits until the stub server
        // records a passport request with method change_password for this fpid.
        assertTrue(GameHost.waitFor(() -> stubserver.StubServer.get().received("/passport/").stream()
                .anyMatch(r -> "change_password".equals(r.param("method")) && fpid.equals(r.param("fpid"))), 10000));
        // Lets the change request's handling finish before the logout runs.
        GameHost.settle();
        AccountCalls.logout();

        calls = AccountCalls.listen();
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "pw1");
        account.login(CGAccountType.Email, params);
        // The old password is now refused and the new one logs in to the same fpid.
        assertEquals(String.valueOf(CGError.WrongPassword.getErrCode()), calls.await("onLoginError"));
        params.put("password", "pw2");
        account.login(CGAccountType.Email, params);
        assertEquals(fpid, calls.await("onLoginSuccess"));
    }

    @Test
    public void socialVerificationNeedsALoggedInUser() {
        AccountCalls.logout();
        AtomicReference<Object> result = new AtomicReference<>();
        account.verifyLoginAccountSocialBinding(CGAccountType.Google, new com.caltanix.sdk.CGCallback() {
            @Override
            public void onSuccess(org.json.JSONObject data) {
                result.set(data);
            }

            @Override
            public void onError(CGError error) {
                result.set(error.getErrCode());
            }
        });
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), result.get());
        // The session object remains after logout, but it holds no fpid.
        assertNull(account.getSession().getFpid());
    }
}
