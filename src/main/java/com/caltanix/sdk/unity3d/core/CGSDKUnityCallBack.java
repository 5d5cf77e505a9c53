package com.caltanix.sdk.unity3d.core;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The game's C# side implements this (an AndroidJavaProxy) and hands it to the wrappers'
 * {@code setDelegate}; every asynchronous result reaches Unity through it.
 */
public interface CGSDKUnityCallBack extends Proguard {

    /**
     * Delivers one result.
     *
     * @param json a JSON object whose {@code callback_function_name} names the C# handler, with
     *             the handler's fields beside it
     */
    void onCommonResult(String json);
}
