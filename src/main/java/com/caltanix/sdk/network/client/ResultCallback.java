/*
 * Receives one request outcome, either typed data or a NetworkError.
 */
package com.caltanix.sdk.network.client;

public interface ResultCallback<T> {
    void onSuccess(T data);
    void onFailure(NetworkError error);
}
