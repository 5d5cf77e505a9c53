package com.caltanix.sdk.unity3d.advertising;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The Unity side's receiver of advertising events (an AndroidJavaProxy), registered with
 * {@link CGAdvertisingUnityWrapper#setDelegate(CGAdvertisingUnityCallBack)}.
 */
public interface CGAdvertisingUnityCallBack extends Proguard {
    /**
     * Receives one event.
     *
     * @param json the event, a JSON object carrying callback_function_name
     */
    void onAdvertisingCommon(String json);
}
