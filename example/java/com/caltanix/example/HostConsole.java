package com.caltanix.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs {@link HostSession} (the example game under Robolectric, driven from standard input) and prints
 * its failures.
 */
public final class HostConsole {

    private HostConsole() {
    }

    /**
     * @param args unused
     */
    public static void main(String[] args) {
        // Runs HostSession under JUnit, so its Robolectric runner sets up the Android environment
        // in this JVM.
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failure: " + failure.getTrace());
        }
        // The exit status is 1 on any failure, so a calling script can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
