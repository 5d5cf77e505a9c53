package com.caltanix.sdk.network.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network connectivity monitor built on Android's ConnectivityManager.
 *
 * <p>Registers a default {@link ConnectivityManager.NetworkCallback}; every
 * callback triggers a {@link #getNetworkState()} lookup, and state is only
 * updated when it differs from the last confirmed one.
 */
public final class NetworkMonitor {

    public enum ConnectionType {
        wifi, cellular, ethernet, unknown
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    public static NetworkMonitor getInstance() { return INSTANCE; }

    /**
     * Starts as connected, so callers see "connected" until the first refresh says otherwise.
     */
    private final AtomicBoolean connected = new AtomicBoolean(true);
    private volatile ConnectionType connectionType = ConnectionType.unknown;

    public boolean isConnected() { return connected.get(); }
    public ConnectionType getConnectionType() { return connectionType; }

    /** Application context for accessing {@link ConnectivityManager}. */
    private Context appContext;
    private ConnectivityManager cm;
    private volatile boolean started;

    /** Registered default network callback; null when not monitoring. */
    private ConnectivityManager.NetworkCallback networkCallback;
    /** Receiver for connectivity-change broadcasts. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                refresh();
            }
        }
    };

    /** Snapshot of the last confirmed state — avoids redundant updates. */
    private volatile boolean lastConnected = true;
    private volatile ConnectionType lastType = ConnectionType.unknown;

    private NetworkMonitor() {}

    private static class NetworkState {
        final boolean connected;
        final ConnectionType type;
        NetworkState(boolean connected, ConnectionType type) {
            this.connected = connected;
            this.type = type;
        }
        static NetworkState disconnected() {
            return new NetworkState(false, ConnectionType.unknown);
        }
    }

    // -------------------------------------------------------------------------- start

    /**
     * Start monitoring. Subsequent calls are ignored while started.
     */
    public synchronized void startMonitoring(Context context) {
        // Synchronized with stopMonitoring so start and stop cannot interleave. A null context, or
        // no ConnectivityManager, leaves monitoring off and started false.
        if (context == null) return;
        if (started) return;
        appContext = context.getApplicationContext();
        if (cm == null) {
            cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (cm == null) return;

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { refresh(); }
            @Override public void onLost(Network network) { refresh(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) { refresh(); }
        };
        // started is set only after registration succeeds. The refresh that follows seeds the
        // state without waiting for a callback.
        cm.registerDefaultNetworkCallback(networkCallback);
        started = true;
        refresh();
    }

    /**
     * Stop monitoring. Unregister callbacks when app is being torn down.
     */
    public synchronized void stopMonitoring() {
        // The callback is unregistered but cm and the last state are kept, so a later start reuses
        // cm and dedups against the old snapshot.
        if (!started || appContext == null) return;
        try {
            cm.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {}
        networkCallback = null;
        started = false;
    }

    // -------------------------------------------------------------------------- refresh

    /**
     * Query the system for the current network state and update
     * {@link #connected} / {@link #connectionType}. Deduplicates by
     * comparing against the last confirmed state.
     */
    private void refresh() {
        NetworkState next;
        try {
            // Any failure while querying is treated as disconnected.
            next = getNetworkState();
        } catch (Exception ignored) {
            next = NetworkState.disconnected();
        }
        updateIfChanged(next);
    }

    /**
     * Query Android ConnectivityManager for the current network state.
     */
    private NetworkState getNetworkState() {
        if (cm == null) {
            return NetworkState.disconnected();
        }
        return getStateModern();
    }

    /**
     * Uses NetworkCapabilities of the active network.
     */
    private NetworkState getStateModern() {
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            return NetworkState.disconnected();
        }

        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
        if (caps == null) {
            return NetworkState.disconnected();
        }

        // Connectivity requires the INTERNET capability. Having a network without it counts as
        // disconnected.
        boolean isConnected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!isConnected) {
            return NetworkState.disconnected();
        }

        ConnectionType type = resolveType(caps);
        return new NetworkState(true, type);
    }

    /**
     * Uses the deprecated {@link NetworkInfo} API.
     */
    private NetworkState getStateLegacy() {
        //noinspection deprecation
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            return NetworkState.disconnected();
        }

        ConnectionType type;
        //noinspection deprecation
        switch (active.getType()) {
            case ConnectivityManager.TYPE_WIFI:      type = ConnectionType.wifi; break;
            case ConnectivityManager.TYPE_MOBILE:    type = ConnectionType.cellular; break;
            case ConnectivityManager.TYPE_ETHERNET:  type = ConnectionType.ethernet; break;
            default:                                 type = ConnectionType.unknown;   break;
        }
        return new NetworkState(true, type);
    }

    private ConnectionType resolveType(NetworkCapabilities caps) {
        // When several transports are present, the order decides: wifi wins over cellular, then
        // ethernet.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return ConnectionType.wifi;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return ConnectionType.cellular;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return ConnectionType.ethernet;
        return ConnectionType.unknown;
    }

    /** Update state only when something actually changed. */
    private void updateIfChanged(NetworkState next) {
        if (next.connected == lastConnected && next.type == lastType) return;
        lastConnected = next.connected;
        lastType = next.type;
        connected.set(next.connected);
        connectionType = next.type;
    }
}
