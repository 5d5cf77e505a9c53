package com.caltanix.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one Java-serialized object per file in the app's private files directory
 * ({@link Context#openFileOutput}), so {@code context.getFileStreamPath(file)} names the same
 * file.
 */
public class ObjectStorageUtils {

    private ObjectStorageUtils() {
    }

    /**
     * Serializes the object into the private file, replacing its previous content.
     *
     * @param state    the object to store; it and everything it holds must be Serializable
     * @param context  any context of the app
     * @param fileName the file name inside the app's files directory
     * @throws IOException when the file cannot be written or the object is not serializable
     */
    public static void writeState(Object state, Context context, String fileName) throws IOException {
        // MODE_PRIVATE truncates any existing file. A write that fails partway leaves it partial,
        // and readState then fails on it.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(state);
        }
    }

    /**
     * Reads the object stored by {@link #writeState}.
     *
     * @param context  any context of the app
     * @param fileName the file name inside the app's files directory
     * @return the stored object
     * @throws IOException            when the file is missing or unreadable
     * @throws ClassNotFoundException when the stored class is not on the class path
     */
    public static Object readState(Context context, String fileName) throws IOException, ClassNotFoundException {
        // A missing file surfaces as a FileNotFoundException, which is an IOException. The caller
        // must cast the returned object to the type it stored.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        }
    }
}
