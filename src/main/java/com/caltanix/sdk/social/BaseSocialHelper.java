package com.caltanix.sdk.social;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONObject;

/**
 * Base of the social platform helpers that {@link CGSocial} loads by reflection
 * ({@code com.caltanix.sdk.social.<type>.CG<Type>Helper.getInstance()}). A helper signs the player
 * in to its platform and answers with the platform profile ("uid", "access_token" and, where the
 * platform has them, "access_token_secret", "player_id", "auth_code", "email", "name"); the
 * lifecycle and event hooks default to doing nothing.
 */
public abstract class BaseSocialHelper implements Proguard {

    /**
     * Set by the helper once {@link #initialize} has succeeded.
     */
    protected boolean helperInitialized;

    /**
     * Sets the helper up from its part of the social config; a throw leaves it unloaded.
     */
    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * True once the helper is set up.
     */
    public boolean isHelperInitialized() {
        // This stays false unless the subclass sets it in initialize, because the base class never
        // does. A throw from initialize therefore leaves the helper reported as not set up.
        return helperInitialized;
    }

    /**
     * Signs the player in to the platform; the profile goes to onSuccess, a failure to onError.
     */
    public abstract void login(CGCallback callback);

    /**
     * Signs the player out of the platform.
     */
    public abstract void logout();

    /**
     * True while the player is signed in to the platform.
     */
    public abstract boolean isUserLoggedIn();

    /**
     * Fetches the signed-in player's current profile, answered like {@link #login}.
     */
    public abstract void userUpdate(CGCallback callback);

    /**
     * The game went to the background.
     */
    public void onPause() {
    }

    /**
     * The game came back to the foreground.
     */
    public void onResume() {
    }

    /**
     * The game's activity is being destroyed.
     */
    public void onDestroy() {
    }

    /**
     * An activity result reached the game.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * A user logged in to the account; uid is the fpid.
     */
    public void onUserLogin(String uid) {
    }

    /**
     * The account info was refreshed after a login.
     */
    public void onAccountInfoUpdatedAfterLogin(JSONObject accountInfo) {
    }

    /**
     * The game traced an event.
     */
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
    }

    /**
     * The user logged out of the account.
     */
    public void onUserLogout() {
    }
}
