package com.caltanix.sdk.internal.file;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data body of files, each sent as a {@code file} part under its own name.
 */
public class FileUploadEntity {

    /** Any image; the part's type is then taken from the file name, e.g. image/png. */
    public static final String IMG_TYPE = "image/*";

    /**
     * getContentType and the part separators must use this same boundary.
     */
    private static final String BOUNDARY = "__FILE_UPLOAD_ENTITY__";
    private static final String FIELD_NAME = "file";
    private static final String LINE_END = "\r\n";

    private final List<String> types = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    /**
     * Adds a file part.
     *
     * @param type its MIME type; a wildcard one such as {@link #IMG_TYPE} is refined from the
     *             file name
     * @param file the file
     */
    public void addFile(String type, File file) {
        // types and files are parallel lists: the type at index i belongs to the file at index i.
        types.add(type);
        files.add(file);
    }

    /**
     * @return the body's Content-Type, with its boundary
     */
    public String getContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    /**
     * @return the whole body
     * @throws IOException when a file can't be read
     */
    public byte[] toByteArray() throws IOException {
        // The whole body is built in memory, so it takes about the sum of the file sizes plus
        // headers.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no files added, the body is only the closing boundary.
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // Quotes are removed so a name cannot end the filename value early, e.g. a"b.png
            // becomes ab.png.
            String header = "--" + BOUNDARY + LINE_END
                    + "Content-Disposition: form-data; name=\"" + FIELD_NAME + "\"; filename=\""
                    + file.getName().replace("\"", "") + "\"" + LINE_END
                    + "Content-Type: " + partType(types.get(i), file) + LINE_END + LINE_END;
            out.write(header.getBytes(StandardCharsets.UTF_8));
            InputStream in = new FileInputStream(file);
            try {
                ByteStreams.copy(in, out);
            } finally {
                in.close();
            }
            out.write(LINE_END.getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static String partType(String type, File file) {
        // A null or wildcard type is guessed from the name, e.g. "a.png" gives image/png. An
        // unknown extension gives application/octet-stream.
        if (type != null && !type.endsWith("/*")) {
            return type;
        }
        String guessed = URLConnection.guessContentTypeFromName(file.getName());
        return guessed != null ? guessed : "application/octet-stream";
    }
}
