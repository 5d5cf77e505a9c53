/*
 * Runs each removal step through CGAccountRemoval's static calls and reads the results from a
 * delegate built with java.lang.reflect.Proxy, which turns every callback into a "method:args"
 * string in calls and keeps the last account info it was handed. Tests log in, set the delegate,
 * ask for the status, then await the matching callback; an account info from a verification step
 * is handed back to removeAccount. The stub's RemovalRoutes shows whether a deletion is pending,
 * and the China flag, delegate and session are reset after each test.
 */
package com.caltanix.sdk.account.removal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountCalls;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountRemoval;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.global.CGGlobalRemovalAccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AccountRoutes;
import stubserver.RemovalRoutes;
import stubserver.StubServer;

/**
 * Account removal through CGAccountRemoval's statics, with the game's delegate as a proxy (as the C# side's
 * AndroidJavaProxy): asking for the deletion, its status and dates, revoking it, proving the account by an e-mail
 * code, and the revoke dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CGAccountRemovalTest {

    /** The delegate's calls as "method:arg,arg", errors as their codes. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /** The last account info passed to the delegate. */
    private final AtomicReference<CGBaseRemovalAccountInfo> info = new AtomicReference<>();

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
    }

    @After
    public void reset() {
        // IS_CHINA is static, so the revoke-dialog test's setting would leak into later tests
        // without this.
        ContextConstantUtils.IS_CHINA = false;
        // Dropping the delegate stops this instance's proxy from recording callbacks meant for
        // later tests.
        CGAccountRemoval.setRemoveAccountDelegate(null);
        AccountCalls.logout();
    }

    /** Sets the proxy delegate once the user's login has settled. */
    private void listen() {
        GameHost.settle();
        CGAccountRemoval.setRemoveAccountDelegate((CGRemoveAccountDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CGRemoveAccountDelegate.class}, (proxy, method, args) -> {
                    // equals, hashCode and toString are answered by the test object itself, so
                    // they are never recorded as callbacks.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    // Each argument follows the method name, comma-separated: a CGError as its
                    // code, an account info as its fpid, anything else by its string form, so null
                    // shows as "null"; e.g. an info for fpid F, then Removing, 1 and null records
                    // "onRemoveAccountCallback:F,Removing,1,null".
                    StringBuilder sb = new StringBuilder(method.getName()).append(':');
                    for (int i = 0; args != null && i < args.length; i++) {
                        Object a = args[i];
                        if (a instanceof CGBaseRemovalAccountInfo) {
                            // Kept so a test can pass the info back to removeAccount or read its
                            // e-mail.
                            info.set((CGBaseRemovalAccountInfo) a);
                        }
                        sb.append(i == 0 ? "" : ",").append(a instanceof CGError ? ((CGError) a).getErrCode()
                                : a instanceof CGBaseRemovalAccountInfo ? ((CGBaseRemovalAccountInfo) a).getFpid() : a);
                    }
                    calls.add(sb.toString());
                    return null;
                }));
    }

    /** Waits for the delegate's next call of a method and returns its arguments. */
    private String await(String method) {
        // Waits up to 15 seconds; its result is unused because the lookup below decides.
        GameHost.waitFor(() -> find(method) != null, 15000);
        String call = find(method);
        if (call == null) {
            // The failure lists every recorded call, showing what arrived instead.
            fail("no " + method + "; calls: " + calls);
        }
        // Removing the matched call lets a later await for the same method see only a newer
        // callback.
        calls.remove(call);
        // Returns what follows "method:", e.g. "onRemoveAccountCallback:F,Removing,1,null" gives
        // "F,Removing,1,null".
        return call.substring(method.length() + 1);
    }

    private String find(String method) {
        // The list keeps insertion order, so the oldest unclaimed call of the method is returned.
        for (String call : calls) {
            // The colon stops a name from matching a longer method name that starts with it.
            if (call.startsWith(method + ":")) {
                return call;
            }
        }
        return null;
    }

    /**
     * Counts passport requests whose method parameter is cancelRemove, showing whether a revoke
     * reached the stub.
     */
    private static long cancelRemoveRequests() {
        return StubServer.get().received("/passport/").stream().filter(r -> "cancelRemove".equals(r.param("method"))).count();
    }

    @Test
    public void aGuestAsksForDeletionSeesItsDatesAndRevokesIt() throws Exception {
        String fpid = AccountCalls.guestLogin();
        listen();

        CGAccountRemoval.requestAccountRemovalStatus();
        // A guest with nothing pending reports Normal, 2 and no error.
        assertEquals(fpid + ",Normal,2,null", await("onRequestAccountRemovalStatusCallback"));

        // A guest has no account that can prove it: none of the types asked for, so it proves itself as a guest.
        CGAccountRemoval.requestAvailableSocialList(Collections.singletonList(CGAccountType.Email_Social));
        assertEquals("[],null", await("onRequestValidSocialListCallback"));
        CGRemovalAccountVerifyData data = new CGRemovalAccountVerifyData();
        data.setAccountType(CGAccountType.Express);
        CGAccountRemoval.verifyUserIdentity(data);
        // Verifying as Express calls back with the guest's info, which the proxy stores for the
        // removal below.
        assertEquals(fpid + ",null", await("onVerifyUserIdentityCallback"));

        CGBaseRemovalAccountInfo verified = info.get();
        // A unique e-mail is set on the verified info before it goes with the removal request.
        verified.setEmail("guest" + System.nanoTime() + "@example.com");
        CGAccountRemoval.removeAccount(verified);
        assertEquals(fpid + ",Removing,1,null", await("onRemoveAccountCallback"));
        // The stub must now hold a pending deletion for this fpid.
        assertTrue(RemovalRoutes.isPending(fpid));

        CGAccountRemoval.requestAccountRemovalStatus();
        assertEquals(fpid + ",Removing,1,null", await("onRequestAccountRemovalStatusCallback"));
        CGAccountRemovalDetailInfo dates = CGAccountRemoval.getAccountRemovalDetailInfo();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Parses both timestamps and divides their gap by the milliseconds in a day, truncating: a
        // gap of 604800000 ms gives 7, and six and a half days gives 6.
        long days = (format.parse(dates.deleteTime).getTime() - format.parse(dates.applicationTime).getTime()) / 86400000L;
        assertEquals(RemovalRoutes.DELAY_DAYS, days);
        // Right after the request, the delay and the remaining time both equal the whole gap in
        // days.
        assertEquals(days, dates.delayTime);
        assertEquals(days, dates.surplusTime);

        CGAccountRemoval.revokeAccountRemoval();
        assertEquals(fpid + ",Normal,2,null", await("onRevokeAccountRemovalCallback"));
        assertFalse(RemovalRoutes.isPending(fpid));
        // After the revoke the detail info holds no deletion time.
        assertNull(CGAccountRemoval.getAccountRemovalDetailInfo().deleteTime);
    }

    @Test
    public void anEmailProvenAccountIsDeletedOnlyWithTheCodeSentForIt() {
        String email = "r" + System.nanoTime() + "@example.com";
        // Starts from no session so the e-mail login is the account under test.
        AccountCalls.logout();
        AccountCalls account = AccountCalls.listen();
        AtomicReference<String> sent = new AtomicReference<>();
        // A 6-digit code is asked for; the callback records "sent" or the failure code.
        CGAccount.getInstance().requestLoginEmailVerificationCode(email, 6, new CGResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                sent.set("sent");
            }

            @Override
            public void onFailed(CGError error) {
                sent.set("failed:" + error.getErrCode());
            }
        });
        assertTrue(GameHost.waitFor(() -> sent.get() != null, 10000));
        assertEquals("sent", sent.get());
        // The stub's emailCode gives the code it issued for this address, so the login uses the
        // issued one.
        CGAccount.getInstance().loginWithEmailCode(email, AccountRoutes.emailCode(email));
        String fpid = account.await("onLoginSuccess");
        // Waits until the cached account info holds this fpid before the delegate is set; the
        // result is not checked.
        GameHost.waitFor(() -> CGAccount.getInstance().getCachedAccountInfo() != null
                && fpid.equals(CGAccount.getInstance().getCachedAccountInfo().getFpid()), 10000);
        listen();
        CGAccountRemoval.requestAccountRemovalStatus();
        await("onRequestAccountRemovalStatusCallback");

        CGAccountRemoval.requestAvailableSocialList(Arrays.asList(CGAccountType.Facebook, CGAccountType.Email_Social));
        // Of the two types asked for, only Email_Social is available to this account.
        assertEquals("[Email_Social],null", await("onRequestValidSocialListCallback"));
        CGRemovalAccountVerifyData data = new CGRemovalAccountVerifyData();
        data.setAccountType(CGAccountType.Email_Social);
        data.setEmail(email);
        data.setCodeLength(6);
        // The callback brings an info whose e-mail the test checks and later fills with a code.
        CGAccountRemoval.requestDeleteAccountEmailVerificationCode(data);
        assertEquals(fpid + ",null", await("onRequestDeleteAccountEmailVerificationCodeCallback"));
        CGBaseRemovalAccountInfo verified = info.get();
        assertEquals(email, verified.getEmail());
        String code = AccountRoutes.emailCode(email);

        // Picks a code sure to differ from the issued one: "111111" if the issued code is
        // "000000", otherwise "000000".
        verified.setEmailCode(code.equals("000000") ? "111111" : "000000");
        CGAccountRemoval.removeAccount(verified);
        // A wrong code answers Unknown, -99 and VerificationCodeFailed, and leaves nothing
        // pending.
        assertEquals(fpid + ",Unknown,-99," + CGError.VerificationCodeFailed.getErrCode(), await("onRemoveAccountCallback"));
        assertFalse(RemovalRoutes.isPending(fpid));

        // The same info with the issued code succeeds.
        verified.setEmailCode(code);
        CGAccountRemoval.removeAccount(verified);
        assertEquals(fpid + ",Removing,1,null", await("onRemoveAccountCallback"));
        CGAccountRemoval.revokeAccountRemoval();
        assertEquals(fpid + ",Normal,2,null", await("onRevokeAccountRemovalCallback"));
    }

    @Test
    public void revokingWithNothingPendingFailsWithoutAskingAndLogoutForgetsTheStatus() {
        String fpid = AccountCalls.guestLogin();
        listen();
        CGAccountRemoval.requestAccountRemovalStatus();
        assertEquals(fpid + ",Normal,2,null", await("onRequestAccountRemovalStatusCallback"));

        // Records how many cancelRemove requests have been sent so far.
        long asked = cancelRemoveRequests();
        CGAccountRemoval.revokeAccountRemoval();
        // With nothing pending, revoking answers error 3803.
        assertEquals(fpid + ",Unknown,-99,3803", await("onRevokeAccountRemovalCallback"));
        // The unchanged count shows the SDK refused the revoke without asking the server.
        assertEquals(asked, cancelRemoveRequests());

        AccountCalls.logout();
        CGAccountRemoval.requestAccountRemovalStatus();
        // After logout the status answer carries UserNotLoggedIn; only the tail is checked.
        assertTrue(await("onRequestAccountRemovalStatusCallback").endsWith(",Unknown,-99," + CGError.UserNotLoggedIn.getErrCode()));
    }

    @Test
    public void theRevokeDialogShowsTheDatesAndContinuingKeepsTheDeletion() {
        String fpid = AccountCalls.guestLogin();
        listen();
        CGAccountRemoval.requestAccountRemovalStatus();
        await("onRequestAccountRemovalStatusCallback");
        // Builds the removal request by hand for the guest instead of going through verification.
        CGGlobalRemovalAccountInfo request = new CGGlobalRemovalAccountInfo();
        request.setFpid(fpid);
        request.setAccountType(CGAccountType.Express);
        request.setEmail("d" + System.nanoTime() + "@example.com");
        CGAccountRemoval.removeAccount(request);
        assertEquals(fpid + ",Removing,1,null", await("onRemoveAccountCallback"));

        // The dialog is the China edition's.
        ContextConstantUtils.IS_CHINA = true;
        CGAccountRemoval.showRevokeAccountView();
        // The dialog may appear after a delay, so this waits up to 5 seconds for a shown one.
        GameHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView warning = dialog.findViewById(id(dialog, "warning_tx"));
        // The warning must include the deletion time from the detail info.
        assertTrue(warning.getText().toString().contains(CGAccountRemoval.getAccountRemovalDetailInfo().deleteTime));
        assertEquals("撤回注销", ((TextView) dialog.findViewById(id(dialog, "right_tv"))).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(id(dialog, "close_button")).getVisibility());

        // Pressing the left button keeps the deletion: the revoke callback gets error 1214, the
        // dialog closes and the deletion stays pending.
        dialog.findViewById(id(dialog, "left_tv")).performClick();
        assertEquals(fpid + ",Unknown,-99,1214", await("onRevokeAccountRemovalCallback"));
        assertFalse(dialog.isShowing());
        assertTrue(RemovalRoutes.isPending(fpid));

        // Clears the flag and revokes directly so the stub holds no pending deletion for this
        // guest.
        ContextConstantUtils.IS_CHINA = false;
        CGAccountRemoval.revokeAccountRemoval();
        assertEquals(fpid + ",Normal,2,null", await("onRevokeAccountRemovalCallback"));
    }

    /**
     * Views are found by resource name in the dialog's package; getIdentifier returns 0 for a name
     * it does not know.
     */
    private static int id(Dialog dialog, String name) {
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }
}
