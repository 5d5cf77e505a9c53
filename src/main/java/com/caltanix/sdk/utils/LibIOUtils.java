package com.caltanix.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class LibIOUtils {

    private static final int BUFFER_SIZE = 8192;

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
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString(charset);
        } finally {
            inputStream.close();
        }
    }
}
