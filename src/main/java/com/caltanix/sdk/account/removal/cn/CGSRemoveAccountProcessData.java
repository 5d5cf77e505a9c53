package com.caltanix.sdk.account.removal.cn;

/**
 * Data of one step of the China build's removal process, passed through to the user center's
 * {@link CGAccountRemovalCNInterface#continueDeleteAccountProcess}.
 */
public class CGSRemoveAccountProcessData {
}
