package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the app's resources by name ({@link Resources#getIdentifier}), so the SDK needs no
 * generated R class of its own. Every id getter returns 0 when no resource of that name and type
 * exists or the context is null.
 */
public class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * @return the id of the view id resource {@code name}, or 0
     */
    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    /**
     * @return the id of the layout {@code name}, or 0
     */
    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    /**
     * @return the id of the string {@code name}, or 0
     */
    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    /**
     * @return the id of the style {@code name}, or 0
     */
    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    /**
     * Reads the string resource {@code name} in the context's current locale.
     *
     * @return the string
     * @throws Resources.NotFoundException when no string of that name exists
     */
    public static String getString(Context context, String name) {
        int id = getStringId(context, name);
        // getIdentifier returns 0 for an unknown name, and 0 is never a valid resource id. A
        // missing string therefore throws here instead of failing later in getString(0).
        if (id == 0) {
            throw new Resources.NotFoundException("string resource not found: " + name);
        }
        return context.getResources().getString(id);
    }

    private static int getIdentifier(Context context, String name, String type) {
        // A null context or name returns "not found" instead of throwing.
        if (context == null || name == null) {
            return 0;
        }
        // The lookup uses the app's package name. Resources have to be present in the app's own
        // resource table under that package to be found.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
