package com.caltanix.sdk.webviewutil;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.caltanix.sdk.bean.FileDetail;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers of the WebView bridge for picked files and request parameters.
 */
public final class CGSWebviewUtils {

    private CGSWebviewUtils() {
    }

    /**
     * Reads the name, size and MIME type of a picked document.
     *
     * @param context a context for the content resolver
     * @param uri     a content:// or file:// URI
     * @return the file's details; a size that can't be read is 0, a name that can't be read is
     *         the URI's last path segment
     */
    public static FileDetail getFileSizeFromUri(Context context, Uri uri) {
        FileDetail detail = new FileDetail();
        // A file URI is read from disk directly. Its fileType is never set.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            detail.fileName = file.getName();
            detail.fileSize = file.length();
        } else {
            // The query returns null when no provider can answer. The name and size then stay
            // unset.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    // An empty cursor leaves the defaults: size 0 and no name.
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex >= 0) {
                            detail.fileName = cursor.getString(nameIndex);
                        }
                        // A provider may store SIZE as null when it doesn't know it. The size then
                        // stays 0.
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                            detail.fileSize = cursor.getLong(sizeIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // getType may return null for a URI whose type the provider doesn't report.
            detail.fileType = context.getContentResolver().getType(uri);
        }
        if (detail.fileName == null) {
            // For a last segment of "primary:Download/a.pdf", the getName step below leaves
            // "a.pdf".
            detail.fileName = uri.getLastPathSegment();
        }
        if (detail.fileName != null) {
            // Only the name is used to build a path: drop any folder part the provider gives.
            detail.fileName = new File(detail.fileName).getName();
        }
        return detail;
    }

    /**
     * @param jsonObject a flat JSON object, such as a request's parameters or headers
     * @return its pairs as strings: a string value as it is, any other value as its JSON text;
     *         JSON null is left out
     */
    public static Map<String, String> getMapFromJsonObject(JsonObject jsonObject) {
        // A HashMap keeps no order. Callers that sign the parameters sort them with sortHashMap.
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value.isJsonPrimitive()) {
                // Primitives become their text: 5 gives "5" and true gives "true".
                map.put(entry.getKey(), value.getAsString());
            } else {
                // A nested object or array is kept as its JSON text, for example {"a":1}.
                map.put(entry.getKey(), value.toString());
            }
        }
        return map;
    }

    /**
     * @param map request parameters; may be null
     * @return the same pairs ordered by key (null for null), so a body and its signature are
     *         built over one order
     */
    public static Map<String, String> sortHashMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        // Keys are compared by UTF-16 code units, so "B" sorts before "a". A null key makes the
        // TreeMap throw NullPointerException.
        return new TreeMap<>(map);
    }
}
