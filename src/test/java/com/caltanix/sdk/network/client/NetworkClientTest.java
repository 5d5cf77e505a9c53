/*
 * Exercises NetworkClient against the gateway routes served by StubServer: typed requests built on
 * BaseRequest for each HTTP verb, observers, raw sends, upload and download, and the four kinds of
 * failure. After GameHost.install(), each test waits up to ten seconds for the gateway public key
 * to be ready before sending anything. The helper call turns a callback into a returned value by
 * waiting on an AtomicReference, ok fails the test when that value is a NetworkError, and last
 * reads what the server received on a path.
 */
package com.caltanix.sdk.network.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.network.crypto.RSAKeyManager;
import com.caltanix.sdk.network.gateway.GatewayRawResponse;
import com.caltanix.sdk.network.support.NetworkEventAdapter;
import com.caltanix.sdk.network.support.RequestEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubserver.GatewayRoutes;
import stubserver.StubServer;

/**
 * The gateway client as the SDK's start configures it ({@code setUpNetwork}, from the CDN document's
 * {@code umbra_gateway} hosts and the game's {@code umbra_gateway} setting), against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    /** The stand-in's key-value action: GET reads the key, POST/PUT store the value, DELETE removes it. */
    static class Kv<T> extends BaseRequest<T> {
        /**
         * Sent as the request body; the value is left out when null, so GET and DELETE carry only
         * the key.
         */
        final Map<String, Object> data = new HashMap<>();
        /**
         * Class the reply data is decoded into, such as Entry or NumberEntry.
         */
        final Class<T> type;

        Kv(Class<T> type, String key, Object value) {
            this.type = type;
            data.put("key", key);
            if (value != null) {
                data.put("value", value);
            }
        }

        @Override
        protected String action() {
            return "kv";
        }

        @Override
        protected Object requestData() {
            return data;
        }

        @Override
        protected Class<T> responseType() {
            return type;
        }
    }

    static class Entry {
        String key;
        String value;
    }

    /**
     * The same reply read with an int value, so a value that is not numeric fails decoding.
     */
    static class NumberEntry {
        String key;
        int value;
    }

    /**
     * Reply of file.upload: one entry per stored file, with its name, byte size and the URL to
     * download it from.
     */
    static class Uploaded {
        List<StoredFile> files;
    }

    static class StoredFile {
        String name;
        int size;
        String url;
    }

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
        assertTrue(GameHost.waitFor(() -> NetworkClient.getInstance().isGatewayPublicKeyReady(), 10000));
    }

    @Test
    public void theBusinessKeyIsFetchedAndItsVersionSent() {
        // The key version served by the key endpoint is in effect, rather than the 1.0 given as
        // the argument.
        assertEquals(GatewayRoutes.KEY_VERSION, RSAKeyManager.getInstance().getEffectiveRsaProtocolVersion("1.0"));

        // A random value cannot turn up in the body by chance, so its absence shows the body does
        // not carry it readably.
        String value = "plain-" + UUID.randomUUID();
        Entry answer = ok(call(cb -> new Kv<>(Entry.class, "k", value).post(cb)));
        assertEquals(value, answer.value);
        StubServer.Request sent = last("/api/entry");
        // The key version travels in the X-Security-Version header.
        assertEquals(GatewayRoutes.KEY_VERSION, sent.header("X-Security-Version"));
        assertFalse(sent.bodyString().contains(value));
    }

    @Test
    public void typedCallsEachVerbAndObserversHearThem() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        NetworkEventAdapter observer = new NetworkEventAdapter() {
            @Override
            public void onRequestWillStart(RequestEvent event) {
                events.add("start " + event.action + " " + event.method);
            }

            @Override
            public void onRequestSucceed(RequestEvent event, double durationSeconds) {
                events.add("ok " + event.method);
            }
        };
        NetworkClient.getInstance().addObserver(observer);
        try {
            String key = "k-" + UUID.randomUUID();
            // The explicit type argument tells ok what to return, since it cannot infer it inside
            // assertEquals.
            assertEquals("one", NetworkClientTest.<Entry>ok(call(cb -> new Kv<>(Entry.class, key, "one").put(cb))).value);
            // GET on the same key reads back what PUT stored; the action is sent as the action
            // query parameter.
            assertEquals("one", NetworkClientTest.<Entry>ok(call(cb -> new Kv<>(Entry.class, key, null).get(cb))).value);
            assertEquals("GET", last("/api/entry").method);
            assertEquals("kv", last("/api/entry").param("action"));

            // postWithMeta returns the whole NetworkResponse: the data, the reply header holding
            // the action, and a nonempty request UUID.
            NetworkResponse<?> response = ok(call(cb -> new Kv<>(Entry.class, key, "two").postWithMeta(cb)));
            assertEquals("two", ((Entry) response.data).value);
            assertEquals("kv", response.header.get("action"));
            assertFalse(response.requestUUID.isEmpty());

            // DELETE answers with the value it removed, two.
            assertEquals("two", NetworkClientTest.<Entry>ok(call(cb -> new Kv<>(Entry.class, key, null).delete(cb))).value);
            // postBlocking returns the data directly instead of through a callback.
            assertEquals("three", new Kv<>(Entry.class, key, "three").postBlocking().value);
            // The observer hears a start and a success for each of the five calls, in call order,
            // with the action and method.
            assertEquals(List.of("start kv PUT", "ok PUT", "start kv GET", "ok GET", "start kv POST", "ok POST",
                    "start kv DELETE", "ok DELETE", "start kv POST", "ok POST"), events);
        } finally {
            NetworkClient.getInstance().removeObserver(observer);
        }
    }

    @Test
    public void sendRawAnswersTheDecryptedBusinessData() {
        AtomicReference<Object[]> result = new AtomicReference<>();
        NetworkClient.getInstance().sendRaw("echo", Collections.singletonMap("greeting", "hi"), HttpMethod.POST, 20, null,
                (data, raw, error) -> result.set(new Object[]{data, raw, error}));
        // The callback gets the data, the raw envelope and an error; on success the error is null
        // and the envelope's errorCode is 1.
        assertTrue(GameHost.waitFor(() -> result.get() != null, 10000));
        assertNull(result.get()[2]);
        Map<?, ?> data = (Map<?, ?>) result.get()[0];
        // The echo action returns what the gateway received: the method, the params, and metadata
        // whose platform is android.
        assertEquals("POST", data.get("method"));
        assertEquals("hi", ((Map<?, ?>) data.get("params")).get("greeting"));
        assertEquals("android", ((Map<?, ?>) data.get("metadata")).get("platform"));
        assertEquals(1, ((GatewayRawResponse) result.get()[1]).errorCode);
    }

    @Test
    public void uploadKeepsTheFileAndDownloadFetchesIt() throws Exception {
        byte[] bytes = "a note from the game\n".getBytes(StandardCharsets.UTF_8);
        List<Double> progress = new CopyOnWriteArrayList<>();
        BaseRequest<Uploaded> upload = new BaseRequest<Uploaded>() {
            @Override
            protected String action() {
                return "file.upload";
            }

            @Override
            protected Object requestData() {
                return Collections.singletonMap("album", "notes");
            }

            @Override
            protected Class<Uploaded> responseType() {
                return Uploaded.class;
            }
        };
        // Progress comes as fractions, and the last one is 1.0 once the whole file has gone.
        Uploaded uploaded = ok(call(cb -> upload.upload(
                Collections.singletonList(new UploadFile(bytes, "note.txt", "text/plain")), progress::add, cb)));
        StoredFile stored = uploaded.files.get(0);
        assertEquals("note.txt", stored.name);
        assertEquals(bytes.length, stored.size);
        assertEquals(1.0, progress.get(progress.size() - 1), 0.0);

        // The URL the upload returned is downloaded into the cache under a new name; the returned
        // File is that path and holds the same bytes.
        File folder = new File(GameHost.start().getCacheDir(), "downloads");
        File file = ok(call(cb -> NetworkClient.getInstance().download(NetworkUrl.parse(stored.url), folder, "copy.txt", null, cb)));
        assertEquals(new File(folder, "copy.txt"), file);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresComeBackByKind() {
        String base = StubServer.get().baseUrl();
        // A base URL with no route gives an http error carrying the status 404.
        NetworkError http = (NetworkError) call(cb -> new Kv<>(Entry.class, "k", "v").setBaseURL(NetworkUrl.parse(base + "/api/missing")).post(cb));
        assertEquals(NetworkError.Kind.http, http.getKind());
        assertEquals(404, http.getCode());

        AtomicReference<NetworkError> gateway = new AtomicReference<>();
        // An unknown action is answered with error_code 40401, which comes back as a gateway
        // error.
        NetworkClient.getInstance().sendRaw("no.such.action", Collections.emptyMap(), HttpMethod.POST, 20, null,
                (data, raw, error) -> gateway.set(error));
        assertTrue(GameHost.waitFor(() -> gateway.get() != null, 10000));
        assertEquals(NetworkError.Kind.gateway, gateway.get().getKind());
        assertEquals(40401, gateway.get().getCode());

        String key = "never-" + UUID.randomUUID();
        // Reading a key that was never stored is business error 1404, with the action as uni
        // context and a cause that names the key.
        NetworkError business = (NetworkError) call(cb -> new Kv<>(Entry.class, key, null).get(cb));
        assertEquals(NetworkError.Kind.business, business.getKind());
        assertEquals(1404, business.getCode());
        assertEquals("kv", business.getUniContext());
        assertTrue(business.getUniCause().contains(key));

        // The value sent back does not fit NumberEntry's int field, so reading the reply fails as
        // decoding.
        NetworkError decoding = (NetworkError) call(cb -> new Kv<>(NumberEntry.class, key, "not a number").post(cb));
        assertEquals(NetworkError.Kind.decoding, decoding.getKind());
    }

    /** @return the answer of {@link #call}, failing with the error when it is one */
    @SuppressWarnings("unchecked")
    private static <T> T ok(Object answer) {
        if (answer instanceof NetworkError) {
            // Fails with the error's text, so the failure report shows which error came back.
            fail(answer.toString());
        }
        return (T) answer;
    }

    /** Runs a call with a callback and waits for its answer: the data, or the {@link NetworkError}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object call(Consumer<ResultCallback> send) {
        // Success data and failure error share one slot; if nothing arrives within ten seconds the
        // assertion fails.
        AtomicReference<Object> result = new AtomicReference<>();
        send.accept(new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                result.set(data);
            }

            @Override
            public void onFailure(NetworkError error) {
                result.set(error);
            }
        });
        assertTrue(GameHost.waitFor(() -> result.get() != null, 10000));
        return result.get();
    }

    private static StubServer.Request last(String path) {
        // The latest request the server received on the path; throws when there is none.
        List<StubServer.Request> all = StubServer.get().received(path);
        return all.get(all.size() - 1);
    }
}
