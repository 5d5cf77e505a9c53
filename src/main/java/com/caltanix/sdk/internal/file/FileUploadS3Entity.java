package com.caltanix.sdk.internal.file;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Uploads a single file as a multipart/form-data {@code file} part (the form upload beside
 * {@link FileUploadS3EntityOctetStream}, which sends the raw bytes), and passes on the answer's
 * text.
 */
public class FileUploadS3Entity extends Request<String> {

    private final Response.Listener<String> listener;
    private final FileUploadEntity entity = new FileUploadEntity();

    /**
     * @param method        a {@link Request.Method} value
     * @param url           where to upload
     * @param filePath      the local file
     * @param listener      gets the answer's text
     * @param errorListener gets transport and HTTP failures, and a file that can't be read
     */
    public FileUploadS3Entity(int method, String url, String filePath, Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        // The file is read only when the body is built. A missing file fails the request then, not
        // here.
        entity.addFile("application/octet-stream", new File(filePath));
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // The body is rebuilt from the file on each attempt, retries included.
            return entity.toByteArray();
        } catch (IOException e) {
            throw new AuthFailureError("upload file unreadable: " + e.getMessage(), e);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Without a charset in Content-Type, Volley's default ISO-8859-1 applies, not UTF-8 as
            // in CGStringRequest.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
