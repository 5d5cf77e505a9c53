/*
 * Volley requests run over OkHttp here. executeRequest derives a per-call client from the shared
 * one with the request's current timeout. It merges the request's headers with Volley's additional
 * headers and lets setMethodAndBody choose the verb and body. It then runs the call synchronously
 * on the calling Volley thread and turns the OkHttp status, headers and body stream into a Volley
 * HttpResponse. bodyOf and contentType supply the body bytes and the media type parsed from
 * getBodyContentType().
 */
package com.caltanix.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's HTTP stack on OkHttp: each Volley request becomes one OkHttp call on the given client,
 * with the request's own timeout (its retry policy's current timeout) for connect, read and write.
 */
public class OkHttpStack extends BaseHttpStack {

    /**
     * Shared base client; each call works on a copy made with newBuilder(), so the base client's
     * own timeouts stay as configured.
     */
    private final OkHttpClient client;

    /**
     * @param client the client whose settings (DNS, call timeout, pool) every call shares
     */
    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Sends the request: its headers and the additional (cache) headers, its method, and its body
     * with {@code getBodyContentType()}.
     */
    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // getTimeoutMs() is the retry policy's current timeout, which DefaultRetryPolicy raises on
        // each retry, so the per-call client is rebuilt on every attempt; e.g. a CGStringRequest
        // (20000 ms, backoff 1) gets 20000 ms on the first attempt and 40000 ms on its one retry.
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient callClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // Request headers go in first and additional headers after, so on a duplicate name
        // Volley's additional (cache validation) header wins.
        Map<String, String> headers = new HashMap<>();
        Map<String, String> requestHeaders = request.getHeaders();
        if (requestHeaders != null) {
            headers.putAll(requestHeaders);
        }
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }
        // builder.header() replaces any earlier value under the same name, and entries with a null
        // name or value are skipped because OkHttp's builder does not accept nulls.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        setMethodAndBody(builder, request);

        // execute() blocks until the response headers arrive; the body is not read here but handed
        // on as a stream for Volley to consume.
        Response response = callClient.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        Headers okHeaders = response.headers();
        // Copies headers by index, so repeated names such as Set-Cookie stay separate entries.
        for (int i = 0, n = okHeaders.size(); i < n; i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }
        ResponseBody body = response.body();
        if (body == null) {
            return new HttpResponse(response.code(), responseHeaders);
        }
        // contentLength() is -1 when OkHttp does not know the length, e.g. a chunked reply.
        return new HttpResponse(response.code(), responseHeaders, (int) body.contentLength(), body.byteStream());
    }

    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        // Maps Volley's method constants onto OkHttp verbs; GET, HEAD, OPTIONS and TRACE send no
        // body, and DELETE sends one only when getBody() returns bytes.
        switch (request.getMethod()) {
            // The legacy constant decides by the body: bytes make it a POST, null makes it a GET.
            case Request.Method.DEPRECATED_GET_OR_POST: {
                byte[] body = request.getBody();
                if (body != null) {
                    builder.post(RequestBody.create(contentType(request), body));
                } else {
                    builder.get();
                }
                break;
            }
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE: {
                byte[] body = request.getBody();
                if (body != null) {
                    builder.delete(RequestBody.create(contentType(request), body));
                } else {
                    builder.delete();
                }
                break;
            }
            case Request.Method.POST:
                builder.post(bodyOf(request));
                break;
            case Request.Method.PUT:
                builder.put(bodyOf(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(bodyOf(request));
                break;
            // Any other value is not a Volley method constant, so the call fails before anything
            // is sent.
            default:
                throw new IllegalStateException("Unknown method type: " + request.getMethod());
        }
    }

    /** POST, PUT and PATCH need a body: a request without one sends an empty body. */
    private static RequestBody bodyOf(Request<?> request) throws AuthFailureError {
        // A null content type lets OkHttp send the body without a Content-Type header.
        byte[] body = request.getBody();
        return RequestBody.create(contentType(request), body != null ? body : new byte[0]);
    }

    private static MediaType contentType(Request<?> request) {
        // MediaType.parse returns null for a malformed type string, which also leaves the body
        // untyped.
        String type = request.getBodyContentType();
        return type != null ? MediaType.parse(type) : null;
    }
}
