package com.caltanix.sdk.utils;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class LibIOUtils {

    private LibIOUtils() {
    }

    /**
     * Reads the whole stream as text and closes it.
     *
     * @param inputStream the stream to read; closed when this returns or throws
     * @param charset     the charset name, e.g. "UTF-8"
     * @return the stream's content
     * @throws IOException when reading fails or the charset is unknown
     */
    public static String toString(InputStream inputStream, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // copy() reads to the end of the stream and closes neither stream, so the finally
            // block below has to close it.
            ByteStreams.copy(inputStream, out);
            // The charset name is looked up only here, so an unknown name throws
            // UnsupportedEncodingException after the whole stream has been read.
            return out.toString(charset);
        } finally {
            inputStream.close();
        }
    }
}
