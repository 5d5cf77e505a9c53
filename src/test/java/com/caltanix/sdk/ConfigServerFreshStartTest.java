/*
 * Installs the SDK while both config server routes answer 503 and checks the failure code and that
 * the SDK stays uninstalled. An activity result forwarded then must not reach a registered module;
 * after the routes are restored and install succeeds, that queued result must arrive exactly once.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.example.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The start when the config server can't be reached, then when it comes back; a result the game forwards before
 * the SDK is installed waits in the queue and reaches the modules once it is.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigServerFreshStartTest {

    @Test
    public void installFailsWhileTheConfigServerIsDownAndRunsTheQueuedCallsAfter() throws Exception {
        GameHost.start();
        StubServer server = StubServer.get();
        StubServer.Handler down = request -> StubServer.Response.text(503, "down");
        // route returns the handler it replaces, kept here so the working routes can be put back
        // later.
        StubServer.Handler cdn = server.route("/fpcs/cdn", down);
        StubServer.Handler config = server.route("/fpcs/config", down);

        String result = GameHost.install();
        // The install result is "onError:" followed by the error's JSON, whose errorCode must be
        // the config server failure.
        assertEquals(CGError.FailedToConnectToConfigServer.getErrCode(),
                new JSONObject(result.substring("onError:".length())).getInt("errorCode"));
        assertFalse(CGSdk.isSdkInstalled());

        List<Integer> results = new ArrayList<>();
        CGDataControl.putEnabledModule("queue_test_listener", new BaseModule() {
            @Override
            public void initialize(JSONObject parameter) {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                results.add(requestCode);
            }
        });
        // Forwarded while the SDK is not installed, so it is held in the queue.
        CGSdk.onActivityResult(GameHost.start(), 4242, Activity.RESULT_OK, new Intent());
        // Settling first makes the empty check prove the result was held, not merely not yet
        // delivered.
        GameHost.settle();
        assertTrue(results.isEmpty());

        server.route("/fpcs/cdn", cdn);
        server.route("/fpcs/config", config);
        assertEquals("onSuccess", GameHost.install());
        // Delivery follows the successful install asynchronously, so the test polls with a 5000
        // limit.
        GameHost.waitFor(() -> !results.isEmpty(), 5000);
        assertEquals(Collections.singletonList(4242), results);
    }
}
