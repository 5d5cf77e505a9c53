/*
 * Declares the calls CGDynamiclinkHelper forwards to its presenter, each tagged with
 * CGApiAnnotation naming the firebase module and log tag. needRumReport is true for the four calls
 * the app triggers directly and false for onActivityResult and requestPayload.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.content.Intent;

import com.caltanix.sdk.dynamicproxy.aop.CGApiAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 路由接口 
 */
public interface IPeresenter {
    @CGApiAnnotation(moduleName = "firebase",logTag = "CGDynamiclinkHelper",needRumReport = true)
    void shareToMessenger(String payload);

    @CGApiAnnotation(moduleName = "firebase",logTag = "CGDynamiclinkHelper",needRumReport = true)
    void setDelegate(CGDynamiclinkHelper.Delegate delegate);

    @CGApiAnnotation(moduleName = "firebase",logTag = "CGDynamiclinkHelper",needRumReport = true)
    void buildShortDynamicLink(String payload);

    @CGApiAnnotation(moduleName = "firebase",logTag = "CGDynamiclinkHelper",needRumReport = true)
    boolean initialize(JSONObject jsonObject) throws JSONException;

    /**
     * Result delivery and payload requests run without the report flag, unlike the four calls
     * above.
     */
    @CGApiAnnotation(moduleName = "firebase",logTag = "CGDynamiclinkHelper",needRumReport = false)
    void onActivityResult(int requestCode, int resultCode, Intent data);

    @CGApiAnnotation(moduleName = "firebase",logTag = "CGDynamiclinkHelper",needRumReport = false)
    void requestPayload(boolean isActive);
}
