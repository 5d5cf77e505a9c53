package com.caltanix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.CGSdk;
import com.unity3d.player.UnityPlayer;

/**
 * The stand-in game's launch Activity, doing what the Unity player's activity does for the SDK: it is the current
 * Unity activity, starts the SDK and forwards the results the system hands it.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the SDK's onCreate, so the SDK sees this activity as current from its first
        // call.
        UnityPlayer.currentActivity = this;
        CGSdk.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Super runs first, then the SDK gets the result.
        CGSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDK's permission hook takes no activity.
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // As the Unity player's activity does: the latest intent (e.g. an app link) becomes the activity's intent.
        setIntent(intent);
        // setIntent comes first, so getIntent returns the new link when the SDK handles it.
        CGSdk.onNewIntent(this, intent);
    }
}
