package com.caltanix.sdk.webviewutil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON helpers for the WebView bridge.
 */
public final class CGSWebJsonUtils {

    private static final Gson GSON = new Gson();

    private CGSWebJsonUtils() {
    }

    /**
     * @param json the page's data
     * @return it as a JSON object
     * @throws com.google.gson.JsonParseException or IllegalStateException when the text is not a
     *                                            JSON object (null included)
     */
    public static JsonObject parserJsonObject(String json) {
        if (json == null) {
            // Gives null a clear failure, as the documentation states.
            throw new IllegalStateException("no JSON data");
        }
        // getAsJsonObject throws IllegalStateException when the text is an array, a primitive or
        // empty (parsed as JsonNull). Malformed text throws JsonSyntaxException.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * @return whether the object has the key and its value is a JSON object
     */
    public static boolean gsonHasAndisJsonObject(JsonObject jsonObject, String key) {
        // A key that holds JSON null is present but is not an object, so the result is false.
        return jsonObject != null && jsonObject.has(key) && jsonObject.get(key).isJsonObject();
    }

    /**
     * @param object a bean whose field names are the JSON keys; null fields are left out
     * @return the bean as a JSON object, or an empty one when it doesn't serialise to an object
     */
    public static JsonObject objectToJsonObject(Object object) {
        // toJsonTree gives JsonNull for a null bean and a primitive for a String or number. Both
        // become an empty object.
        JsonElement element = GSON.toJsonTree(object);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }
}
