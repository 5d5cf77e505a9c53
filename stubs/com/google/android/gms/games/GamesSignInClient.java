// Stand-in for the Play Games Services v2 SDK's com.google.android.gms.games.GamesSignInClient (a sign-in service,
// not rebuilt here). The game is signed in when the device has a Play Games account (PlayGames.setUserChoice); a
// sign-in without one ends unauthenticated, as when the user cancels. Each server auth code is new and kept with the
// player it was made for, so that the passport stand-in can check it as Google's token endpoint would (playerOfCode).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Signs the player in to Play Games and gives the game's server access.
 */
public final class GamesSignInClient {
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    private final String playerId;

    GamesSignInClient(String playerId) {
        this.playerId = playerId;
    }

    /** @return whether the game is signed in */
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(playerId != null));
    }

    /** @return whether the sign-in ended signed in */
    public Task<AuthenticationResult> signIn() {
        // No sign-in screen is shown here, unlike Play Games; the result is the same as
        // isAuthenticated.
        return isAuthenticated();
    }

    /**
     * @param serverClientId    the game server's OAuth client id
     * @param forceRefreshToken whether to ask for a refresh token again
     * @return a new server auth code for the signed-in player
     */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (playerId == null) {
            return Tasks.forException(new IllegalStateException("not signed in to Play Games"));
        }
        // Both arguments are ignored in this stub.
        String code = "4/" + UUID.randomUUID().toString().replace("-", "");
        ISSUED.put(code, playerId);
        return Tasks.forResult(code);
    }

    /**
     * @param code a server auth code
     * @return the player it was made for, or null when it was never handed out
     */
    public static String playerOfCode(String code) {
        return code == null ? null : ISSUED.get(code);
    }
}
