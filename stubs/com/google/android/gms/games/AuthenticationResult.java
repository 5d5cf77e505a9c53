// Stand-in for the Play Games Services v2 SDK's com.google.android.gms.games.AuthenticationResult (a sign-in
// service, not rebuilt here).
package com.google.android.gms.games;

/**
 * Whether the game is signed in to Play Games.
 */
public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /** @return whether the player is signed in */
    public boolean isAuthenticated() {
        return authenticated;
    }
}
