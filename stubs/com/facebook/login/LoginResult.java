// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (a sign-in service, not rebuilt here).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * What a successful login gives.
 */
public final class LoginResult {
    private final AccessToken accessToken;

    /**
     * Holds only the token; Facebook's also carries the granted and denied permissions.
     */
    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** @return the signed-in user's token */
    public AccessToken getAccessToken() {
        return accessToken;
    }
}
