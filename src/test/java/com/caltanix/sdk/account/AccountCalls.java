package com.caltanix.sdk.account;

import static org.junit.Assert.fail;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;

import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's account delegate as its C# side sets it ({@code CGAccount.getInstance().setDelegate}): it keeps each
 * callback as "name:detail" (the session's fpid, the error's code, or the value passed), so that a test can wait
 * for one. {@link #guestLogin()} gives any test a logged-in user.
 */
public final class AccountCalls implements CGAccount.Delegate {

    /** The callbacks received, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The last country list received. */
    public volatile List<CountryCallingCodeBean> countries;
    /** The last social info received. */
    public volatile JSONArray socialInfo;

    /**
     * Sets a new delegate on the account module, as the game does.
     *
     * @return the delegate
     */
    public static AccountCalls listen() {
        // Each call replaces the account delegate. Only the newest AccountCalls receives
        // callbacks, and earlier instances stop filling their lists.
        AccountCalls calls = new AccountCalls();
        CGAccount.getInstance().setDelegate(calls);
        return calls;
    }

    /**
     * Installs the SDK if needed, logs out any user and logs in as a new guest (its own device guid, so its own
     * account), waiting for the login and the account info the SDK fetches after it.
     *
     * @return the new guest's fpid
     */
    public static String guestLogin() {
        GameHost.install();
        AccountCalls calls = listen();
        // Listening starts before this logout, so an onLogout entry may stay in the list. Only the
        // onLoginSuccess entry is consumed below.
        if (CGAccount.getInstance().isUserLoggedIn()) {
            CGAccount.getInstance().logout();
        }
        CGAccount.getInstance().createNewExpressAccount();
        String fpid = calls.await("onLoginSuccess");
        // The login callback can arrive before the account info fetch has finished. Waiting for
        // cached info carrying this fpid stops callers from reading the previous user's info.
        GameHost.waitFor(() -> CGAccount.getInstance().getCachedAccountInfo() != null
                && fpid.equals(CGAccount.getInstance().getCachedAccountInfo().getFpid()), 10000);
        return fpid;
    }

    /** Logs the user out if one is logged in. */
    public static void logout() {
        if (CGAccount.getInstance().isUserLoggedIn()) {
            // Only logged in users are logged out, because logout without a user produces no
            // callback and the await would fail.
            AccountCalls calls = listen();
            CGAccount.getInstance().logout();
            calls.await("onLogout");
        }
    }

    /**
     * Waits (bounded) for a callback and removes it from the list.
     *
     * @param name the callback's name, e.g. "onLoginSuccess"
     * @return its detail (fpid, error code, value), "" when it has none
     */
    public String await(String name) {
        // The result of waitFor is ignored. The second find decides, so a timeout fails with every
        // callback received so far listed.
        GameHost.waitFor(() -> find(name) != null, 15000);
        String call = find(name);
        if (call == null) {
            fail("no " + name + " came; calls: " + calls);
        }
        // Removing the entry lets the same name be awaited again later, for example a second
        // onLoginSuccess after logging back in.
        calls.remove(call);
        // The detail is everything after "name:". For "onBindOrLoginSuccess:true:abc" and the name
        // "onBindOrLoginSuccess", it returns "true:abc".
        return call.substring(name.length() + 1);
    }

    private String find(String name) {
        for (String call : calls) {
            // Matching the name plus the colon keeps await("onLogin") from taking an
            // "onLoginSuccess" entry.
            if (call.startsWith(name + ":")) {
                return call;
            }
        }
        return null;
    }

    private void add(String name, Object detail) {
        // A null detail is stored as "", so the entry still ends in the colon that find needs, and
        // await returns "".
        calls.add(name + ":" + (detail == null ? "" : detail));
    }

    private static String fpid(CGSessionBase session) {
        return session == null ? null : session.getFpid();
    }

    private static int code(CGError error) {
        // A null error is recorded as code 0.
        return error == null ? 0 : error.getErrCode();
    }

    @Override
    public void onLoginSuccess(CGSessionBase accountInfo) {
        add("onLoginSuccess", fpid(accountInfo));
    }

    @Override
    public void onLoginError(CGError error) {
        add("onLoginError", code(error));
    }

    @Override
    public void onBindAccountSuccess(CGSessionBase accountInfo) {
        add("onBindAccountSuccess", fpid(accountInfo));
    }

    @Override
    public void onBindAccountError(CGError error) {
        add("onBindAccountError", code(error));
    }

    @Override
    public void onBindOrLoginSuccess(boolean isBinded, CGSessionBase accountInfo) {
        add("onBindOrLoginSuccess", isBinded + ":" + fpid(accountInfo));
    }

    @Override
    public void onBindOrLoginError(CGError error) {
        add("onBindOrLoginError", code(error));
    }

    @Override
    public void onBindOrLoginWithConfirm(String accountInfo) {
        add("onBindOrLoginWithConfirm", accountInfo);
    }

    @Override
    public void onBindOrLoginWithAgainConfirmEmail(String email) {
        add("onBindOrLoginWithAgainConfirmEmail", email);
    }

    @Override
    public void onBindSocialInfo(boolean isCallback, JSONArray jsonArray) {
        // The array is stored before the entry is added, so a test woken by the entry already sees
        // it.
        socialInfo = jsonArray;
        add("onBindSocialInfo", isCallback);
    }

    @Override
    public void onSwitchPGSAccountStatus(CGSwitchAccountStatus status, CGAccountType accountType, boolean isBinded, String cgId, String identifier) {
        // Only the status and the bound flag are recorded. The ids are dropped.
        add("onSwitchPGSAccountStatus", status + ":" + isBinded);
    }

    @Override
    public void onLogout() {
        add("onLogout", null);
    }

    @Override
    public void onSendSmsCodeSuccess(String phoneNumber) {
        add("onSendSmsCodeSuccess", phoneNumber);
    }

    @Override
    public void onSendSmsCodeError(CGError error) {
        add("onSendSmsCodeError", code(error));
    }

    @Override
    public void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> countryLists) {
        // The list is stored before the entry, so after awaiting it a test can read countries.
        countries = countryLists;
        add("onCountryCallingCodeSuccess", countryLists.size());
    }

    @Override
    public void onCountryCallingCodeError(CGError error) {
        add("onCountryCallingCodeError", code(error));
    }

    @Override
    public void onResetPasswordPending(String accountIdentifier) {
        add("onResetPasswordPending", accountIdentifier);
    }

    @Override
    public void onResetPasswordError(CGError error) {
        add("onResetPasswordError", code(error));
    }

    @Override
    public void onResetMobilePasswordSuccess(String phoneNum) {
        add("onResetMobilePasswordSuccess", phoneNum);
    }

    @Override
    public void onResetMobilePasswordError(CGError error) {
        add("onResetMobilePasswordError", code(error));
    }

    @Override
    public void onNeedVIPMAllAuthorization() {
        add("onNeedVIPMAllAuthorization", null);
    }

    @Override
    public void onAuthorizeVipMallUserCallback(CGError err) {
        add("onAuthorizeVipMallUserCallback", code(err));
    }

    @Override
    public void onCloseUserCenter() {
        add("onCloseUserCenter", null);
    }

    @Override
    public void onCgIdAutoLogin(String cgId, String token, String idCode) {
        add("onCgIdAutoLogin", cgId);
    }

    @Override
    public void onUserCenterOpenFailed() {
        add("onUserCenterOpenFailed", null);
    }
}
