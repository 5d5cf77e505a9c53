/*
 * Checks how the domain connectivity checker picks a reachable host. info() builds a
 * CGDomainConnectivityInfo whose callback stores its error, host and ip in result, which the tests
 * read. The first test pairs a port that was just freed, so nothing listens, with the stub
 * server's config URL, then tries the freed port alone. The second expects an immediate refusal,
 * with no waiting, when the last check is too recent or the network flag says offline.
 */
package com.caltanix.sdk.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The domain checks that pick a reachable host for a module (the config server's, the gateway's, ...). */
@RunWith(RobolectricTestRunner.class)
public class CGDomainConnectivityCheckerTest {

    /**
     * Atomic because the checker may invoke the callback from another thread while the test polls.
     */
    private final AtomicReference<Object[]> result = new AtomicReference<>();

    private CGDomainConnectivityInfo info(String module, String... domains) {
        return new CGDomainConnectivityInfo(Arrays.asList(domains), module,
                (error, host, ip) -> result.set(new Object[]{error, host, ip}));
    }

    @Test
    public void theFirstReachableDomainIsReportedAndUnreachableOnesFail() throws Exception {
        GameHost.install();
        String closed;
        // Binding port 0 yields a free port; closing the socket leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/x";
        }
        String open = StubServer.get().baseUrl() + "/fpcs/config";
        CGDomainConnectivityChecker.getInstance().setMobileOpenIpCheck(false);
        CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(info("test-open", closed, open));
        assertTrue(GameHost.waitFor(() -> result.get() != null, 10000));
        // A null error and the reachable URL show the closed domain was passed over for the open
        // one.
        assertNull(result.get()[0]);
        assertEquals(open, result.get()[1]);

        result.set(null);
        CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(info("test-closed", closed));
        assertTrue(GameHost.waitFor(() -> result.get() != null, 10000));
        // With every listed domain unreachable, the specific all-failed error is reported.
        assertSame(CGError.AllDomainConnectivityChecksFailed, result.get()[0]);
    }

    @Test
    public void aCheckIsRefusedOfflineOrWithinTheInterval() {
        GameHost.install();
        CGDomainConnectivityInfo info = info("test-throttle", StubServer.get().baseUrl());
        // A timestamp of now puts the last check inside the interval, so the ping is refused at
        // once; the result is read without waiting.
        info.timestampInteger = System.currentTimeMillis();
        CGDomainConnectivityChecker.getInstance().pingDomainConnectivity(info, CGDomainConnectivityChecker.TriggerTiming.NetworkRequestFailed);
        assertSame(CGError.DomainConnectivityChecksFailed, result.get()[0]);

        result.set(null);
        boolean online = SystemUtil.isNetWorkAvailable;
        // The static flag is forced offline and restored in finally so later tests are not
        // affected.
        SystemUtil.isNetWorkAvailable = false;
        try {
            CGDomainConnectivityChecker.getInstance().pingDomainConnectivity(
                    info("test-offline", Collections.singletonList(StubServer.get().baseUrl()).get(0)),
                    CGDomainConnectivityChecker.TriggerTiming.NetworkRequestFailed);
        } finally {
            SystemUtil.isNetWorkAvailable = online;
        }
        assertSame(CGError.DomainConnectivityChecksFailed, result.get()[0]);
    }
}
