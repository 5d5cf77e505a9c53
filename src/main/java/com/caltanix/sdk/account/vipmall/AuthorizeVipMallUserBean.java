package com.caltanix.sdk.account.vipmall;

/**
 * What the game passes to {@code CGAccount.authorizeVipMallUser}: the VIP mall session to be
 * tied to the logged-in account.
 */
public class AuthorizeVipMallUserBean {
    /**
     * VIP mall session id, as the VIP mall handed it to the game.
     */
    public String session;
}
