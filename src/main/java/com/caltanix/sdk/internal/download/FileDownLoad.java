package com.caltanix.sdk.internal.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one URL into a file on a background thread and reports on the main thread. The file
 * is written under a temporary name and renamed once complete, so a failed download leaves
 * nothing behind.
 */
public class FileDownLoad {

    private static final String TAG = "FileDownLoad";

    private final String url;
    private final String dir;
    private final String name;
    private final String method;
    private final int timeoutMs;
    private final Map<String, String> header;
    private final String body;
    private final Callback callback;

    /**
     * Result of a download.
     */
    public interface Callback {
        /**
         * @param path the downloaded file's absolute path
         */
        void success(String path);

        /** The download failed (transport error, non-2xx answer, or the file can't be written). */
        void fail();
    }

    /**
     * @param url       what to download
     * @param dir       the folder to save into; made when missing
     * @param name      the file name in it
     * @param method    the HTTP method; null or empty for GET
     * @param timeoutMs connect and read timeout
     * @param header    request headers; may be null
     * @param body      request body text for POST or PUT; may be null
     * @param callback  gets the result; may be null
     */
    public FileDownLoad(String url, String dir, String name, String method, int timeoutMs,
                        Map<String, String> header, String body, Callback callback) {
        this.url = url;
        this.dir = dir;
        this.name = name;
        // Example: "post" becomes "POST", so the POST/PUT check below matches. Locale.ROOT keeps
        // the case mapping independent of the device language.
        this.method = TextUtils.isEmpty(method) ? "GET" : method.toUpperCase(Locale.ROOT);
        this.timeoutMs = timeoutMs;
        this.header = header;
        this.body = body;
        this.callback = callback;
    }

    /**
     * Starts the download.
     */
    public void start() {
        // Every start() call makes its own thread and runs a separate download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = download();
                // The result always reaches the callback on the main thread, never on the download
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (path != null) {
                            callback.success(path);
                        } else {
                            callback.fail();
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * @return the saved file's path, or null on failure
     */
    private String download() {
        HttpURLConnection connection = null;
        File target = new File(dir, name);
        // Example: "a.zip" is written as "a.zip.part". Any existing "a.zip" stays untouched until
        // the copy has finished.
        File partial = new File(dir, name + ".part");
        try {
            File folder = target.getParentFile();
            // The folder is the target's parent, so a name containing a slash creates that
            // subfolder too.
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("can't make " + folder);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    // setRequestProperty replaces any earlier value under the same name.
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The body is sent only for POST or PUT and is ignored for any other method.
            if (body != null && ("POST".equals(method) || "PUT".equals(method))) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // Only 2xx counts as success. A 304 or a 404, for example, fails the download.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                ByteStreams.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            // Any old file at the target name is removed before the rename.
            if (target.exists() && !target.delete()) {
                throw new IOException("can't replace " + target);
            }
            if (!partial.renameTo(target)) {
                throw new IOException("can't write " + target);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format("download %s failed: %s", url, e))
                    .build());
            partial.delete();
            return null;
        } finally {
            // The connection is released on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
