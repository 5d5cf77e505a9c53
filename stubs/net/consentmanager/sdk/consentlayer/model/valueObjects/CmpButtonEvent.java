// Stand-in for the consentmanager SDK's CmpButtonEvent (net.consentmanager.sdk, not served here).
package net.consentmanager.sdk.consentlayer.model.valueObjects;

/**
 * The button the user pressed in the consent layer; one subtype per button.
 */
public abstract class CmpButtonEvent {

    private CmpButtonEvent() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /** A button the SDK does not know. */
    public static final class Unknown extends CmpButtonEvent {
    }

    /** "Reject all". */
    public static final class RejectAll extends CmpButtonEvent {
    }

    /** "Save" with the chosen purposes. */
    public static final class Save extends CmpButtonEvent {
    }
}
