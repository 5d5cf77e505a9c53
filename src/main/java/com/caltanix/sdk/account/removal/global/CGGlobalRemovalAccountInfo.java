package com.caltanix.sdk.account.removal.global;

import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;

/**
 * Removal account details produced by the global service's identity check and email-code
 * request, to be passed on to removeAccount.
 */
public class CGGlobalRemovalAccountInfo extends CGBaseRemovalAccountInfo {
}
