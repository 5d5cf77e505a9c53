package com.caltanix.sdk.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeDataStorageProtocol;
import com.caltanix.sdk.webview.CGSWebView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The WebView bridge's built-in key-value store: SharedPreferences of its own, one file per
 * functional module ({@link CGSWebView#functionalModule}), each value kept as its JSON text so
 * that it comes back with its type.
 * <ul>
 * <li>save: {@code {"key1":value1,"key2":value2}}</li>
 * <li>get and remove: the keys, as {@code ["key1","key2"]} or {@code {"keys":["key1","key2"]}};
 * get without keys (no data, or an object without "keys") gives every pair. get answers {@code {"key1":value1}} for the keys found.</li>
 * </ul>
 */
public class CGSWebViewBridgeDataStorageProtocolImpl implements CGSWebViewBridgeDataStorageProtocol {

    private static final String PREFS_PREFIX = "cgs_web_view_storage_";

    @Override
    public void saveKeyValuePairs(Activity activity, String param) throws Exception {
        // The param must be a JSON object. An array, a bare value or empty text throws, and
        // nothing is written.
        JsonObject pairs = JsonParser.parseString(param).getAsJsonObject();
        SharedPreferences.Editor editor = prefs(activity).edit();
        for (Map.Entry<String, JsonElement> entry : pairs.entrySet()) {
            // Each value is stored as JSON text, so 5 is kept as "5" and "a" as "\"a\"". That lets
            // get return a number or a string just as it was saved.
            editor.putString(entry.getKey(), entry.getValue().toString());
        }
        // commit() rather than apply() so that a failed write reaches the page as an error.
        if (!editor.commit()) {
            throw new IllegalStateException("the pairs could not be written");
        }
    }

    @Override
    public JsonElement getKeyValuePairs(Activity activity, String param) throws Exception {
        SharedPreferences prefs = prefs(activity);
        JsonObject result = new JsonObject();
        List<String> keys = keysOf(param);
        if (keys == null) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                // The file holds only strings written by save, so each one parses back to its JSON
                // value.
                result.add(entry.getKey(), JsonParser.parseString(String.valueOf(entry.getValue())));
            }
            return result;
        }
        for (String key : keys) {
            String value = prefs.getString(key, null);
            if (value != null) {
                result.add(key, JsonParser.parseString(value));
            }
        }
        return result;
    }

    @Override
    public void removeKeyValuePairs(Activity activity, String param) throws Exception {
        List<String> keys = keysOf(param);
        if (keys == null) {
            // With no keys named, remove fails rather than clearing the whole module's store.
            throw new IllegalArgumentException("no keys to remove");
        }
        SharedPreferences.Editor editor = prefs(activity).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        if (!editor.commit()) {
            throw new IllegalStateException("the keys could not be removed");
        }
    }

    /**
     * @return the keys the page named, or null when it named none
     */
    private static List<String> keysOf(String param) {
        if (TextUtils.isEmpty(param) || TextUtils.isEmpty(param.trim())) {
            return null;
        }
        JsonElement element = JsonParser.parseString(param);
        if (element.isJsonObject()) {
            // An object without "keys" means every pair for get, and an error for remove.
            if (!element.getAsJsonObject().has("keys")) {
                return null;
            }
            element = element.getAsJsonObject().get("keys");
        }
        if (!element.isJsonArray()) {
            throw new IllegalArgumentException("keys must be a JSON array");
        }
        JsonArray array = element.getAsJsonArray();
        List<String> keys = new ArrayList<>();
        for (JsonElement key : array) {
            // Numbers and booleans are taken as their text. An object entry throws and fails the
            // whole call.
            keys.add(key.getAsString());
        }
        return keys;
    }

    private static SharedPreferences prefs(Activity activity) {
        Context context = activity != null ? activity : ContextConstantUtils.getActiveContext();
        if (context == null) {
            throw new IllegalStateException("no context");
        }
        // There is one file per module; for example, module "shop" uses
        // "cgs_web_view_storage_shop". Changing the prefix leaves earlier saved data unread.
        return context.getSharedPreferences(PREFS_PREFIX + CGSWebView.functionalModule, Context.MODE_PRIVATE);
    }
}
