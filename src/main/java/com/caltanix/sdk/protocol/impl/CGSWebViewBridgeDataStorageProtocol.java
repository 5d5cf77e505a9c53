package com.caltanix.sdk.protocol.impl;

import android.app.Activity;

import com.google.gson.JsonElement;

/**
 * Native side of the bridge's key-value store ({@code dataStore_*}). A method throws when the
 * page's data can't be read or stored; the bridge turns that into an error reply.
 */
public interface CGSWebViewBridgeDataStorageProtocol {
    /**
     * Stores each pair of the page's JSON object.
     */
    void saveKeyValuePairs(Activity activity, String param) throws Exception;

    /**
     * @param param the keys to read
     * @return a JSON object of the keys found and their values
     */
    JsonElement getKeyValuePairs(Activity activity, String param) throws Exception;

    /**
     * Removes the keys the page names.
     */
    void removeKeyValuePairs(Activity activity, String param) throws Exception;
}
