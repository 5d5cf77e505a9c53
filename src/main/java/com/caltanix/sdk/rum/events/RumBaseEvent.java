/*
 * Builds one real-user-monitoring event as two Gson objects that the constructor fills once from
 * static SDK state. The attributes object holds identity fields: app, event name, event id,
 * timestamp, session and user. The properties object holds app and device details. trace logs both
 * objects and hands the event to CGRum with its RumType. toString nests properties inside
 * attributes to give the final JSON text.
 */
package com.caltanix.sdk.rum.events;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

public class RumBaseEvent {
    private static final String LOG_TAG = "RumBaseEvent";

    private static CGLogUtil mLogUtil = new CGLogUtil("rum", LOG_TAG);

    /**
     * Defaults to RUM_NORMAL. Because the field is protected, subclasses can pick another type
     * before trace passes it to CGRum.
     */
    protected CGRumImpl.RumType mType = CGRumImpl.RumType.RUM_NORMAL;
    protected JsonObject attributes;
    protected JsonObject properties;

    public String eventName;

    public RumBaseEvent(String event){
        eventName = event;

        // Context, user and app version are read before the null check below, so the DeviceUtils
        // version calls also run with a null context.
        Context context = ContextConstantUtils.getActiveContext();
        UserInfo user = ContextConstantUtils.getCurrentUser();
        String uid = null;
        if (user != null) uid = user.getUid();
        String versionName = DeviceUtils.getGameVersionName(context);
        int versionCode = DeviceUtils.getGameVersionCode(context);

        attributes = new JsonObject();
        properties = new JsonObject();

        // Without an active context the event keeps two empty JSON objects, but eventName is still
        // set and trace still works.
        if (context == null) return;

        // Any exception stops filling at that step, so the fields added before it stay and the
        // later ones are missing.
        try {
            attributes.addProperty("app_id", CGRum.getInstance().getAppId());
            attributes.addProperty("data_version", CGRum.getInstance().getAppVersion());
            attributes.addProperty("event", event);
            attributes.addProperty("rum_id", DeviceUtils.createUuid());

            long appLiveTime = SystemUtil.getAppLiveTime();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("rum ts :" + appLiveTime).build());

            // A live time of zero or less is replaced by the wall clock. For example, -1 becomes
            // System.currentTimeMillis().
            appLiveTime = appLiveTime <= 0 ? System.currentTimeMillis() : appLiveTime;

            // The timestamp is stored as a JSON string, not a number.
            String ts = appLiveTime + "";
            attributes.addProperty("ts", ts);

            // session_id and user_id are only added when non-empty; otherwise the keys are absent
            // rather than null.
            if (!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
                attributes.addProperty("session_id", CGSDKBiSession.getSessionId());
            }

            if (!TextUtils.isEmpty(uid)) {
                attributes.addProperty("user_id", uid);
            }

            properties.addProperty("app_version", versionName);
            properties.addProperty("app_build_code", versionCode);
            properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            properties.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            properties.addProperty("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            properties.addProperty("http_status", "success");

            String carrier = CGSPrivacyDataManager.getInstance().getCarrier();
            if(!TextUtils.isEmpty(carrier)){
                properties.addProperty("carrier", carrier);
            }

            String sha1 = DeviceUtils.getSHA1Signature(context);
            properties.addProperty("sha-1", sha1);

            // The Play Store version is reported only when IS_CHINA is false and the lookup
            // returns a non-empty value.
            if(!ContextConstantUtils.IS_CHINA) {
                String versionName_gps = SystemUtil.getAppVersion("com.android.vending");
                if(!TextUtils.isEmpty(versionName_gps)){
                    properties.addProperty("android_gps_version", versionName_gps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trace(){
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM Trace event: " + eventName + " attributes = " + attributes.toString() + " properties = " + properties.toString()).build());
        CGRum.getInstance().traceEvent(this, mType);
    }

    public JsonObject getAttributes(){
        return attributes;
    }

    public JsonObject getProperties(){
        return properties;
    }

    /**
     * The first call adds properties into attributes itself. After that, getAttributes also
     * returns the nested properties member.
     */
    @Override
    public String toString(){
        String result = "";

        try {
            attributes.add("properties", properties);
            result = attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
