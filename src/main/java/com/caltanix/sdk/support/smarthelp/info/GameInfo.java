package com.caltanix.sdk.support.smarthelp.info;

/**
 * The player part of {@link SmartHelpInfo}, from the game's user info; the field names are the
 * JSON keys.
 */
public class GameInfo {
    /** The game's role (user) id. */
    public String roleId;
    /** The role's name. */
    public String userName;
    /** The game server id. */
    public String serverId;
    /** VIP level. */
    public String vipLevel;
    /** Level. */
    public String level;
    /** Whether the player has paid. */
    public boolean isPaidUser;
    /** The game language as a help-page tag. */
    public String language;
}
