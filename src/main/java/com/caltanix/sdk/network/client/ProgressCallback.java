/*
 * Receives upload progress as a double, passed in through BaseRequest.upload.
 */
package com.caltanix.sdk.network.client;

public interface ProgressCallback {
    void onProgress(double progress);
}
