package com.caltanix.sdk.account.removal;

/**
 * Removal status of an account on the global service ("code_general" in its responses).
 * Normal is 2, Removing is 1; any other code, -99 included, is Unknown.
 */
public enum CGAccountRemoveGeneralStatus {
    /**
     * Not known, e.g. before the status was fetched or after logout.
     */
    Unknown,
    /**
     * A removal is pending and may still be revoked.
     */
    Removing,
    /**
     * No removal pending; the account may be removed.
     */
    Normal;

    /**
     * These are the wire values of "code_general". Both mappings below read them, so changing one
     * changes both directions.
     */
    private static final int UNKNOWN_CODE = -99;
    private static final int REMOVING_CODE = 1;
    private static final int NORMAL_CODE = 2;

    /**
     * Maps a "code_general" value to its status.
     */
    public static CGAccountRemoveGeneralStatus getStatusFromInt(int code) {
        // This maps back to the same status that statusToInt gives, for every status. Codes such
        // as 0 or 3 give Unknown.
        switch (code) {
            case REMOVING_CODE:
                return Removing;
            case NORMAL_CODE:
                return Normal;
            default:
                return Unknown;
        }
    }

    /**
     * Maps a status back to its "code_general" value; null gives the unknown code.
     */
    public static int statusToInt(CGAccountRemoveGeneralStatus status) {
        // Switching on a null enum throws NullPointerException, so null must be handled first.
        if (status == null) {
            return UNKNOWN_CODE;
        }
        switch (status) {
            case Removing:
                return REMOVING_CODE;
            case Normal:
                return NORMAL_CODE;
            default:
                return UNKNOWN_CODE;
        }
    }
}
