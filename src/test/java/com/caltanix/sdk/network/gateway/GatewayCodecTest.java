/*
 * Tests GatewayDecoder on envelopes built by hand. decodeEnvelope decrypts response_data with the
 * request's AES key only when the reply is marked encrypted, either in the response headers or in
 * the envelope's own header object. validate turns error codes into typed NetworkErrors. The
 * envelope helper wraps the given fields with request_uuid u1, timestamp 1 and error_code 1, and
 * KEY and OTHER_KEY are sixteen-byte keys filled with 1 and 2.
 */
package com.caltanix.sdk.network.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.crypto.CryptoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The rules of the reply envelope: decryption under the request's key, and gateway or business errors. */
@RunWith(RobolectricTestRunner.class)
public class GatewayCodecTest {

    private static final byte[] KEY = filled(1);
    private static final byte[] OTHER_KEY = filled(2);

    @Before
    public void start() {
        GameHost.install();
    }

    @Test
    public void responseDataIsDecryptedWithTheRequestKeyOnlyWhenMarked() throws Exception {
        // The plaintext is longer than one 16-byte block, so its ciphertext spans several blocks.
        String sealed = CryptoService.getInstance().aesECBEncrypt(
                "{\"status\":1,\"data\":{\"name\":\"a fairly long value to fill two blocks\"}}".getBytes(StandardCharsets.UTF_8), KEY);
        byte[] envelope = envelope("\"response_data\":\"" + sealed + "\"");
        // Marks the reply as encrypted through the response headers.
        Map<String, String> marked = Collections.singletonMap("x-encrypted", "1");

        assertEquals("a fairly long value to fill two blocks", data(GatewayDecoder.decodeEnvelope(null, envelope, context(KEY, marked))).get("name"));
        // The same mark given inside the envelope's header object, as the number 1, also triggers
        // decryption.
        byte[] markedInBody = envelope("\"header\":{\"X-Encrypted\":1},\"response_data\":\"" + sealed + "\"");
        assertEquals("a fairly long value to fill two blocks", data(GatewayDecoder.decodeEnvelope(null, markedInBody, context(KEY, null))).get("name"));
        // Without any mark the sealed string is not decrypted and no business data is produced.
        assertNull(GatewayDecoder.decodeEnvelope(null, envelope, context(KEY, null)).business.businessDataJSON);

        // Decrypting with a different key is an encryption error.
        assertFails(NetworkError.Kind.encryption, envelope, context(OTHER_KEY, marked));
        // Changing the first character makes the ciphertext fail as decoding instead; the
        // replacement letter always differs from the original.
        String changed = (sealed.charAt(0) == 'A' ? 'B' : 'A') + sealed.substring(1);
        assertFails(NetworkError.Kind.decoding, envelope("\"response_data\":\"" + changed + "\""), context(KEY, marked));
        // A marked reply with no key also fails as decoding.
        assertFails(NetworkError.Kind.decoding, envelope, context(null, marked));
    }

    @Test
    public void validateTellsGatewayFromBusinessErrors() throws Exception {
        try {
            // error_code 40401 with no response_data is a gateway error that keeps the code and
            // the request_uuid.
            GatewayDecoder.validate(GatewayDecoder.decodeEnvelopeDefault("{\"request_uuid\":\"u2\",\"error_code\":40401}".getBytes(StandardCharsets.UTF_8)));
            fail("gateway error passed");
        } catch (NetworkError e) {
            assertEquals(NetworkError.Kind.gateway, e.getKind());
            assertEquals(40401, e.getCode());
            assertEquals("u2", e.getRequestUUID());
        }
        try {
            // status 0 in response_data is a business error carrying code, uni_msg as its message,
            // and uni_context.
            GatewayDecoder.validate(GatewayDecoder.decodeEnvelopeDefault(envelope(
                    "\"response_data\":{\"status\":0,\"code\":1404,\"uni_msg\":\"no value\",\"uni_context\":\"kv\",\"uni_cause\":\"k\"}")));
            fail("business error passed");
        } catch (NetworkError e) {
            assertEquals(NetworkError.Kind.business, e.getKind());
            assertEquals(1404, e.getCode());
            assertEquals("no value", e.getMessage());
            assertEquals("kv", e.getUniContext());
        }
        // With status 1, validate passes and the business data is taken from uni_data, not data,
        // so the map is {a=1}.
        GatewayRawResponse ok = GatewayDecoder.decodeEnvelopeDefault(envelope(
                "\"response_data\":{\"status\":1,\"uni_data\":{\"a\":1},\"data\":{\"b\":2}}"));
        GatewayDecoder.validate(ok);
        assertEquals(Collections.singletonMap("a", 1), data(ok));
        assertNotNull(ok.uniData);
    }

    private static byte[] envelope(String rest) {
        return ("{\"request_uuid\":\"u1\",\"timestamp\":1,\"error_code\":1," + rest + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static GatewayEnvelopeDecodeContext context(byte[] key, Map<String, String> headers) {
        return new GatewayEnvelopeDecodeContext(key, headers);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(GatewayRawResponse raw) {
        return (Map<String, Object>) raw.business.businessDataJSON;
    }

    /**
     * A successful decode, or an error of any other kind, fails the test.
     */
    private static void assertFails(NetworkError.Kind kind, byte[] envelope, GatewayEnvelopeDecodeContext context) {
        try {
            GatewayDecoder.decodeEnvelope(null, envelope, context);
            fail("decoded");
        } catch (NetworkError e) {
            assertEquals(kind, e.getKind());
        }
    }

    private static byte[] filled(int value) {
        // Sixteen bytes, the length of an AES-128 key.
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) value);
        return key;
    }
}
