// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (Unity's classes.jar, which no
// registry serves). Only the member the SDK reads is here; the host's game activity sets it.
package com.unity3d.player;

import android.app.Activity;

/**
 * The Unity player's static handle on the activity that hosts the game.
 */
public class UnityPlayer {
    /** The activity running the game; set by the host. */
    public static Activity currentActivity;

    private UnityPlayer() {
    }
}
