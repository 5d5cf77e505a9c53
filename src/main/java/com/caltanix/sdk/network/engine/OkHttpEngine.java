/*
 * Sends requests, multipart uploads and file downloads through OkHttp, and turns every reply into
 * an EngineResponse whatever its status. A request with a positive timeout gets a client derived
 * from the shared one, so it keeps the same pool and dispatcher and differs only in its timeouts.
 * Uploads can be wrapped so the bytes written are reported as a share of the body's length. Any
 * IOException from a call becomes a cancelled NetworkError when the call was cancelled, and an
 * unknown one otherwise.
 */
package com.caltanix.sdk.network.engine;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.ProgressCallback;
import com.caltanix.sdk.network.client.UploadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * {@link NetworkEngine} on OkHttp. All calls share one client (connection pool and dispatcher);
 * a request's timeout bounds the whole call and each connect, read and write.
 */
public final class OkHttpEngine implements NetworkEngine {

    /**
     * Used for a file part whose mimeType is null or fails to parse, since MediaType.parse returns
     * null for text that is not a valid media type.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final OkHttpClient client;

    /**
     * Uses a client with OkHttp's defaults.
     */
    public OkHttpEngine() {
        this(new OkHttpClient());
    }

    /**
     * @param client the client every call is made on
     */
    public OkHttpEngine(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public EngineResponse send(TransportHttpRequest request) throws NetworkError {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        addHeaders(builder, request.getHeaders());
        byte[] body = request.getBody();
        RequestBody requestBody = null;
        // POST, PUT and PATCH get an empty body when none is given, because OkHttp refuses those
        // methods without a request body.
        if (body != null || requiresBody(request.getMethod())) {
            MediaType type = request.getContentType() != null ? MediaType.parse(request.getContentType()) : null;
            requestBody = RequestBody.create(type, body != null ? body : new byte[0]);
        }
        builder.method(request.getMethod(), requestBody);
        // The Call is made on the client that carries this request's timeout.
        return execute(clientFor(request.getTimeoutMs()).newCall(builder.build()));
    }

    @Override
    public EngineResponse upload(TransportHttpRequest placeholder, List<UploadFile> files,
                                 Map<String, String> formFields, ProgressCallback progress) throws NetworkError {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Stays true until a part is added, so an upload with nothing to send fails here as a
        // NetworkError rather than inside MultipartBody.Builder.build, which throws when there are
        // no parts.
        boolean empty = true;
        if (formFields != null) {
            for (Map.Entry<String, String> field : formFields.entrySet()) {
                // Entries with a null key or value are skipped and do not count as a part.
                if (field.getKey() != null && field.getValue() != null) {
                    multipart.addFormDataPart(field.getKey(), field.getValue());
                    empty = false;
                }
            }
        }
        if (files != null) {
            for (UploadFile file : files) {
                MediaType type = file.mimeType != null ? MediaType.parse(file.mimeType) : null;
                RequestBody part = RequestBody.create(type != null ? type : OCTET_STREAM,
                        file.data != null ? file.data : new byte[0]);
                // A missing file name becomes "file", so the part is still sent with a filename in
                // its Content-Disposition.
                multipart.addFormDataPart(file.fieldName, file.fileName != null ? file.fileName : "file", part);
                empty = false;
            }
        }
        if (empty) {
            throw NetworkError.unknown(new IllegalArgumentException("upload has no fields and no files"));
        }
        RequestBody body = multipart.build();
        if (progress != null) {
            // Wrapping happens after the build, so progress counts the whole encoded body,
            // including boundaries and text fields.
            body = new ProgressRequestBody(body, progress);
        }
        Request.Builder builder = new Request.Builder().url(placeholder.getUrl());
        addHeaders(builder, placeholder.getHeaders());
        builder.post(body);
        return execute(clientFor(placeholder.getTimeoutMs()).newCall(builder.build()));
    }

    @Override
    public File download(NetworkUrl url, File destination, String filename, ProgressCallback progress) throws NetworkError {
        if (destination == null) {
            throw NetworkError.unknown(new IllegalArgumentException("destination required"));
        }
        String name = filename;
        if (name == null || name.isEmpty()) {
            // For a URL whose path is /a/b.zip and an empty filename, the file is named b.zip; a
            // path with no segments falls through to "download".
            name = url.toUri().getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "download";
        }
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw NetworkError.unknown(new IOException("cannot create " + destination));
        }
        File target = new File(destination, name);
        // The Call is kept so that a failure can ask whether it was cancelled.
        Call call = client.newCall(new Request.Builder().url(url.toString()).get().build());
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                ResponseBody errorBody = response.body();
                // The whole error body is read as text and passed to the NetworkError.
                String snippet = errorBody != null ? errorBody.string() : "";
                throw NetworkError.http(response.code(), response.message(), snippet);
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the length is unknown, and total is 0 when there is no
            // body; both cases skip progress while reading. With total 1000, a first read of 400
            // bytes reports 0.4.
            long total = body != null ? body.contentLength() : 0;
            long received = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body != null ? body.byteStream() : new java.io.ByteArrayInputStream(new byte[0]);
                 OutputStream out = new FileOutputStream(target)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    received += read;
                    if (progress != null && total > 0) {
                        progress.onProgress((double) received / total);
                    }
                }
            }
            if (progress != null && total <= 0) {
                // Without a known length nothing was reported while reading.
                progress.onProgress(1.0);
            }
            return target;
        } catch (IOException e) {
            // The partly written file is removed, so a failed read or write leaves no truncated
            // file behind.
            target.delete();
            throw failure(call, e);
        }
    }

    @Override
    public void cancelAllRequests() {
        // Derived clients share this dispatcher, so calls made with a per-request timeout are
        // cancelled too.
        client.dispatcher().cancelAll();
    }

    private OkHttpClient clientFor(long timeoutMs) {
        // A zero or negative timeout keeps OkHttp's defaults on the shared client.
        if (timeoutMs <= 0) {
            return client;
        }
        return client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        // header replaces any earlier value of the same name; entries with a null key or value are
        // dropped.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
    }

    private static boolean requiresBody(String method) {
        // The names are compared exactly, so a lowercase "post" is not treated as needing a body.
        return "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
    }

    private static EngineResponse execute(Call call) throws NetworkError {
        // Closing the Response frees its connection; the body is read fully into memory first.
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            byte[] bytes = body != null ? body.bytes() : new byte[0];
            Map<String, String> headers = new LinkedHashMap<>();
            Headers okHeaders = response.headers();
            for (String name : okHeaders.names()) {
                // Repeated headers are joined, so two values "a=1" and "b=2" become "a=1, b=2".
                headers.put(name, String.join(", ", okHeaders.values(name)));
            }
            return new EngineResponse(response.code(), bytes, headers);
        } catch (IOException e) {
            throw failure(call, e);
        }
    }

    /** A cancelled call is {@code cancelled}; any other I/O failure is {@code unknown}. */
    private static NetworkError failure(Call call, IOException e) {
        // cancelAllRequests makes a running execute throw IOException, so the cancel flag is what
        // tells that apart from a network failure.
        if (call.isCanceled()) {
            return NetworkError.cancelled();
        }
        return NetworkError.unknown(e);
    }

    /** Reports the share of a request body written so far. */
    private static final class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final ProgressCallback progress;

        ProgressRequestBody(RequestBody delegate, ProgressCallback progress) {
            this.delegate = delegate;
            this.progress = progress;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // A total of -1 means the wrapped body cannot give its length, and then no progress is
            // reported.
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    // Bytes are counted only after they are passed on; a 2048-byte body written in
                    // two 1024-byte chunks reports 0.5 and then 1.0.
                    written += byteCount;
                    if (total > 0) {
                        progress.onProgress((double) written / total);
                    }
                }
            });
            delegate.writeTo(counting);
            // The Okio buffer may still hold the last bytes, so without this flush they and the
            // final progress report would not reach the real sink.
            counting.flush();
        }
    }
}
