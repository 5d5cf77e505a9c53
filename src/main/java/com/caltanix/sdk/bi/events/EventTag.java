package com.caltanix.sdk.bi.events;

/**
 * The class of a BI event. The name prefixes queued messages ("Core{...}"), and the suffix is
 * appended to the app tag to form the BI {@code tag} query parameter.
 */
public enum EventTag {
    /** KPI events (new user, sessions, payment) and other core events. */
    Core(".core"),
    /** Game and SDK custom events. */
    Custom(".custom");

    /**
     * The constant's name, not this suffix, prefixes queued messages, so renaming a constant
     * changes that prefix.
     */
    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    /**
     * @return the suffix appended to the app tag, e.g. "game.global.prod" + ".core"
     */
    public String getTagSuffix() {
        return tagSuffix;
    }
}
