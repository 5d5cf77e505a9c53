package com.caltanix.sdk.shortlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.unity3d.CGAdjustWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ShortLinkRoutes;

/**
 * The short-link service as the game reaches it with a link bean (the JSON text the C# side sends to
 * CGAdjustWrapper): a bean that can't be read is answered as a failed build or share, and asks the service
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CGShortLinkManagerTest {

    private final List<String> unity = new CopyOnWriteArrayList<>();
    private String user;

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        user = ContextConstantUtils.getCurrentUser().getUid();
        // What a login sets.
        ContextConstantUtils.getCurrentUser().setUid("n11-bean-sender");
        CGAdjustWrapper.setDelegate(unity::add);
        GameHost.settle();
        unity.clear();
    }

    @After
    public void reset() {
        ContextConstantUtils.getCurrentUser().setUid(user);
    }

    @Test
    public void aBadBeanJsonFailsTheLinkWithoutAskingTheService() throws Exception {
        int made = ShortLinkRoutes.links().size();
        CGAdjustWrapper.buildShortDynamicLink("{\"payload\":");
        CGAdjustWrapper.shareToMessenger("{\"payload\":{\"gift\":7}}");

        assertTrue(GameHost.waitFor(() -> unity.size() == 2, 5000));
        JSONObject build = new JSONObject(unity.get(0));
        assertEquals("OnBuildShortLinkCallback", build.getString("callback_function_name"));
        assertEquals(CGError.DynamicLinkBuildFail.getErrCode(), new JSONObject(build.getString("error")).getInt("errorCode"));
        JSONObject share = new JSONObject(unity.get(1));
        assertEquals("OnShareToMessengerCallback", share.getString("callback_function_name"));
        assertEquals(CGError.DynamicLinkBuildFail.getErrCode(), new JSONObject(share.getString("error")).getInt("errorCode"));
        GameHost.settle();
        assertEquals(made, ShortLinkRoutes.links().size());
    }
}
