// Stand-in for the Facebook Audience Network's AdSettings (com.facebook.ads, not served here): it
// keeps the data processing options it is given.
package com.facebook.ads;

/**
 * Settings for Facebook ads.
 */
public final class AdSettings {
    private static String[] dataProcessingOptions = new String[0];
    private static int country;
    private static int state;

    private AdSettings() {
    }

    /** Sets the data processing options, with no country or state. */
    public static synchronized void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    /** Sets the data processing options for a country and state (such as "LDU", 1, 1000). */
    public static synchronized void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
        AdSettings.country = country;
        AdSettings.state = state;
    }
}
