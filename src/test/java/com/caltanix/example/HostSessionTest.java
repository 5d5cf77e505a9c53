package com.caltanix.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** The console plays the game's C# side only: the store (the billing stand-in) and the tests are not its to call. */
@RunWith(RobolectricTestRunner.class)
public class HostSessionTest {

    @Test
    public void callsIntoTheStoreOrTheTestsAreRefused() throws Exception {
        String lines = "com.android.billingclient.api.BillingClient.registeredProduct [\"com.caltanix.example.gems_small\"]\n"
                + "com.caltanix.sdk.account.AccountCalls.logout []\n"
                + "com.caltanix.sdk.CGSdk.getVersionInfo [\"context\"]\n";
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new HostSession().run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String console = printed.toString("UTF-8");
        assertTrue(console, console.contains("!! java.lang.IllegalAccessException: com.android.billingclient.api.BillingClient is the store"));
        assertTrue(console, console.contains("!! java.lang.IllegalAccessException: com.caltanix.sdk.account.AccountCalls is test code"));
        assertTrue(console, console.contains("-> CGSdk.getVersionInfo"));
    }
}
