package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

import java.util.List;

/**
 * The account removal calls; results come back through the {@link CGRemoveAccountDelegate}, or
 * the given callback for the China removal.
 */
public interface CGAccountRemovalInterface {

    /**
     * Sets the listener for every removal result.
     */
    void setRemoveAccountDelegate(CGRemoveAccountDelegate delegate);

    /**
     * Asks the service for the current account's removal status.
     */
    void requestAccountRemovalStatus();

    /**
     * Revokes a pending removal of the current account.
     */
    void revokeAccountRemoval();

    /**
     * Works out which of the given account types can prove the user's identity.
     */
    void requestAvailableSocialList(List<CGAccountType> accountTypes);

    /**
     * Proves the user's identity with one of the available account types.
     */
    void verifyUserIdentity(CGRemovalAccountVerifyData data);

    /**
     * Asks for the removal of the current account.
     */
    void removeAccount(CGBaseRemovalAccountInfo removalAccountInfo);

    /**
     * Asks the China service for the removal of the current account.
     */
    void removeCNAccount(CGBaseRemovalAccountInfo removalAccountInfo, CGRemoveAccountManager.RemovalCallBack removalCallBack);
}
