package com.caltanix.sdk.utils.anrwatchdog;

/**
 * Local-storage keys under which CGSdk keeps the server's ANR watchdog settings
 * ({@code config.is_open_anr_watchdog}, {@code anr_duration}, {@code anr_timeout_interval}).
 */
public final class ANRWatchDog {

    /** Boolean: whether the watchdog is switched on. */
    public static final String KEY_ISOPENANRWATCHDOG = "is_open_anr_watchdog";

    /** Int: how long the main thread may stay blocked before it counts as an ANR. */
    public static final String KEY_DURATION = "anr_duration";

    /** Int: interval between two checks of the main thread. */
    public static final String KEY_TIMEOUTINTERVAL = "anr_timeout_interval";

    /**
     * This class only holds keys. Changing a key's value leaves settings stored under the old name
     * unread.
     */
    private ANRWatchDog() {
    }
}
