// Stand-in for the AppLovin SDK's MaxAdFormat (com.applovin.mediation, not served here).
package com.applovin.mediation;

/**
 * Ad formats.
 */
public final class MaxAdFormat {
    /** Full-screen interstitial ads. */
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    /** Full-screen rewarded ads. */
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    /** @return the format's label */
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
