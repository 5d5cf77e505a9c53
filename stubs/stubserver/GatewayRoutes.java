/*
 * Part of the server stand-in: the encrypted gateway that the SDK's network client (network.client.NetworkClient)
 * talks to. It holds its own business key pair (made at start) and signs the business public-key document with its
 * root key (stubs/stubserver/gateway_root_key.pem, whose public half is the game's setting umbra_gateway). It
 * decrypts each request as GatewayEncoder builds it (the AES key RSA-OAEP-wrapped in X-Sign, the business data
 * AES-ECB-encrypted in request_data) and answers the envelope GatewayDecoder reads, its response_data encrypted
 * with the request's AES key and marked X-Encrypted: 1. Its few actions keep their state in memory.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The gateway's paths: {@code /api/entry} (every action, by GET query, JSON body or multipart upload),
 * {@code /api/business_public_key} (the signed key document) and {@code /api/files/<id>} (download of an
 * uploaded file, or of the value stored under that key).
 * <p>Actions: {@code echo} (answers what it got), {@code kv} (a key-value store: GET reads, POST/PUT write,
 * DELETE removes) and {@code file.upload} (keeps the uploaded files). An unknown action is a gateway error; a
 * missing key or value is a business error.</p>
 */
public final class GatewayRoutes {

    /** Version of the root key that signs the key document; the game's setting umbra_gateway names it too. */
    public static final String ROOT_VERSION = "root-1";
    /** Version of the business key pair, the RSA protocol version the client must send as X-Security-Version. */
    public static final String KEY_VERSION = "2";

    /** Gateway error codes (error_code 1 is success). */
    static final int BAD_ENVELOPE = 40001;
    static final int STALE_KEY = 40002;
    static final int UNDECRYPTABLE = 40003;
    static final int UNKNOWN_ACTION = 40401;

    private static final String ROOT_KEY_FILE = "stubs/stubserver/gateway_root_key.pem";

    private static KeyPair businessKeys;
    private static PrivateKey rootKey;
    private static final Map<String, Object> values = new ConcurrentHashMap<>();
    private static final Map<String, Part> files = new ConcurrentHashMap<>();

    private GatewayRoutes() {
    }

