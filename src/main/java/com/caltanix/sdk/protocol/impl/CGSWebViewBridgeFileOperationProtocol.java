/*
 * Declares the file and album operations of a web-view bridge. Some reply through a
 * CGSWVJBResponseCallback; the rest take a string or nothing and return nothing.
 */
package com.caltanix.sdk.protocol.impl;

public interface CGSWebViewBridgeFileOperationProtocol {
    void getWebViewStorageRootPathWithResponseCallback(CGSWVJBResponseCallback responseCallback);

    void getFileWithParamString();

    void saveFileWithParamString();

    void getImageFromAlbumWithResponseCallback(CGSWVJBResponseCallback responseCallback);

    void getFileFromAppWithResponseCallback(CGSWVJBResponseCallback responseCallback);

    void removeDirectoryWithParamString(String param);

    void savePhotoToAlbumWithParamString(String base64String);
}
