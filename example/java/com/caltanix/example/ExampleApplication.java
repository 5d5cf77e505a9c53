package com.caltanix.example;

import android.app.Application;

import com.caltanix.sdk.CGSdk;

import stubserver.StubServer;

/**
 * The stand-in game's Application. Before the SDK starts it brings up the server stand-in (the game's servers) on
 * the port that the game's settings name, then calls {@link CGSdk#preInit(Application)} as a game does.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GameServers.start(this);
        CGSdk.preInit(this);
    }
}
