// Stand-in for the AppLovin SDK's MaxAd (com.applovin.mediation, not served here).
package com.applovin.mediation;

/**
 * A loaded ad.
 */
public interface MaxAd {
    /** @return the ad unit id it was loaded for */
    String getAdUnitId();

    /** @return its format */
    MaxAdFormat getFormat();

    /** @return the name of the network that served it */
    String getNetworkName();

    /** @return the network's own placement id for it */
    String getNetworkPlacement();

    /** @return what one impression earns, in USD */
    double getRevenue();
}
