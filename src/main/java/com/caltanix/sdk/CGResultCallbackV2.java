/*
 * Generic callback like CGResultCallback, except failures arrive as CGSDKError.
 */
package com.caltanix.sdk;

import androidx.annotation.NonNull;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGResultCallbackV2<T> extends Proguard {

    void onSuccess(@NonNull T result);

    void onFailed(@NonNull CGSDKError error);

}
