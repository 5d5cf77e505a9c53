package com.caltanix.sdk.internal.file;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the files of a {@link FileUploadEntity} as multipart/form-data and reads the answer as a
 * JSON object.
 */
public class FileUploadRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Optional. Without it the request sends no body and Volley's default content type.
     */
    private FileUploadEntity mFileUploadEntity;

    /**
     * @param method        a {@link Request.Method} value
     * @param url           where to upload
     * @param listener      gets the answer
     * @param errorListener gets transport, HTTP and parse failures, and a file that can't be read
     */
    public FileUploadRequest(int method, String url, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * @param fileUploadEntity the files to send
     */
    public void setmFileUploadEntity(FileUploadEntity fileUploadEntity) {
        this.mFileUploadEntity = fileUploadEntity;
    }

    /**
     * Adds a request header; a second value under the same name replaces the first.
     */
    public void addHeader(String name, String value) {
        // Keys are case-sensitive, so "Token" and "token" would both be sent.
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only headers added through addHeader are sent. The shared request headers are not added
        // here, unlike in CGStringRequest.
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return mFileUploadEntity != null ? mFileUploadEntity.getContentType() : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mFileUploadEntity == null) {
            return null;
        }
        // OkHttpStack calls getBody on every attempt, so a retry reads the files again.
        try {
            return mFileUploadEntity.toByteArray();
        } catch (IOException e) {
            // getBody can only throw AuthFailureError, so an unreadable file reaches the error
            // listener as that type.
            throw new AuthFailureError("upload file unreadable: " + e.getMessage(), e);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Defaults to UTF-8. A reply that is not a JSON object, such as an array or empty
            // text, becomes a ParseError.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
