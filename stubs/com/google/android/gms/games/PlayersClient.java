// Stand-in for the Play Games Services v2 SDK's com.google.android.gms.games.PlayersClient (a sign-in service, not
// rebuilt here).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Tells who the signed-in player is.
 */
public final class PlayersClient {
    private final String playerId;

    PlayersClient(String playerId) {
        this.playerId = playerId;
    }

    /** @return the signed-in player's id */
    public Task<String> getCurrentPlayerId() {
        return playerId == null ? Tasks.forException(new IllegalStateException("not signed in to Play Games"))
                : Tasks.forResult(playerId);
    }
}
