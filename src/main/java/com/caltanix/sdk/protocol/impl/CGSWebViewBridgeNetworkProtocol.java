package com.caltanix.sdk.protocol.impl;

/**
 * Native side of the bridge's network calls ({@code network_*}). Each method gets the page's
 * JSON text and answers through the callback once the work is done.
 */
public interface CGSWebViewBridgeNetworkProtocol {
    /**
     * A plain HTTP request the page describes ({@code network_request}).
     */
    void requestWithParamString(String paramString, CGSWVJBResponseCallback callback);

    /**
     * A request sent through the SDK's encrypted channel.
     */
    void cipherRequestWithParamString(String paramString, CGSWVJBResponseCallback callback);

    /**
     * Downloads a file into the app's storage ({@code network_downloadFile}).
     */
    void downloadFileWithParamString(String paramString, CGSWVJBResponseCallback callback);

    /**
     * Uploads a local file ({@code network_uploadFile}).
     */
    void uploadFileWithParamString(String paramString, CGSWVJBResponseCallback callback);

    /**
     * Downloads an image into the shared pictures folder ({@code network_downloadImageToAlbum}).
     */
    void downloadImageToAlbumWithParamString(String paramString, CGSWVJBResponseCallback callback);
}
