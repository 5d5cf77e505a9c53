// Stand-in for the Adjust OAID plugin (com.adjust.sdk.oaid, not served here). This machine has no
// OAID provider, so the stand-in only records whether reading was asked for.
package com.adjust.sdk.oaid;

import android.content.Context;

/**
 * Switches reading of the OAID (a device id used on some Android builds) on or off.
 */
public class AdjustOaid {
    private static volatile boolean readOaid;

    private AdjustOaid() {
    }

    /** Asks the SDK to read the OAID. */
    public static void readOaid(Context context) {
        readOaid = true;
    }

    /** Asks the SDK not to read the OAID. */
    public static void doNotReadOaid() {
        readOaid = false;
    }
}
