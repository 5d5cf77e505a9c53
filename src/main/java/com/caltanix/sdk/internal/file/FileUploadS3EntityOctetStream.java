/*
 * A Volley request that uploads one file as a raw binary body and delivers the reply body as a
 * string. The constructor fixes the headers, and getBody reads the file at filePath when Volley
 * asks for the body. parseNetworkResponse decodes the reply with the charset named in its headers,
 * and deliverResponse then passes the text to the listener.
 */
package com.caltanix.sdk.internal.file;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class FileUploadS3EntityOctetStream extends Request<String> {
    /**
     * Appears only inside the Content-Type header value; the body itself is just the file bytes,
     * with no boundary markers.
     */
    private static final String BOUNDARY = "__FILE_UPLOAD_ENTITY__";
    private final Response.Listener<String> listener;
    private final String filePath;
    private final Map<String, String> headers;


    public FileUploadS3EntityOctetStream(int method, String url, String filePath, Response.Listener<String> listener,
                                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.filePath = filePath;
        this.listener = listener;

        headers = new HashMap<>();
        // This header value carries a boundary parameter, while getBodyContentType reports the
        // bare octet-stream type.
        String headerValue = "application/octet-stream; boundary=" + BOUNDARY;
        headers.put("Content-Type", headerValue);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;

        try{
            // An unsupported charset still counts as success, and the listener receives null.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        }catch (UnsupportedEncodingException e){
            parsed = null;
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        File file = new File(filePath);
        return fileToByteArray(file);
    }

    // Reads the whole file; throws an unchecked exception if it cannot be opened or read.
    private byte[] fileToByteArray(File file) {
        FileInputStream in = null;
        try {
            // The buffer is sized from the file length cast to int, so the whole file is held in
            // memory at once.
            byte[] data = new byte[(int) file.length()];
            in = new FileInputStream(file);
            in.read(data);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot read upload file: " + file.getPath(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/octet-stream";
    }

    @Override
    protected Map<String, String> getParams() {
        return null;
    }

}
