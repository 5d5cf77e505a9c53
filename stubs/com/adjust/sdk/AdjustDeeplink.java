// Stand-in for the Adjust attribution SDK's AdjustDeeplink (the real SDK is not served here).
package com.adjust.sdk;

import android.net.Uri;

/**
 * A deep link the app opened, handed to {@link Adjust#processDeeplink}.
 */
public class AdjustDeeplink {
    private final Uri url;

    /**
     * @param url the opened deep link
     */
    public AdjustDeeplink(Uri url) {
        this.url = url;
    }

    /**
     * @return the opened deep link
     */
    public Uri getUrl() {
        return url;
    }
}
