package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a {@link CGSWebError} for the page as {@code {"code":5013,"desc":"..."}} (the same
 * shape as {@link CGSWebError#toJsonString()}) instead of Gson's default, the constant's name.
 */
public class CGSWebErrorSerializer implements JsonSerializer<CGSWebError> {

    @Override
    public JsonElement serialize(CGSWebError src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // The keys "code" and "desc" match CGSWebError#toJsonString(). A change here must be made
        // there too, or the page sees two shapes.
        object.addProperty("code", src.getCode());
        object.addProperty("desc", src.getDesc());
        return object;
    }
}
