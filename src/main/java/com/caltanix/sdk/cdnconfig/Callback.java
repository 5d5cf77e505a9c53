/*
 * Generic callback that receives either a value or a Throwable.
 */
package com.caltanix.sdk.cdnconfig;

public interface Callback<T> {
    void onSuccess(T value);

    void onError(Throwable t);
}
