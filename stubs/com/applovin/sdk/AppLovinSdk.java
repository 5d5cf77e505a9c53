// Stand-in for the AppLovin SDK's entry point (com.applovin, not served here). No ad server is
// reached: starting the SDK succeeds on this machine (given an SDK key) and the listener hears of
// it on the main thread; ads are served by com.applovin.mediation.ads.LocalAdNetwork.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The SDK: one instance per process.
 */
public final class AppLovinSdk {
    /** Version of this stand-in. */
    public static final String VERSION = "13-local";

    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile boolean initialized;
    private volatile AppLovinSdkInitializationConfiguration initializationConfiguration;

    /** Hears that the SDK has started. */
    public interface SdkInitializationListener {
        /**
         * Called on the main thread once the SDK has started.
         *
         * @param configuration what the SDK learned at start
         */
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {
    }

    /**
     * @param context any context of the app
     * @return the process's instance
     */
    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** @return the settings */
    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /**
     * Starts the SDK; the listener hears of it on the main thread. A started SDK answers at once
     * again.
     */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        if (configuration == null) {
            Log.e(TAG, "initialize without a configuration");
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            initializationConfiguration = configuration;
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    /** @return whether the SDK has started */
    public boolean isInitialized() {
        return initialized;
    }

    /** @return the configuration the SDK was started with, or null */
    public AppLovinSdkInitializationConfiguration getInitializationConfiguration() {
        return initializationConfiguration;
    }

    /** The real SDK opens its mediation debugger screen; this stand-in opens none and logs. */
    public void showMediationDebugger() {
        Log.i(TAG, "mediation debugger: sdk started=" + initialized + ", settings extra="
                + settings.getExtraParameters());
    }
}
