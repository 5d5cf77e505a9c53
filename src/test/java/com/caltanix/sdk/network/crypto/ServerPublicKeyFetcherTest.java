/*
 * Checks ServerPublicKeyFetcher.fetchAndPersist, which loads the business public key document,
 * against configurations that differ in root key and root version, and against an engine that
 * rewrites the reply. Each bad case must throw a NetworkError of kind publicKey and leave the key
 * version already in effect unchanged. The final call, with the game's own root key and root-1,
 * returns normally. The downgrading engine forwards sends to a real OkHttpEngine and alters only
 * the body.
 */
package com.caltanix.sdk.network.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.network.client.NetworkClient;
import com.caltanix.sdk.network.client.NetworkConfiguration;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.ProgressCallback;
import com.caltanix.sdk.network.client.UploadFile;
import com.caltanix.sdk.network.engine.EngineResponse;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.engine.OkHttpEngine;
import com.caltanix.sdk.network.engine.TransportHttpRequest;
import com.caltanix.sdk.utils.ConfigUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import stubserver.GatewayRoutes;
import stubserver.StubServer;

/** The business public key is taken only as the root key of the game's settings signed it. */
@RunWith(RobolectricTestRunner.class)
public class ServerPublicKeyFetcherTest {

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        assertTrue(GameHost.waitFor(() -> NetworkClient.getInstance().isGatewayPublicKeyReady(), 10000));
    }

    @Test
    public void aKeyDocumentIsTakenOnlyAsTheRootKeySignedIt() throws Exception {
        // The root key held as public_key in the game's gateway settings.
        String rootPem = ConfigUtils.getGatewayJson().getString("public_key");
        OkHttpEngine engine = new OkHttpEngine();
        // A one-element array lets the anonymous engine hand the rewritten body back to the test.
        String[] changed = {null};
        NetworkEngine downgrading = new NetworkEngine() {
            @Override
            public EngineResponse send(TransportHttpRequest request) throws NetworkError {
                EngineResponse real = engine.send(request);
                String body = new String(real.body, StandardCharsets.UTF_8);
                // Turns the served version into 1.0; the refusal below shows the changed document
                // is not accepted.
                changed[0] = body.replace("\"version\":\"" + GatewayRoutes.KEY_VERSION + "\"", "\"version\":\"1.0\"");
                return new EngineResponse(real.code, changed[0].getBytes(StandardCharsets.UTF_8), real.headers);
            }

            @Override
            public EngineResponse upload(TransportHttpRequest placeholder, List<UploadFile> files,
                                         Map<String, String> formFields, ProgressCallback progress) {
                // Only send is reached by fetchAndPersist here; an exception from these would
                // surface as something other than a NetworkError.
                throw new UnsupportedOperationException();
            }

            @Override
            public File download(NetworkUrl url, File destination, String filename, ProgressCallback progress) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void cancelAllRequests() {
            }
        };
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit RSA public key, as unwrapped Base64 of its X.509 encoding, that did not
        // sign the document.
        String otherRootPem = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        // Three refusals follow: the downgraded version, a root key that did not sign it, and root
        // version root-0 instead of root-1.
        assertRefused(config(rootPem, "root-1"), downgrading);
        // Confirms the rewrite happened, so the first refusal is due to it.
        assertTrue(changed[0].contains("\"version\":\"1.0\""));
        assertRefused(config(otherRootPem, "root-1"), engine);
        assertRefused(config(rootPem, "root-0"), engine);
        // The refused fetches left the earlier key version in effect.
        assertEquals(GatewayRoutes.KEY_VERSION, RSAKeyManager.getInstance().getEffectiveRsaProtocolVersion("1.0"));

        ServerPublicKeyFetcher.fetchAndPersist(config(rootPem, "root-1"), engine);
        assertEquals(GatewayRoutes.KEY_VERSION, RSAKeyManager.getInstance().getEffectiveRsaProtocolVersion("1.0"));
    }

    /**
     * Builds a configuration on GameHost's start context whose requests go to /api/entry and whose
     * key is fetched from /api/business_public_key, to be checked against the given root key and
     * version.
     */
    private static NetworkConfiguration config(String rootPem, String rootVersion) {
        String base = StubServer.get().baseUrl();
        return new NetworkConfiguration(GameHost.start(), NetworkUrl.parse(base + "/api/entry"), null)
                .setPublicKeyFetchUrl(NetworkUrl.parse(base + "/api/business_public_key"))
                .setPublicKeySignatureRootPem(rootPem)
                .setPublicKeySignatureRootVersion(rootVersion);
    }

    /**
     * Passes only when fetchAndPersist throws a NetworkError of kind publicKey; returning normally
     * or any other kind fails.
     */
    private static void assertRefused(NetworkConfiguration cfg, NetworkEngine engine) {
        try {
            ServerPublicKeyFetcher.fetchAndPersist(cfg, engine);
            fail("key document taken");
        } catch (NetworkError e) {
            assertEquals(NetworkError.Kind.publicKey, e.getKind());
        }
    }
}
