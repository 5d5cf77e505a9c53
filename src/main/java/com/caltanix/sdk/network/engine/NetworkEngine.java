package com.caltanix.sdk.network.engine;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.ProgressCallback;
import com.caltanix.sdk.network.client.UploadFile;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The HTTP transport under {@code NetworkClient}. Calls block the calling thread; any HTTP status
 * comes back as an {@link EngineResponse} (the client judges it), while a failure to exchange at
 * all is a {@link NetworkError}.
 */
public interface NetworkEngine {

    /**
     * Sends one request.
     *
     * @param request the request
     * @return the response
     * @throws NetworkError when no response was received (cancelled, no connection, I/O)
     */
    EngineResponse send(TransportHttpRequest request) throws NetworkError;

    /**
     * Sends a multipart/form-data POST to {@code placeholder}'s URL with its headers: the form
     * fields, then the files.
     *
     * @param placeholder URL, headers and timeout (its body is not sent)
     * @param files       the files, may be empty
     * @param formFields  text fields, may be null
     * @param progress    gets the share of the body written (0 to 1), may be null
     * @return the response
     * @throws NetworkError when no response was received
     */
    EngineResponse upload(TransportHttpRequest placeholder, List<UploadFile> files,
                          Map<String, String> formFields, ProgressCallback progress) throws NetworkError;

    /**
     * Downloads {@code url} (GET) into a file.
     *
     * @param url         the URL
     * @param destination the folder to write into (created when missing)
     * @param filename    the file name; when empty, the URL's last path segment
     * @param progress    gets the share received (0 to 1) when the length is known, may be null
     * @return the written file
     * @throws NetworkError on a non-2xx status or when the exchange or the write fails
     */
    File download(NetworkUrl url, File destination, String filename, ProgressCallback progress) throws NetworkError;

    /**
     * Cancels every request in flight; their calls end with a cancelled {@link NetworkError}.
     */
    void cancelAllRequests();
}