    static void register(StubServer server) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        businessKeys = generator.generateKeyPair();
        server.route("/api/business_public_key", request -> publicKeyDocument());
        server.route("/api/entry", request -> entry(server, request));
        server.route("/api/files/*", request -> {
            String id = request.path.substring("/api/files/".length());
            Part file = files.get(id);
            if (file != null) {
                return new StubServer.Response(200, file.type != null ? file.type : "application/octet-stream", file.data);
            }
            Object value = values.get(id);
            if (value != null) {
                return StubServer.Response.text(200, String.valueOf(value));
            }
            return StubServer.Response.text(404, "no such file: " + request.path);
        });
    }

    /** The key document: its exact body bytes signed RS256 with the root key, Base64URL in X-Signature. */
    private static synchronized StubServer.Response publicKeyDocument() throws Exception {
        if (rootKey == null) {
            rootKey = readPrivateKey(ROOT_KEY_FILE);
        }
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(businessKeys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        byte[] body = new JSONObject().put("public_key", pem).put("version", KEY_VERSION).put("root_version", ROOT_VERSION)
                .toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(rootKey);
        signature.update(body);
        StubServer.Response response = new StubServer.Response(200, "application/json; charset=utf-8", body);
        response.headers.put("X-Signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign()));
        return response;
    }

    private static StubServer.Response entry(StubServer server, StubServer.Request request) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        List<Part> uploaded = new ArrayList<>();
        JSONObject metadata;
        String type = request.header("content-type");
        if ("GET".equals(request.method)) {
            fields.putAll(request.params);
            metadata = new JSONObject(fields.getOrDefault("metadata", "{}"));
        } else if (type != null && type.startsWith("multipart/form-data")) {
            for (Part part : parseMultipart(request.body, type)) {
                if (part.fileName == null) {
                    fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                } else {
                    uploaded.add(part);
                }
            }
            metadata = new JSONObject(fields.getOrDefault("metadata", "{}"));
        } else {
            JSONObject body = request.json();
            for (String name : new String[]{"request_uuid", "version", "timestamp", "action", "request_data"}) {
                if (body.has(name)) {
                    fields.put(name, body.get(name).toString());
                }
            }
            metadata = body.optJSONObject("metadata") != null ? body.optJSONObject("metadata") : new JSONObject();
        }
        String uuid = fields.getOrDefault("request_uuid", "");
        String action = fields.get("action");
        if (uuid.isEmpty() || action == null || !fields.containsKey("request_data") || !fields.containsKey("timestamp")) {
            return gatewayError(uuid, BAD_ENVELOPE);
        }
        if (!KEY_VERSION.equals(request.header("X-Security-Version"))) {
            return gatewayError(uuid, STALE_KEY);
        }
        byte[] aesKey;
        JSONObject params;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, businessKeys.getPrivate());
            aesKey = rsa.doFinal(Base64.getDecoder().decode(request.header("X-Sign")));
            String plain = new String(aes(Cipher.DECRYPT_MODE, aesKey, Base64.getDecoder().decode(fields.get("request_data"))),
                    StandardCharsets.UTF_8).trim();
            params = plain.startsWith("{") ? new JSONObject(plain) : new JSONObject();
        } catch (Exception e) {
            return gatewayError(uuid, UNDECRYPTABLE);
        }
        JSONObject business;
        switch (action) {
            case "echo":
                business = success(new JSONObject().put("action", action).put("method", request.method)
                        .put("params", params).put("metadata", metadata));
                break;
            case "kv":
                business = keyValue(request.method, params);
                break;
            case "file.upload":
                business = upload(server, uploaded, params);
                break;
            default:
                return gatewayError(uuid, UNKNOWN_ACTION);
        }
        business.put("uni_context", action);
        String encrypted = Base64.getEncoder().encodeToString(
                aes(Cipher.ENCRYPT_MODE, aesKey, business.toString().getBytes(StandardCharsets.UTF_8)));
        JSONObject envelope = new JSONObject()
                .put("request_uuid", uuid)
                .put("timestamp", System.currentTimeMillis())
                .put("error_code", 1)
                .put("header", new JSONObject().put("X-Encrypted", "1").put("action", action))
                .put("response_data", encrypted);
        StubServer.Response response = StubServer.Response.json(envelope);
        response.headers.put("X-Encrypted", "1");
        return response;
    }

    /** GET reads {@code key}; POST and PUT store {@code value} under it; DELETE removes it. */
    private static JSONObject keyValue(String method, JSONObject params) throws Exception {
        String key = params.optString("key", "");
        if (key.isEmpty()) {
            return businessError(1400, "key required", "no key in request_data");
        }
        Object value;
        switch (method) {
            case "POST":
            case "PUT":
                if (!params.has("value")) {
                    return businessError(1400, "value required", "no value for " + key);
                }
                value = params.get("value");
                values.put(key, value);
                break;
            case "DELETE":
                value = values.remove(key);
                break;
            default:
                value = values.get(key);
                break;
        }
        if (value == null) {
            return businessError(1404, "no value for key", key + " is not stored");
        }
        return success(new JSONObject().put("key", key).put("value", value));
    }

    /** Keeps each uploaded file under a new id and answers where to download it. */
    private static JSONObject upload(StubServer server, List<Part> uploaded, JSONObject params) throws Exception {
        if (uploaded.isEmpty()) {
            return businessError(1400, "file required", "no file part in the upload");
        }
        JSONArray list = new JSONArray();
        for (Part part : uploaded) {
            String id = UUID.randomUUID().toString();
            files.put(id, part);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(part.data)) {
                md5.append(String.format("%02x", b));
            }
            list.put(new JSONObject().put("field", part.name).put("name", part.fileName).put("size", part.data.length)
                    .put("md5", md5.toString()).put("url", server.baseUrl() + "/api/files/" + id));
        }
        return success(new JSONObject().put("files", list).put("params", params));
    }

    private static JSONObject success(Object data) throws Exception {
        return new JSONObject().put("status", 1).put("data", data);
    }

    private static JSONObject businessError(int code, String message, String cause) throws Exception {
        return new JSONObject().put("status", 0).put("code", code).put("uni_msg", message).put("uni_cause", cause);
    }

    /** An envelope without response_data (nothing to encrypt it with, or nothing to answer). */
    private static StubServer.Response gatewayError(String uuid, int code) throws Exception {
        return StubServer.Response.json(new JSONObject().put("request_uuid", uuid)
                .put("timestamp", System.currentTimeMillis()).put("error_code", code));
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static PrivateKey readPrivateKey(String file) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.US_ASCII);
        String base64 = text.substring(text.indexOf("-----BEGIN PRIVATE KEY-----") + 27, text.indexOf("-----END PRIVATE KEY-----"));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String name;
        String fileName;
        String type;
        byte[] data;
    }

    private static List<Part> parseMultipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char, so the text's indexes are the body's byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int from = start + boundary.length();
            if (text.startsWith("--", from)) {
                break;
            }
            int end = text.indexOf("\r\n" + boundary, from);
            if (end < 0) {
                break;
            }
            String chunk = text.substring(from + 2, end);
            int split = chunk.indexOf("\r\n\r\n");
            Part part = new Part();
            for (String line : chunk.substring(0, Math.max(split, 0)).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            part.data = chunk.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
            start = end + 2;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        String marker = " " + name + "=\"";
        int at = header.indexOf(marker);
        if (at < 0) {
            marker = ";" + name + "=\"";
            at = header.indexOf(marker);
        }
        if (at < 0) {
            return null;
        }
        int from = at + marker.length();
        return new String(header.substring(from, header.indexOf('"', from)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
