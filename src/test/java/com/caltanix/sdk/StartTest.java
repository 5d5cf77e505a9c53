/*
 * Runs the SDK's start as a game host drives it, and checks the state the install leaves in CGSdk
 * and ContextConstantUtils. GameHost.install returns the outcome as a callback name such as
 * "onSuccess". The first test also polls for the language strings that load after install. The
 * other tests either open a link from the device side, or register a temporary module in
 * CGDataControl and check that the game's user and language calls are forwarded to it in the order
 * they were made.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameDevice;
import com.caltanix.example.GameHost;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The start from the host: preInit (by the game's Application), onCreate (by its launch Activity), install. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void installFetchesTheConfigAndSucceeds() {
        assertEquals("onSuccess", GameHost.install());
        assertTrue(CGSdk.isSdkInstalled());
        assertEquals("1001", ContextConstantUtils.getGameId());
        // The string bean appears some time after install returns, so the test polls for up to
        // five seconds before reading from it.
        GameHost.waitFor(() -> LanguageResourceUtils.getStringBean() != null, 5000);
        assertNotNull(LanguageResourceUtils.getStringBean().fp__account_login_welcome);
        assertEquals("8.2.0.1", CGSdk.getVersionInfo(GameHost.start()));
    }

    @Test
    public void aLinkWithoutASchemeResumesTheGameAndIsNotKept() throws Exception {
        GameHost.install();
        // Cleared first so that a value left by an earlier test cannot pass for the link being
        // kept.
        ContextConstantUtils.onNewIntent = null;
        GameDevice.openLink("login?webcode=1");
        assertNull(ContextConstantUtils.onNewIntent);
    }

    @Test
    public void theGamesUserCallsAndLanguageReachTheModules() {
        GameHost.install();
        List<String> calls = new ArrayList<>();
        // Registered under its own key so that the finally block can remove exactly this module
        // and it stops collecting calls made by later tests.
        CGDataControl.putEnabledModule("start_test_listener", new BaseModule() {
            @Override
            public void initialize(JSONObject parameter) {
            }

            @Override
            public void onNewUser(String uid) {
                calls.add("new:" + uid);
            }

            @Override
            public void onUserInfoUpdate(UserInfo user) {
                calls.add("info:" + user.getUid());
            }

            @Override
            public void onUserLogout() {
                calls.add("logout");
            }

            @Override
            public void onGameLanguageChange(SystemUtil.CGLanguage language) {
                calls.add("language:" + language);
            }
        });
        try {
            CGSdk.logNewUser("u-1");
            UserInfo user = new UserInfo();
            user.setUid("u-1");
            CGSdk.logUserInfoUpdate(user);
            CGSdk.setGameLanguage(SystemUtil.CGLanguage.SimplifiedChinese);
            CGSdk.logUserLogout();
            // The assertion runs without any wait, so the test passes only if each CGSdk call
            // reaches the module before that call returns, in call order.
            assertEquals(List.of("new:u-1", "info:u-1", "language:SimplifiedChinese", "logout"), calls);
            // Switching to Simplified Chinese makes the SDK request that language's string file,
            // and the stub server records the request under this path.
            assertTrue(GameHost.waitFor(() -> !StubServer.get().received("/android/values-zh-rCN/fp__strings.xml").isEmpty(), 5000));
        } finally {
            CGDataControl.getEnabledModules().remove("start_test_listener");
            // Puts the language back so that later tests in the same run don't start in Simplified
            // Chinese.
            CGSdk.setGameLanguage(SystemUtil.CGLanguage.English);
        }
    }
}
