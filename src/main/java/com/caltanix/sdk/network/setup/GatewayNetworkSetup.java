/*
 * Sets up the shared network client against a gateway endpoint chosen by a connectivity check.
 * setUpNetwork reads a "host" array of endpoint strings from a JSON string and registers it with
 * the domain connectivity checker under the name "gateway". It then returns, and setup continues
 * only when the checker calls back with an endpoint. The callback passes that endpoint to
 * applyGatewayForHost, which builds a NetworkConfiguration rooted there and hands it to the
 * NetworkClient singleton. The config JSON supplies the signing key and version. setUpNetwork
 * catches any failure at either stage and logs it as a setup failure instead of throwing it.
 */
package com.caltanix.sdk.network.setup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.network.client.NetworkClient;
import com.caltanix.sdk.network.client.NetworkConfiguration;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.engine.OkHttpEngine;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GatewayNetworkSetup {

    private GatewayNetworkSetup() {}

    /**
     * Returns without doing anything on a null context, an empty info string, or info JSON with no
     * "host" array. Malformed JSON throws inside the try and is logged.
     */
    public static void setUpNetwork(Context context, String domainConnectivityInfo, JSONObject config, boolean logEnable) {
        if (context == null) {
            return;
        }
        // An empty object makes the later optString lookups for "public_key" and "version" return
        // "" instead of failing on null.
        if (config == null) {
            config = new JSONObject();
        }
        try {
            Log.i("GatewayNetworkSetup", "setUpNetwork");
            if (TextUtils.isEmpty(domainConnectivityInfo)) {
                return;
            }
            JSONArray endpointsRaw = new JSONObject(domainConnectivityInfo).optJSONArray("host");
            if (endpointsRaw == null) {
                return;
            }
            List<String> endpoints = new ArrayList<>();
            for (int i = 0, n = endpointsRaw.length(); i < n; i++) {
                // Entries are added without filtering, so a fallback "" stays in the list and
                // positions match the JSON array.
                String endpoint = endpointsRaw.optString(i, "");
                endpoints.add(endpoint);
            }
            // The callback captures the application context rather than the context passed in,
            // since the callback may run after this method returns.
            Context appCtx = context.getApplicationContext();
            // config is reassigned above, so it is not effectively final and the anonymous class
            // cannot capture it directly.
            JSONObject finalConfig = config;
            CGDomainConnectivityInfo connectivityInfo = new CGDomainConnectivityInfo(endpoints, "gateway", new CGDomainConnectivityCheckCallback() {
                @Override
                public void domainConnectivityCheckCallback(CGError error, String bestEndpoint, String protocol) {
                    // On a failed check the first listed endpoint is used. An empty "host" array
                    // yields no endpoint, so the callback returns below.
                    if (error != null) {
                        bestEndpoint = endpoints.isEmpty() ? "" : endpoints.get(0);
                    }
                    if (TextUtils.isEmpty(bestEndpoint)) {
                        return;
                    }
                    try {
                        // The key and version are read from the config when the callback fires,
                        // and missing keys give "". Exceptions are logged here and never reach the
                        // checker.
                        GatewayNetworkSetup.applyGatewayForHost(appCtx, bestEndpoint, finalConfig.optString("public_key"), finalConfig.optString("version"), logEnable);
                    } catch (Exception e) {
                        String detail = e.getMessage() != null ? e.getMessage() : e.toString();
                        NetworkLogger.getInstance().logSetupFailure("gateway_network_setup", "applyGatewayForHost: " + detail);
                    }
                }
            });
            // Registering with the checker singleton is the last step. The network is configured
            // only when the checker invokes the callback.
            CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(connectivityInfo);
        } catch (Exception e) {
            String detail = e.getMessage() != null ? e.getMessage() : e.toString();
            NetworkLogger.getInstance().logSetupFailure("gateway_network_setup", "setUpNetwork: " + detail);
        }
    }


    /**
     * The normalized base is joined directly to "api/entry" and "api/business_public_key". It must
     * end in a slash for those to become path segments.
     */
    public static void applyGatewayForHost(Context context,
                                           String baseURL,
                                           String signaturePublicKey,
                                           String version,
                                           boolean debugEnabled) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context required");
        }
        // The OK line is written before the configuration is built, so it appears even if a later
        // step throws.
        NetworkLogger.getInstance().logSetupSuccess("gateway_network_setup", "applyGatewayForHost: " + baseURL);
        String normalizedBaseURL = StringUtils.removeAndAddTrailingSlashes(baseURL);
        NetworkUrl entryUrl = NetworkUrl.parse(normalizedBaseURL + "api/entry");
        NetworkConfiguration cfg = new NetworkConfiguration(context.getApplicationContext(), entryUrl, null);
        // debug flag selects verbose logging, otherwise logging is off
        cfg.logLevel = debugEnabled ? NetworkLogger.Level.debug : NetworkLogger.Level.none;
        OkHttpEngine okHttpEngine = new OkHttpEngine();
        cfg.setNetworkEngine(okHttpEngine);

        cfg.setPublicKeyFetchUrl(NetworkUrl.parse(normalizedBaseURL + "api/business_public_key"));
        cfg.setPublicKeySignatureRootPem(signaturePublicKey);
        cfg.setPublicKeySignatureRootVersion(version);

        // The finished configuration goes to the shared client, and nothing is kept in this class.
        NetworkClient.getInstance().setup(cfg);
    }
}
