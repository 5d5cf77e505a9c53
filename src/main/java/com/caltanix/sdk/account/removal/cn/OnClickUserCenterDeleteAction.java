package com.caltanix.sdk.account.removal.cn;

/**
 * Observer the game sets for the delete action of the China build's user center; account removal
 * keeps it for that user center.
 */
public interface OnClickUserCenterDeleteAction {
}
