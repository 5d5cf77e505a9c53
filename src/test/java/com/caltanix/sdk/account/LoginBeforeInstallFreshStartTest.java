/*
 * Checks that CGAccount refuses a login made after GameHost.start but before install, for both the
 * default and an explicit Express type, with SdkNotInstall, and that the same Express login
 * succeeds once install has answered onSuccess.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A login that the game asks for before CGSdk.install has loaded the account module. */
@RunWith(RobolectricTestRunner.class)
public class LoginBeforeInstallFreshStartTest {

    @Test
    public void aLoginBeforeInstallIsAnErrorAndOneAfterItSucceeds() {
        // start alone brings the host up without installing the SDK.
        GameHost.start();
        AccountCalls calls = AccountCalls.listen();
        CGAccount.getInstance().login();
        assertEquals(String.valueOf(CGError.SdkNotInstall.getErrCode()), calls.await("onLoginError"));
        CGAccount.getInstance().login(CGAccountType.Express);
        assertEquals(String.valueOf(CGError.SdkNotInstall.getErrCode()), calls.await("onLoginError"));

        assertEquals("onSuccess", GameHost.install());
        CGAccount.getInstance().login(CGAccountType.Express);
        calls.await("onLoginSuccess");
    }
}
