// Stand-in for the Play Billing Library's AccountIdentifiers (not served here).
package com.android.billingclient.api;

/**
 * The buyer's obfuscated ids that the purchase flow was given.
 */
public final class AccountIdentifiers {
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    /** @return the account id, or null */
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    /** @return the profile id, or null */
    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    @Override
    public String toString() {
        return "AccountIdentifiers{account=" + obfuscatedAccountId + ", profile=" + obfuscatedProfileId + "}";
    }
}
