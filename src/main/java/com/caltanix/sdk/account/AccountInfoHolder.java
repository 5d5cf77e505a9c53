package com.caltanix.sdk.account;

import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.proguardkeep.Proguard;

// Thread-safe in-memory cache of CGAccountInfo.
// get() only reads a volatile field and never hits disk or network.
public final class AccountInfoHolder implements Proguard {

    private static volatile CGAccountInfo cached;

    private AccountInfoHolder() {
    }

    public static CGAccountInfo get() {
        return cached;
    }

    /**
     * Passing null has the same effect as clear().
     */
    public static void set(CGAccountInfo info) {
        cached = info;
    }

    public static void clear() {
        cached = null;
    }

    // Delivers the cached info from memory when present; otherwise asks CGAccount for it.
    public static void request(CGAccount.AccountInfoCallback callback) {
        // Copies the volatile field into a local once, so the null check and the callback see the
        // same value even if clear() runs in between.
        CGAccountInfo cached = AccountInfoHolder.cached;
        if (cached != null) {
            if (callback != null) {
                callback.onAccountInfoCallback(cached, null);
            }
            return;
        }
        // A cache miss defers to CGAccount, which receives the callback as is, including when it
        // is null.
        CGAccount.getInstance().getAccountInfo(callback);
    }
}
