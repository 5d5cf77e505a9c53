package com.caltanix.sdk.account.removal;

/**
 * Region whose account service holds the account being removed; 0 (Global) is the default.
 */
public enum CGAccountRegion {
    /**
     * The global service.
     */
    Global,
    /**
     * The China service.
     */
    China;

    /**
     * Maps a region code to its region: 1 is China, any other code Global.
     */
    public static CGAccountRegion getRegion(int code) {
        // Any code other than 1, negative or unknown ones included, falls back to Global.
        return code == 1 ? China : Global;
    }

    /**
     * Maps a region to its code; null, like Global, gives 0.
     */
    public static int regionToInt(CGAccountRegion region) {
        return region == China ? 1 : 0;
    }
}
