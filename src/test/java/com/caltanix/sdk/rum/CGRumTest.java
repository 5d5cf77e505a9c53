/*
 * Checks what the RUM route of the BI server receives after the host's start: a log record reaches
 * it only when its log type is rum, and an action sent through CGRum arrives under its channel's
 * name. The records arrive after the sending call returns, so both tests poll BiRoutes.rumEvents
 * with GameHost.waitFor for up to ten seconds. await and named pick the received events out by
 * name.
 */
package com.caltanix.sdk.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.BiRoutes;

/** RUM from the host's start: log records marked for RUM and the SDK's actions reach the RUM log agent (/rum). */
@RunWith(RobolectricTestRunner.class)
public class CGRumTest {

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
    }

    @Test
    public void aLogRecordMarkedForRumIsSentAndOthersAreNot() throws Exception {
        // A debug record with no log type set, so it should stay in the terminal log and never
        // reach RUM.
        LogUtil.terminal(new CGNormalReportLog.Builder("CGRumTest", CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d).eTag("n5-not-rum").logs("terminal only").build());
        LogUtil.terminal(new CGNormalReportLog.Builder("CGRumTest", CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("check").eTag("n5-rum-record")
                .logs("n5 rum log").build());

        // The event's name is the record's eTag, so the rum record is found by its eTag.
        BiRoutes.Event event = await("n5-rum-record");
        // The tag and app_id are the example game's RUM id; the record's logs text, methodName and
        // log type land in properties as log, service_name and log_type.
        assertEquals("example.game.rum", event.tag);
        assertEquals("example.game.rum", event.json.getString("app_id"));
        assertEquals("1.0", event.json.getString("data_version"));
        JSONObject properties = event.json.getJSONObject("properties");
        assertEquals("n5 rum log", properties.getString("log"));
        assertEquals("check", properties.getString("service_name"));
        assertEquals("rum", properties.getString("log_type"));
        // Checked after the wait for the rum record, so the non-rum record, logged before it, has
        // had its chance to arrive.
        assertTrue(named("n5-not-rum").isEmpty());
        assertFalse("the start's own RUM record", named("install-success").isEmpty());
    }

    @Test
    public void aPaymentActionIsSentUnderItsChannel() throws Exception {
        // The action's properties are the JSON passed in, and the event is named after the
        // channel, here payment.
        CGRum.getInstance().sendEventAction(new JSONObject().put("step", "n5-purchase-verified").toString(), RumChannel.Payment);

        // Other payment actions may already be on the route, so the loop looks for the one whose
        // step matches rather than taking the first.
        assertTrue(GameHost.waitFor(() -> {
            for (BiRoutes.Event e : named("payment")) {
                if ("n5-purchase-verified".equals(e.json.optJSONObject("properties").optString("step"))) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    /**
     * Waits up to ten seconds for an event of that name, then fails showing every RUM event
     * received so far; returns the first match.
     */
    private static BiRoutes.Event await(String name) {
        GameHost.waitFor(() -> !named(name).isEmpty(), 10000);
        List<BiRoutes.Event> found = named(name);
        assertFalse(name + " not received; got " + BiRoutes.rumEvents(), found.isEmpty());
        return found.get(0);
    }

    /**
     * Exact-name filter over the RUM events received so far, empty when none match; each call
     * reads BiRoutes.rumEvents afresh, so it sees events that arrived since the last call.
     */
    private static List<BiRoutes.Event> named(String name) {
        List<BiRoutes.Event> out = new ArrayList<>();
        for (BiRoutes.Event e : BiRoutes.rumEvents()) {
            if (name.equals(e.name())) {
                out.add(e);
            }
        }
        return out;
    }
}
