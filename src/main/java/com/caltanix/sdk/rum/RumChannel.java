package com.caltanix.sdk.rum;

/**
 * The part of the SDK a RUM action comes from; its name is the action's RUM event name.
 */
public enum RumChannel {
    /** Store purchases and their delivery. */
    Payment("payment");

    private final String eventName;

    RumChannel(String eventName) {
        // This is sent as the RUM event name, so renaming it changes the name the RUM side
        // receives for every action of the channel.
        this.eventName = eventName;
    }

    /**
     * @return the RUM event name of this channel's actions
     */
    public String getEventName() {
        return eventName;
    }
}
