/*
 * Turns gateway response bytes into a GatewayRawResponse, then checks it and converts its business
 * data. Decoding uses the caller's adapter when one is set; otherwise it parses the JSON with
 * org.json. If an X-Encrypted marker is found in the HTTP headers or in the body's header object,
 * it first decrypts the Base64 response_data with the request's AES key and swaps the parsed
 * plaintext into the envelope. It then reads status, message, context, cause and business data
 * (uni_data over data) into plain Maps and Lists. validate, decodeBusinessData and
 * decodeBusinessDataAsMap all read the business layer that decodeEnvelope fills in.
 */
package com.caltanix.sdk.network.gateway;

import com.caltanix.sdk.internal.ParsingDataUtil;
import com.caltanix.sdk.network.client.BaseDecodeAdapter;
import com.caltanix.sdk.network.client.EmptyResponse;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.RequestOptions;
import com.caltanix.sdk.network.crypto.CryptoException;
import com.caltanix.sdk.network.crypto.CryptoService;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decodes gateway envelope (Gson field naming: lower_case_with_underscores) and
 * validates error_code/response_status.
 */
public final class GatewayDecoder {

    /**
     * With LOWER_CASE_WITH_UNDERSCORES, a JSON key such as request_uuid maps to a Java field named
     * requestUuid on the target type. One static instance is shared by every call, and Gson
     * instances are thread-safe.
     */
    private static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();

    /**
     * There are only static members, so the class is never instantiated.
     */
    private GatewayDecoder() {}

    /**
     * No decode context is passed here, so there is no AES key; a response whose body header marks
     * it encrypted fails with a decoding error unless an adapter handles it.
     */
    public static GatewayRawResponse decodeEnvelope(RequestOptions options, byte[] data) throws NetworkError {
        return decodeEnvelope(options, data, null);
    }

    public static GatewayRawResponse decodeEnvelope(
        RequestOptions options,
        byte[] data,
        GatewayEnvelopeDecodeContext decodeContext) throws NetworkError {
        // Null options act like default options, which normally means no adapter is set.
        RequestOptions opts = options != null ? options : new RequestOptions();
        BaseDecodeAdapter adapter = opts.adapter;
        // A configured adapter replaces default decoding entirely, including decryption;
        // decodeContext is then ignored.
        if (adapter != null) {
            try {
                return adapter.decodeEnvelope(data);
            } catch (NetworkError e) {
                // A NetworkError thrown by the adapter passes through unchanged. Any other
                // exception is wrapped as a decoding error.
                throw e;
            } catch (Exception e) {
                throw NetworkError.decoding(e);
            }
        }
        return decodeEnvelopeDefault(data, decodeContext);
    }

    /**
     * Same as decodeEnvelopeDefault(data, null): with no key, an encrypted response cannot be
     * decrypted.
     */
    public static GatewayRawResponse decodeEnvelopeDefault(byte[] data) throws NetworkError {
        return decodeEnvelopeDefault(data, null);
    }

