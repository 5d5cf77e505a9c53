package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.utils.LanguageResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The start from the host: preInit (by the game's Application), onCreate (by its launch Activity), install. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void installFetchesTheConfigAndSucceeds() {
        assertEquals("onSuccess", GameHost.install());
        assertTrue(CGSdk.isSdkInstalled());
        assertEquals("1001", ContextConstantUtils.getGameId());
        assertTrue(StubServer.get().received("/fpcs/config").size() > 0);
        GameHost.waitFor(() -> LanguageResourceUtils.getStringBean() != null, 5000);
        assertNotNull(LanguageResourceUtils.getStringBean().fp__account_login_welcome);
    }
}
