package com.caltanix.sdk.account;

/**
 * What the game should do after a Google Play Games-first login
 * ({@link CGAccount#loginWithPGSPrior()}), reported through
 * {@link CGAccount.Delegate#onSwitchPGSAccountStatus}.
 */
public enum CGSwitchAccountStatus {
    /**
     * No silent Play Games login is possible, or it failed: show the login UI.
     */
    NEED_SHOW_LOGIN_UI,
    /**
     * The signed-in Play Games player is the one bound to the cached session: keep it.
     */
    SHOULD_LOGIN_CACHE,
    /**
     * The Play Games player belongs to another account: let the user choose whether to switch.
     */
    USER_CHOOSE_SWITCH_PGS,
    /**
     * The Play Games player is bound to no account while the session has its own player: keep
     * the cached session. The name is spelled as the game knows it.
     */
    PCG_CONFLICT_SHOULD_LOGIN_CACHE
}
