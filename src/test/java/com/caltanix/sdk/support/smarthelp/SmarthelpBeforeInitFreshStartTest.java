package com.caltanix.sdk.support.smarthelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.example.HelpPage;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.unity3d.CGSmartHelpWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Help asked for before Smarthelp has initialized: the game's Application has started the help config fetch
 * (CGSdk.preInit with the game's smarthelp setting), and its answers are not in yet.
 */
@RunWith(RobolectricTestRunner.class)
public class SmarthelpBeforeInitFreshStartTest {

    @Test
    public void showHelpBeforeInitializeFailsThenOpensOnceInitialized() throws Exception {
        List<String> unity = HelpPage.unityDelegate();
        // Asked before any start: OnShowSmartHelpView must carry CGSmarthelpModuleInitializing in
        // its error.
        CGSmartHelpWrapper.showHelpView(1);
        JSONObject shown = HelpPage.last(unity, "OnShowSmartHelpView");
        assertNotNull(unity.toString(), shown);
        assertEquals(CGError.CGSmarthelpModuleInitializing.getErrCode(), new JSONObject(shown.getString("error")).getInt("errorCode"));

        // After the start the same type 1 opens, as a conversation.
        assertEquals("onSuccess", GameHost.install());
        HelpPage page = HelpPage.open(1);
        assertTrue(page.intent.getStringExtra("smart_help_web_url").contains("type=conversation"));
    }
}
