package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The SDK's key/value store: one private SharedPreferences file, {@value #PREFS_NAME}. Every
 * method accepts a null context: reads then return the default and writes are dropped.
 */
public class LocalStorageUtils {

    /**
     * Name of the SharedPreferences file.
     */
    public static final String PREFS_NAME = "caltanix_sdk_local_storage";

    /**
     * Boolean: the player accepted the privacy agreement (China builds wait for it).
     */
    public static final String KEY_PRIVACY_AGREEMENT = "privacy_agreement_status";

    /**
     * Long: wall-clock ms of the first SDK install on this device.
     */
    public static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";

    private static final String TAG = "LocalStorageUtils";

    private LocalStorageUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        // A null context gives null, and every caller takes that as "no store": reads return the
        // default and writes are dropped.
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a string.
     */
    public static void save(Context context, String key, String value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            // apply() makes the value visible to reads in this process at once but writes the file
            // in the background, so a process killed right away can lose it.
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * Stores a boolean.
     */
    public static void save(Context context, String key, boolean value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Stores an int.
     */
    public static void save(Context context, String key, int value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    /**
     * Stores a long.
     */
    public static void save(Context context, String key, long value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().putLong(key, value).apply();
        }
    }

    /**
     * @return the stored string, or {@code defValue} when absent or stored with another type
     */
    public static String retrieve(Context context, String key, String defValue) {
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return defValue;
        }
        try {
            return sp.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /**
     * @return the stored boolean, or {@code defValue} when absent or stored with another type
     */
    public static boolean retrieveBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return defValue;
        }
        try {
            return sp.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /**
     * @return the stored int, or {@code defValue} when absent or stored with another type
     */
    public static int retrieveInt(Context context, String key, int defValue) {
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return defValue;
        }
        try {
            return sp.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /**
     * @return the stored long, or {@code defValue} when absent or stored with another type
     */
    public static long retrieveLong(Context context, String key, long defValue) {
        SharedPreferences sp = prefs(context);
        if (sp == null) {
            return defValue;
        }
        try {
            return sp.getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /**
     * Removes the key, whatever type it holds.
     */
    public static void wipe(Context context, String key) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }

    /**
     * Stores a Serializable object (a map, a list, an enum ...) as Base64 of its Java
     * serialization. A null or non-serializable object removes the key.
     */
    public static void writeObject(Context context, String key, Object value) {
        // Null removes the key, so readObject afterwards returns null, the same as for a key never
        // written.
        if (value == null) {
            wipe(context, key);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the ObjectOutputStream flushes its buffered block data before toByteArray;
            // read the bytes inside the block and the output comes out cut short.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            // NO_WRAP keeps the text on one line; readObject decodes with the same flag.
            save(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "writeObject " + key + " failed: " + e);
            // On failure, e.g. NotSerializableException, the earlier value is removed so a stale
            // object is never read back under this key.
            wipe(context, key);
        }
    }

    /**
     * @return the object stored by {@link #writeObject}, or null when absent or unreadable
     */
    public static Object readObject(Context context, String key) {
        String text = retrieve(context, key, null);
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            // The stored class must still exist and be compatible: a changed serialVersionUID
            // throws InvalidClassException, which ends as null here.
            return in.readObject();
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "readObject " + key + " failed: " + e);
            return null;
        }
    }

    /**
     * @return whether the privacy agreement was accepted ({@value #KEY_PRIVACY_AGREEMENT});
     *         false until something stores true there
     */
    public static boolean getPrivacyAgreementStatus(Context context) {
        return retrieveBoolean(context, KEY_PRIVACY_AGREEMENT, false);
    }

    /**
     * Stores the current time under {@value #KEY_FIRST_LAUNCH_TS} unless a time is already
     * stored.
     */
    public static void saveFirstLaunchIfNeed(Context context) {
        // A missing key, 0, a negative value or a value of another type all count as unset; a
        // positive time already stored is never replaced.
        if (retrieveLong(context, KEY_FIRST_LAUNCH_TS, 0L) <= 0L) {
            save(context, KEY_FIRST_LAUNCH_TS, System.currentTimeMillis());
        }
    }

    /**
     * @return the first-launch time in wall-clock ms, or 0 when none is stored yet
     */
    public static long getFirstLaunchTs(Context context) {
        return retrieveLong(context, KEY_FIRST_LAUNCH_TS, 0L);
    }
}
