// Stand-in for the AppLovin SDK's MaxError (com.applovin.mediation, not served here).
package com.applovin.mediation;

/**
 * Why an ad could not load or show.
 */
public interface MaxError {
    /** @return the error code */
    int getCode();

    /** @return the error text */
    String getMessage();
}
