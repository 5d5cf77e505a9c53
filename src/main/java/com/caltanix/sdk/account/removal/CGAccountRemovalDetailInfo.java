package com.caltanix.sdk.account.removal;

/**
 * Dates of a pending account removal, as the removal status response gives them: when it was
 * asked for, when the account goes, and the days left and granted.
 */
public class CGAccountRemovalDetailInfo {
    /**
     * When the removal was requested.
     */
    public String applicationTime;
    /**
     * When the account will be deleted for good.
     */
    public String deleteTime;
    /**
     * Days left before the deletion.
     */
    public int surplusTime;
    /**
     * Days granted between the request and the deletion.
     */
    public int delayTime;

    /**
     * Forgets every date, as for an account with no removal pending.
     */
    public void clear() {
        // This restores the state of a new object: both times null and both day counts 0.
        applicationTime = null;
        deleteTime = null;
        surplusTime = 0;
        delayTime = 0;
    }
}
