package com.caltanix.sdk.utils.compressedpicture;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * What the game asks {@code PhotoUtil.compressedPicture} to do, from its JSON, e.g.
 * {@code {"path":"/data/.../photo.jpg","maxSize":204800}}.
 */
public class CompressedPictureBean {
    /** The picture to compress. */
    public String path;
    /** Largest size of the result in bytes. */
    public long maxSize;

    /**
     * @param json the game's JSON.
     * @return the request, or null when the text is empty or not a JSON object of this shape.
     */
    public static CompressedPictureBean jsonToBean(String json) {
        try {
            // Gson returns null for null or empty text and throws JsonSyntaxException, a subclass
            // of JsonParseException, for malformed text; both end as a null request.
            return new Gson().fromJson(json, CompressedPictureBean.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
