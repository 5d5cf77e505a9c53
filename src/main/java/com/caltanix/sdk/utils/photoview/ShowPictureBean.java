package com.caltanix.sdk.utils.photoview;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * What the game asks {@code PhotoUtil.showPicture} to preview, from its JSON, e.g.
 * {@code {"path":"/data/.../photo.jpg"}}.
 */
public class ShowPictureBean {
    /** The local picture file to show. */
    public String path;

    /**
     * @param json the game's JSON.
     * @return the request, or null when the text is empty or not a JSON object of this shape.
     */
    public static ShowPictureBean jsonToBean(String json) {
        try {
            // Gson returns null for null or empty text; malformed text throws JsonSyntaxException,
            // a JsonParseException, which also ends as null.
            return new Gson().fromJson(json, ShowPictureBean.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
