package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caltanix.example.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The start when the config server can't be reached, then when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class ConfigServerFreshStartTest {

    @Test
    public void installFailsWhileTheConfigServerIsDownAndSucceedsAfter() throws Exception {
        GameHost.start();
        StubServer server = StubServer.get();
        StubServer.Handler down = request -> StubServer.Response.text(503, "down");
        StubServer.Handler cdn = server.route("/fpcs/cdn", down);
        StubServer.Handler config = server.route("/fpcs/config", down);

        String result = GameHost.install();
        assertEquals(CGError.FailedToConnectToConfigServer.getErrCode(),
                new JSONObject(result.substring("onError:".length())).getInt("errorCode"));
        assertFalse(CGSdk.isSdkInstalled());

        server.route("/fpcs/cdn", cdn);
        server.route("/fpcs/config", config);
        assertEquals("onSuccess", GameHost.install());
    }
}
