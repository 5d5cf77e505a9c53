package com.caltanix.sdk.account.removal.cn;

/**
 * Hooks the China build's user center registers with account removal.
 */
public interface CGAccountRemovalCNInterface {

    /**
     * Goes on with the removal steps using the data the user entered.
     */
    void continueDeleteAccountProcess(CGSRemoveAccountProcessData data);

    /**
     * Reloads the user center after a removal dialog closes.
     */
    void reloadDDUserCenter();
}
