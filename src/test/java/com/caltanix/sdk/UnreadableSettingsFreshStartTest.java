/*
 * Installs under a different resource qualifier, which changes the resources the app reads, and
 * checks that install fails with the config-parsing error code and leaves the SDK uninstalled.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caltanix.example.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A game whose settings don't decrypt under its package key: install reports the parse failure. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class UnreadableSettingsFreshStartTest {

    @Test
    public void installReportsUnreadableSettings() throws Exception {
        String result = GameHost.install();
        // The result is "onError:" followed by a JSON object, so the prefix is cut off before
        // errorCode is parsed.
        assertEquals(CGError.ConfigFileParsingfailure.getErrCode(),
                new JSONObject(result.substring("onError:".length())).getInt("errorCode"));
        assertFalse(CGSdk.isSdkInstalled());
    }
}
