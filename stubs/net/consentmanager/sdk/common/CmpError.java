// Stand-in for the consentmanager SDK's CmpError (net.consentmanager.sdk, not served here).
package net.consentmanager.sdk.common;

/**
 * An error the local {@link net.consentmanager.sdk.CmpManager} stand-in reports.
 */
public class CmpError {
    private final String description;

    /**
     * @param description what went wrong
     */
    public CmpError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "CmpError(" + description + ")";
    }
}
