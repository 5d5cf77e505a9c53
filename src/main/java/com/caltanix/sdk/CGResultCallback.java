/*
 * Generic callback that delivers either a typed result or a CGError.
 */
package com.caltanix.sdk;

import androidx.annotation.NonNull;

import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGResultCallback<T> extends Proguard {

    void onSuccess(@NonNull T result);

    void onFailed(@NonNull CGError error);

}
