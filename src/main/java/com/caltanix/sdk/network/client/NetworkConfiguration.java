/*
 * Holds setup for the network client: base and fallback gateway URLs, protocol version, device
 * info, public key fetch and signature settings, engine, retry policy, interceptors, timeout and
 * log level. Required values are final and set in the constructor. The rest are public fields with
 * defaults, some with chaining setters. Constructing one also initializes and configures the
 * RSAKeyManager instance, so creating it has an effect beyond this object.
 */
package com.caltanix.sdk.network.client;

import android.content.Context;

import com.caltanix.sdk.network.crypto.RSAKeyManager;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.network.support.RequestInterceptor;
import com.caltanix.sdk.network.support.ResponseInterceptor;
import com.caltanix.sdk.network.support.RetryPolicy;

import java.util.ArrayList;
import java.util.List;

public final class NetworkConfiguration {

    public static final String BACK_VERSION = "v1";

    public final Context applicationContext;
    public final NetworkUrl baseURL;
    public final String protocolVersion;
    public final DeviceInfoProvider deviceInfoProvider;
    public final List<NetworkUrl> fallbackGatewayBaseUrls = new ArrayList<>();

    public NetworkUrl publicKeyFetchUrl;
    public byte[] publicKeyFetchPostBody;
    public String publicKeySignatureRootPem;
    public String publicKeySignatureRootVersion;

    public String publicKeyFetchContentType = "application/json; charset=utf-8";

    public NetworkEngine networkEngine;
    public RetryPolicy retryPolicy;

    public final List<RequestInterceptor> requestInterceptors = new ArrayList<>();
    public final List<ResponseInterceptor> responseInterceptors = new ArrayList<>();

    /**
     * Default of 20 seconds, the same default BaseRequest uses per request.
     */
    public double timeoutIntervalSeconds = 20;
    public NetworkLogger.Level logLevel = NetworkLogger.Level.info;

    public NetworkConfiguration(Context applicationContext,
                                 NetworkUrl baseURL,
                                 String protocolVersion,
                                 String keySettingsJson,
                                 DeviceInfoProvider deviceInfoProvider) {
        // Only the context is checked; baseURL, protocolVersion and deviceInfoProvider may be
        // null.
        if (applicationContext == null) {
            throw new IllegalArgumentException("context required");
        }
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not retained.
        this.applicationContext = applicationContext.getApplicationContext();
        this.baseURL = baseURL;
        this.protocolVersion = protocolVersion;
        this.deviceInfoProvider = deviceInfoProvider;
        // The key manager receives the application context first, then the key settings, with null
        // passed on as an empty string.
        RSAKeyManager.getInstance().init(this.applicationContext);
        RSAKeyManager.getInstance().configure(keySettingsJson == null ? "" : keySettingsJson);
    }

    public NetworkConfiguration(Context applicationContext, NetworkUrl baseURL, DeviceInfoProvider deviceInfoProvider) {
        // Defaults the protocol version to "1.0" and the key settings to empty.
        this(applicationContext, baseURL, "1.0", "", deviceInfoProvider);
    }

    public NetworkConfiguration setPublicKeyFetchUrl(NetworkUrl url) {
        this.publicKeyFetchUrl = url;
        return this;
    }

    public NetworkConfiguration setPublicKeyFetchPostBody(byte[] body) {
        this.publicKeyFetchPostBody = body;
        return this;
    }

    public NetworkConfiguration setPublicKeySignatureRootPem(String pem) {
        this.publicKeySignatureRootPem = pem;
        return this;
    }

    public NetworkConfiguration setPublicKeySignatureRootVersion(String version) {
        this.publicKeySignatureRootVersion = version;
        return this;
    }

    public NetworkConfiguration setNetworkEngine(NetworkEngine engine) {
        this.networkEngine = engine;
        return this;
    }

    public NetworkConfiguration addFallbackGatewayBaseUrl(NetworkUrl url) {
        // Null URLs are ignored; duplicates are kept, in insertion order.
        if (url != null) {
            fallbackGatewayBaseUrls.add(url);
        }
        return this;
    }
}
