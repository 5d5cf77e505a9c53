/*
 * Reads values out of an org.json tree by a dotted path such as "a.b[2].c". get walks the tree one
 * token at a time and returns null as soon as a step fails. The typed getters call get and then
 * convert or type-check the result, returning the given default or null instead of throwing.
 * toJsonElement separately turns plain values into Gson elements.
 */
package com.caltanix.sdk.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支持简单路径访问 json ,例如：
 * <pre>
 *     JSONObject root = ...;
 *     Object status = JsonPath.get(root, "agent_info.sub_info[0].sub_status");
 *     int loginNum = JsonPath.getInt(root, "platform_info.account_login_num", 0);
 * </pre>
 */
public final class JsonPath {
    private JsonPath() {}

    /**
     * Each token takes one of three forms. A plain key is looked up in a JSONObject. "key[n]"
     * looks up the key and then indexes the array. "[n]" indexes the current array directly. Only
     * the first bracket pair in a token is read, so nested arrays need separate tokens: "m[0].[1]"
     * gives m, then element 0, then element 1 of that. A non-numeric index, an out-of-range index
     * or a type mismatch yields null.
     */
    public static Object get(JSONObject root, String path) {
        if (root == null || path == null || path.isEmpty()) return null;
        Object cur = root;
        for (String token : parsePath(path)) {
            if (cur == null) return null;
            int bracket = token.indexOf('[');
            if (bracket >= 0) {
                String key = token.substring(0, bracket);
                int end = token.indexOf(']');
                if (end <= bracket) return null;
                int index;
                try {
                    String idxStr = token.substring(bracket + 1, end);
                    index = Integer.parseInt(idxStr);
                } catch (Exception e) {
                    return null;
                }
                if (!key.isEmpty()) {
                    if (!(cur instanceof JSONObject)) return null;
                    cur = ((JSONObject) cur).opt(key);
                }
                if (!(cur instanceof JSONArray)) return null;
                cur = ((JSONArray) cur).opt(index);
            } else {
                if (!(cur instanceof JSONObject)) return null;
                cur = ((JSONObject) cur).opt(token);
            }
        }
        return cur;
    }

    public static String getString(JSONObject root, String path, String defaultValue) {
        Object v = get(root, path);
        // Non-string values come back as their text; for example, the number 5 gives "5".
        return v != null ? String.valueOf(v) : defaultValue;
    }

    public static int getInt(JSONObject root, String path, int defaultValue) {
        Object v = get(root, path);
        // Numbers are truncated by intValue, so 3.9 gives 3. The string "3.9" fails parseInt and
        // yields the default.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v != null) {
            try {
                return Integer.parseInt(String.valueOf(v));
            } catch (Exception ignore) {}
        }
        return defaultValue;
    }

    public static long getLong(JSONObject root, String path, long defaultValue) {
        Object v = get(root, path);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v != null) {
            try {
                return Long.parseLong(String.valueOf(v));
            } catch (Exception ignore) {}
        }
        return defaultValue;
    }

    public static boolean getBoolean(JSONObject root, String path, boolean defaultValue) {
        Object v = get(root, path);
        if (v instanceof Boolean) return (Boolean) v;
        if (v != null) {
            String s = String.valueOf(v);
            // Accepts a Boolean, "1"/"0" and "true"/"false" in any case. The number 1 matches
            // through String.valueOf, while 1.0 becomes "1.0" and falls back to the default.
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) return true;
            if ("0".equals(s) || "false".equalsIgnoreCase(s)) return false;
        }
        return defaultValue;
    }

    public static JSONObject getObject(JSONObject root, String path) {
        Object v = get(root, path);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public static JSONArray getArray(JSONObject root, String path) {
        Object v = get(root, path);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    private static String[] parsePath(String path) {
        // split takes a regex, hence the escaped dot. Trailing empty tokens from a path ending in
        // "." are dropped.
        return path.split("\\.");
    }

    /**
     * 将任意类型转换为 JsonElement。
     */
    public static JsonElement toJsonElement(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof String) return new JsonPrimitive((String) value);
        if (value instanceof JsonElement) return (JsonElement) value;
        // Anything else, including a JSONObject or JSONArray, becomes a string primitive of its
        // toString text, not a nested Gson object.
        return new JsonPrimitive(value.toString());
    }
}
