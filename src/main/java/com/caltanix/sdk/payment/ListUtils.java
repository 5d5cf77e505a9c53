package com.caltanix.sdk.payment;

import android.text.TextUtils;

import java.util.List;

/**
 * List helpers for the payment adapters.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Removes the null, empty and blank entries of a list in place. A null list is left alone.
     *
     * @param list the list to clean, may be null
     */
    public static void removeEmptyStrings(List<String> list) {
        if (list == null) {
            return;
        }
        // TextUtils.isEmpty catches null and "", and trim() catches whitespace-only entries such
        // as "  ". The list must allow removal.
        list.removeIf(item -> TextUtils.isEmpty(item) || item.trim().isEmpty());
    }
}
