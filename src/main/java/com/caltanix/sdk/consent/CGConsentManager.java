/*
 * Static entry point to the consent flow that owns one presenter, created when the class loads,
 * and forwards both calls to it. Showing the dialog is posted to the main thread, while the status
 * lookup runs on the caller's thread.
 */
package com.caltanix.sdk.consent;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONObject;

public class CGConsentManager {
    protected static final String LOG_TAG = "CGConsentManager";
    protected static final String FUNC_TAG = "[CG-CMP-FUNC]";

    private static CGInnerPeresenter peresenter = new CGInnerPeresenter();

    public static void ShowCMPConsentView(final ICMPCallback callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + " call ShowCMPConsentView");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                peresenter.showCmpUI(callback);
            }
        });
    }

    /**
     * all purpose id of cmp set,format json object
     * @return if empty will always return json object
     */
    public static JSONObject getAllCmpPurposeIdStatus(){
        return peresenter.getAllCmpPurposeIdStatus();
    }
}