    public static GatewayRawResponse decodeEnvelopeDefault(
        byte[] data,
        GatewayEnvelopeDecodeContext decodeContext
    ) throws NetworkError {
        try {
            // Bytes are read as UTF-8. Input that is not a JSON object throws, and the outer catch
            // turns that into a decoding error.
            String jsonStr = new String(data, StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(jsonStr);

            // Absent fields fall back to defaults: request_uuid becomes an empty string, timestamp
            // 0 and error_code -1. A missing error_code therefore fails validate.
            String requestUuid = root.optString("request_uuid", "");
            long timestamp = root.optLong("timestamp", 0);
            int errorCode = root.optInt("error_code", -1);

            // Decryption must run before extraction so that the code below sees response_data as a
            // JSON object rather than ciphertext.
            if (shouldDecryptResponseData(root, decodeContext)) {
                byte[] plainAesKey = decodeContext != null ? decodeContext.requestPlainAesKey : null;
                // A zero-length key is rejected just like a missing one.
                if (plainAesKey == null || plainAesKey.length == 0) {
                    throw NetworkError.decoding(
                        new IllegalStateException(
                            "X-Encrypted response requires plain AES key on GatewayRequestPayload"));
                }
                if (!root.has("response_data") || root.isNull("response_data")) {
                    throw NetworkError.decoding(
                        new IllegalStateException("X-Encrypted response missing response_data"));
                }
                Object rd = root.get("response_data");
                // When encrypted, response_data must be a JSON string; an object or a number is a
                // decoding error, not an encryption error.
                if (!(rd instanceof String)) {
                    throw NetworkError.decoding(
                        new IllegalStateException("X-Encrypted response: response_data must be Base64 string"));
                }
                try {
                    // Crypto failures become encryption errors. Plaintext that is not a JSON
                    // object throws a JSONException, which the outer catch reports as a decoding
                    // error. The decrypted object replaces the string in root, so rawJSON holds
                    // the plaintext form.
                    byte[] plainBytes =
                        CryptoService.getInstance().aesECBDecrypt((String) rd, plainAesKey);
                    JSONObject decryptedData = new JSONObject(new String(plainBytes, StandardCharsets.UTF_8));
                    root.put("response_data", decryptedData);
                } catch (CryptoException e) {
                    throw NetworkError.encryption(e);
                }
            }

            Integer responseStatus = null;
            String responseMessage = null;
            String uniContext = null;
            String uniCause = null;
            Object businessData = null;
            // This stays null unless uni_data is a JSON object.
            JsonObject UniData = null;

            if (root.has("response_data") && !root.isNull("response_data")) {
                // optJSONObject yields null when response_data is not an object, such as an
                // unencrypted string. All business fields then stay null.
                JSONObject responseData = root.optJSONObject("response_data");
                if (responseData != null) {
                    // -1 is passed as the fallback status.
                    responseStatus = ParsingDataUtil.getStatusCode(responseData, -1);
                    // optString also turns non-string values into text; for example, "uni_msg": 5
                    // becomes "5". The uni_context and uni_cause fields below are read the same
                    // way.
                    responseMessage = responseData.has("uni_msg") && !responseData.isNull("uni_msg")
                        ? responseData.optString("uni_msg")
                        : null;
                    uniContext = responseData.has("uni_context") && !responseData.isNull("uni_context")
                        ? responseData.optString("uni_context")
                        : null;
                    uniCause = responseData.has("uni_cause") && !responseData.isNull("uni_cause")
                        ? responseData.optString("uni_cause")
                        : null;
                    // A present uni_data key (even null) takes precedence over data.
                    if (responseData.has("uni_data")) {
                        if (!responseData.isNull("uni_data")) {
                            // When uni_data is an array, businessData becomes a List but UniData
                            // stays null. UniData is a separate Gson copy of the object.
                            UniData = jsonObjectValue(responseData, "uni_data");
                            businessData = jsonToJava(responseData.get("uni_data"));
                        }
                    } else if (responseData.has("data") && !responseData.isNull("data")) {
                        // The data key is only consulted when uni_data is absent altogether.
                        businessData = jsonToJava(responseData.get("data"));
                    }
                }
            }

            // rawJSON converts the whole envelope, including the decrypted response_data when
            // decryption ran.
            Map<String, Object> rawJSON = jsonObjectToMap(root);
            // The header map stays empty when header is missing, null or not an object.
            Map<String, Object> header = Collections.emptyMap();
            if (root.has("header") && !root.isNull("header")) {
                Object h = root.get("header");
                if (h instanceof JSONObject) {
                    header = jsonObjectToMap((JSONObject) h);
                }
            }

            // A business layer is always built, with null fields when response_data is absent.
            return new GatewayRawResponse(
                requestUuid,
                timestamp,
                errorCode,
                new GatewayBusinessLayer(responseStatus, responseMessage, uniContext, uniCause, businessData),
                rawJSON,
                header,
                UniData);
        } catch (NetworkError e) {
            // Errors raised above, such as a missing key or a missing response_data, keep their
            // type instead of being wrapped again.
            throw e;
        } catch (Exception e) {
            throw NetworkError.decoding(e);
        }
    }

    /**
     * Makes a Gson copy by writing the org.json object to text and parsing it again. It returns
     * null for a non-object value or on any failure, never throwing.
     */
    private static JsonObject jsonObjectValue(JSONObject object, String key) {
        try {
            Object value = object.get(key);
            if (!(value instanceof JSONObject)) {
                return null;
            }
            JsonElement element = JsonParser.parseString(((JSONObject) value).toString());
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypt when HTTP header or body {@code header} carries {@code X-Encrypted: 1}.
     */
    private static boolean shouldDecryptResponseData(JSONObject root, GatewayEnvelopeDecodeContext ctx) {
        // The HTTP response header is checked first, and the body's header object is the fallback.
        // Either one alone is enough to trigger decryption.
        if (httpMarkedEncrypted(ctx != null ? ctx.responseHttpHeaders : null)) {
            return true;
        }
        return jsonHeaderMarkedEncrypted(root);
    }

    private static boolean httpMarkedEncrypted(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return false;
        }
        // The name is matched ignoring case, and the first matching entry in iteration order
        // decides.
        return encryptedMarkerValue(getHeaderIgnoreCase(headers, "X-Encrypted"));
    }

    private static boolean jsonHeaderMarkedEncrypted(JSONObject root) {
        if (!root.has("header") || root.isNull("header")) {
            return false;
        }
        try {
            Object h = root.get("header");
            if (!(h instanceof JSONObject)) {
                return false;
            }
            return encryptedMarkerValue(jsonHeaderValueIgnoreCase((JSONObject) h, "X-Encrypted"));
        } catch (Exception e) {
            // Any failure while reading the body header counts as not encrypted.
            return false;
        }
    }

    private static String getHeaderIgnoreCase(Map<String, String> headers, String key) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String jsonHeaderValueIgnoreCase(JSONObject o, String key) throws Exception {
        java.util.Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (k != null && k.equalsIgnoreCase(key)) {
                Object v = o.get(k);
                if (v == null || v == JSONObject.NULL) {
                    return null;
                }
                // Numbers are cut to int before comparison, so 1, 1.0 and 1.9 all become "1". A
                // boolean true becomes "true" and does not match.
                if (v instanceof Number) {
                    return String.valueOf(((Number) v).intValue());
                }
                return String.valueOf(v);
            }
        }
        return null;
    }

    private static boolean encryptedMarkerValue(String raw) {
        if (raw == null) {
            return false;
        }
        // Surrounding whitespace is ignored, so " 1 " counts, while "01" or "yes" does not.
        String v = raw.trim();
        return "1".equals(v);
    }

    /** Validates error_code and response_status. */
    public static void validate(GatewayRawResponse raw) throws NetworkError {
        // error_code must be exactly 1. The gateway error still carries uniContext and uniCause;
        // business is never null here, because the GatewayRawResponse constructor substitutes an
        // empty layer.
        if (raw.errorCode != 1) {
            throw NetworkError.gateway(
                raw.errorCode,
                "Gateway error (error_code: " + raw.errorCode + ")",
                raw.requestUUID,
                raw.business.uniContext,
                raw.business.uniCause);
        }
        GatewayBusinessLayer business = raw.business;
        // A null status, meaning no response_data object was found, passes. Any other value than 1
        // raises a business error, using "Business error" when uni_msg is absent.
        if (business.responseStatus != null && business.responseStatus != 1) {
            String msg = business.responseMessage != null ? business.responseMessage : "Business error";
            throw NetworkError.business(
                business.responseStatus,
                msg,
                raw.requestUUID,
                business.uniContext,
                business.uniCause);
        }
    }

    /** Decodes business data using Gson. EmptyResponse is returned without decoding. */
    @SuppressWarnings("unchecked")
    public static <T> T decodeBusinessData(GatewayRawResponse raw, Class<T> responseType) throws NetworkError {
        // EmptyResponse is returned before the missing-data check, so it succeeds even when the
        // response has no data.
        if (EmptyResponse.class.equals(responseType)) {
            return (T) new EmptyResponse();
        }
        // Reject both missing data and explicit `"data": null`.
        if (raw.business.businessDataJSON == null || JSONObject.NULL.equals(raw.business.businessDataJSON)) {
            throw NetworkError.decoding(new IllegalStateException("Missing 'data' in response_data (value is null or absent)"));
        }
        try {
            // Removing nulls first leaves absent fields at their Java defaults. Serializing to
            // text lets Gson apply its naming policy while binding the result to responseType.
            Object cleaned = stripNullValues(raw.business.businessDataJSON);
            String json = GSON.toJson(cleaned);
            return GSON.fromJson(json, responseType);
        } catch (Exception e) {
            throw NetworkError.decoding(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T decodeBusinessData(GatewayRawResponse raw, Type responseType) throws NetworkError {
        if (raw.business.businessDataJSON == null || JSONObject.NULL.equals(raw.business.businessDataJSON)) {
            throw NetworkError.decoding(new IllegalStateException("Missing 'data' in response_data (value is null or absent)"));
        }
        try {
            Object cleaned = stripNullValues(raw.business.businessDataJSON);
            String json = GSON.toJson(cleaned);
            return GSON.fromJson(json, responseType);
        } catch (Exception e) {
            throw NetworkError.decoding(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> decodeBusinessDataAsMap(GatewayRawResponse raw) {
        if (raw.business.businessDataJSON == null || JSONObject.NULL.equals(raw.business.businessDataJSON)) {
            return new HashMap<>();
        }
        Object cleaned = stripNullValues(raw.business.businessDataJSON);
        if (cleaned instanceof Map) {
            return (Map<String, Object>) cleaned;
        }
        return new HashMap<>();
    }

    /**
     * Recursively copies Maps, Lists and JSONArrays, dropping null, JSONObject.NULL and the string
     * "<null>"; Map keys become Strings. For example, {"a":null,"b":[1,"<null>",2]} becomes
     * {"b":[1,2]}. Any other value is returned as is.
     */
    private static Object stripNullValues(Object value) {
        if (value instanceof Map) {
            Map<?, ?> src = (Map<?, ?>) value;
            Map<String, Object> dst = new HashMap<>();
            for (Map.Entry<?, ?> e : src.entrySet()) {
                Object v = e.getValue();
                if (v == null || JSONObject.NULL.equals(v)) continue;
                if (v instanceof String && "<null>".equals(v)) continue;
                dst.put(String.valueOf(e.getKey()), stripNullValues(v));
            }
            return dst;
        }
        if (value instanceof List) {
            List<?> src = (List<?>) value;
            List<Object> dst = new ArrayList<>();
            for (Object item : src) {
                if (item == null || JSONObject.NULL.equals(item)) continue;
                if (item instanceof String && "<null>".equals(item)) continue;
                dst.add(stripNullValues(item));
            }
            return dst;
        }
        if (value instanceof JSONArray) {
            JSONArray src = (JSONArray) value;
            List<Object> dst = new ArrayList<>();
            for (int i = 0; i < src.length(); i++) {
                Object item = src.opt(i);
                if (item == null || JSONObject.NULL.equals(item)) continue;
                if (item instanceof String && "<null>".equals(item)) continue;
                if (item instanceof JSONObject) {
                    try {
                        // jsonObjectToMap declares a checked exception, so it is wrapped in an
                        // unchecked one. The decodeBusinessData callers then report it as a
                        // decoding error.
                        dst.add(stripNullValues(jsonObjectToMap((JSONObject) item)));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (item instanceof JSONArray) {
                    dst.add(stripNullValues(item));
                } else {
                    dst.add(item);
                }
            }
            return dst;
        }
        return value;
    }

    private static Object jsonToJava(Object o) throws Exception {
        // JSON null becomes Java null, so the maps built here can hold null values;
        // stripNullValues removes them later.
        if (o == null || o == JSONObject.NULL) return null;
        if (o instanceof JSONObject) return jsonObjectToMap((JSONObject) o);
        if (o instanceof JSONArray) return jsonArrayToList((JSONArray) o);
        return o;
    }

    private static Map<String, Object> jsonObjectToMap(JSONObject obj) throws Exception {
        // A HashMap is used, so the original key order is not kept.
        Map<String, Object> map = new HashMap<>();
        for (java.util.Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String k = it.next();
            map.put(k, jsonToJava(obj.get(k)));
        }
        return map;
    }

    private static List<Object> jsonArrayToList(JSONArray arr) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(jsonToJava(arr.get(i)));
        }
        return list;
    }
}
