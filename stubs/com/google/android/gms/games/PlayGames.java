// Stand-in for the Play Games Services v2 SDK's com.google.android.gms.games.PlayGames (a sign-in service, not
// rebuilt here): the device is signed in to Play Games with the account its user picks (setUserChoice, called by the
// host's DeviceUser or a test), or with none.
package com.google.android.gms.games;

import android.app.Activity;

/**
 * Hands out the Play Games clients.
 */
public final class PlayGames {
    private static volatile String userChoice;

    private PlayGames() {
    }

    /**
     * @param activity the game's activity
     * @return the sign-in client
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        // The activity is ignored here; Play Games ties the client to it.
        return new GamesSignInClient(playerId());
    }

    /**
     * @param activity the game's activity
     * @return the players client
     */
    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(playerId());
    }

    /**
     * The account the device is signed in to Play Games with.
     *
     * @param accountName the account, or null for none
     */
    public static void setUserChoice(String accountName) {
        userChoice = accountName;
    }

    private static String playerId() {
        String account = userChoice;
        return account == null ? null : "g" + (account.hashCode() & 0x7fffffffL);
    }
}
