/*
 * Handles Firebase Cloud Messaging for the caffeine module through one shared instance. initialize
 * loads a saved deque of campaign ids and asks FirebaseMessaging for a registration token, which
 * it keeps in a static field and passes by reflection to another helper. On user login the stored
 * token is registered with the server through a signed Volley JSON request, and then the queued
 * campaign ids are drained. Draining is a chain: sendCustomQueueFirst reports an open event for
 * the head id, and a successful report made while a user id is stored calls sendCustomQueueNext,
 * which removes the head, saves the deque and reports the next id. The deque is written to an app
 * file after each change, so the ids survive restarts.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.BaseCaffeineHelper;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class CGFcmHelper extends BaseCaffeineHelper {
    private static final String LOG_TAG = "CGFcmHelper";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s",
            "8.0.0.0",
            Integer.valueOf(0));
    /**
     * Campaign ids of opened notifications that wait for a logged-in user, oldest first. It is
     * null until getCustomQueue loads it, and the write and send methods use the deque object
     * itself as their lock.
     */
    private Deque<String> customQueue;
    /**
     * Name of the app-private file that holds the serialized deque.
     */
    private static final String CUSTOM_IDS = "FcmCustomIds";
    /**
     * Appended as the last value of the joined string before hashing, so the sign depends on it as
     * well as on the request fields.
     */
    private static final String SALT = "YOUR_CAFFEINE_SIGN_SALT";

    private static final CGFcmHelper instance = new CGFcmHelper();
    /**
     * Static so that the token from the asynchronous Firebase callback is still available when
     * onUserLogin runs later; it stays null until a non-empty result arrives.
     */
    private static String token;

    public static CGFcmHelper getInstance(){
        return instance;
    }

    @Override
    public void initialize(JSONObject initializeInfo) {
        // Loads the queue from the current activity's files before any login can try to drain it.
        this.customQueue = getCustomQueue(ContextConstantUtils.getCurrentActivity());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        try {
            // getToken is asynchronous and the listener runs later, so an onUserLogin call made
            // before it completes finds token null and skips registration.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isSuccessful()) {
                                token = task.getResult();
                                if (TextUtils.isEmpty(token)) {
                                    return;
                                }
                                try {
                                    // Passes the token, by class and method name, to another
                                    // helper's setPushToken; if that call throws, the catch below
                                    // logs it and helperInitialized stays unchanged.
                                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                                            "setPushToken", new Class[] { String.class },
                                            new Object[] { token });

                                    // Set only after the reflective call returns without throwing.
                                    helperInitialized = true;
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d)
                                            .methodName("initialize")
                                            .eTag("caffeine-fcm-init-callback")
                                            .currentState("success")
                                            .logs("token:" + token)
                                            .build());
                                } catch (Exception e) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.e)
                                            .methodName("initialize")
                                            .eTag("caffeine-fcm-init-callback")
                                            .logs(String.format("tag:%s\n,%s", LOG_TAG, e.getMessage()))
                                            .build());
                                }
                            } else {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.e)
                                        .methodName("initialize")
                                        .eTag("caffeine-fcm-init-callback")
                                        .logs("fcm fail")
                                        .build());
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("initialize")
                    .eTag("caffeine-fcm-init-callback")
                    .logs("fcm fail")
                    .build());
        }
    }

    @Override
    public void onUserLogin(String userId){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("FCM onUserLogin:" + userId)
                .build());
        // An empty user id stops both the token registration and the queue drain.
        if (TextUtils.isEmpty(userId)) return;
        if (!TextUtils.isEmpty(token)) {
            sendRegistrationTokenToCaffeine(token);
        }
        // Starts the chain that reports queued campaign ids, now that a user exists.
        sendCustomQueueFirst();
    }

    /**
     * Stores the token, hands it to another helper, and then posts device and user fields with an
     * MD5 sign to the register URL; the notification listener, if set, learns the outcome from the
     * Volley callbacks.
     */
    private void sendRegistrationTokenToCaffeine(final String token) {
        ContextConstantUtils.setNormalKV("CGSDK_push_token", token);

        ReflectionUtils.invokeStaticMethod(
                "com.caltanix.sdk.support.helpshift.CGHelpshiftHelper",
                "registerDeviceToken",
                new Class[] { String.class },
                token
        );

        // <---Construct request params--->
        final UserInfo user = ContextConstantUtils.getCurrentUser();

        // A Bundle collects the fields so that its key set can be sorted for signing and then
        // copied into the JSON body.
        Bundle mBundle = new Bundle();
        mBundle.putString("game_id", ContextConstantUtils.getGameId());
        mBundle.putString("funplus_id", user.getUid());
        // game_user_id and timezone are added only when non-null, so they take part in the sign
        // only in that case.
        if (user.getGameUserId() != null) {
            mBundle.putString("game_user_id", user.getGameUserId());
        }
        mBundle.putString("push_type", "gcm");
        mBundle.putString("os_type", "Android");
        CGSPrivacyDataManager pm = CGSPrivacyDataManager.getInstance();
        mBundle.putString("os_version", pm.getOsVersion());
        mBundle.putString("device_info", pm.getDeviceName());
        mBundle.putString("lang", RuntimeConstantsUtils.getLanguageCode());

        // The body's push_token comes from the privacy data manager and not from the token
        // argument; the argument is used for the KV store, the reflective call, the logged
        // properties and the listener.
        mBundle.putString("push_token",pm.getPushToken());
        mBundle.putString("client_version", Integer.toString(DeviceUtils.getGameVersionCode(ContextConstantUtils.getCurrentActivity())));
        String timeZone = DeviceUtils.getCurrentTimeZone();
        if (timeZone != null) {
            mBundle.putString("timezone", timeZone);
        }

        // Generate MD5 sign.
        List<String> keyList = new ArrayList<>(mBundle.keySet());
        // Sorting fixes the order of values for the sign. For example, with only game_id=7 and
        // lang=en, the string hashed would be "7#en#" followed by SALT.
        Collections.sort(keyList);
        List<String> valueList = new ArrayList<>();
        for (String key : keyList) {
            valueList.add(mBundle.getString(key));
        }

        valueList.add(SALT);
        String signValue = TextUtils.join("#", valueList);
        String sign = DeviceUtils.md5(signValue);
        // The key "s" is added after hashing, so it is not part of its own input, but the loop
        // below still copies it into the JSON body.
        mBundle.putString("s", sign);

        final JSONObject params = new JSONObject();
        // If the copy into JSON throws, the method returns before any request is built, and the
        // listener is never called.
        try {
            for (String key : mBundle.keySet()) {
                params.put(key, mBundle.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String registerUrl = CGCaffeine.getInstance().getRegisterUrl();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .methodName("sendRegistrationTokenToCaffeine")
                .logs("SendRegistrationTokenToCaffeine registerUrl = " + registerUrl + " params = " + mBundle.toString())
                .build());

        // Gson object shared by both callbacks; each callback adds its status flag before the
        // object is logged and sent through VerificationUtils.
        final JsonObject propertis = new JsonObject();
        propertis.addProperty("push_token",token);
        propertis.addProperty("funplus_id",user.getUid());
        // The listener is read when the request is built, so a listener set afterwards is not told
        // about this request.
        final CGCaffeine.OnReceivePushNotificationListener notificationListener =  CGCaffeine.getNotificationListener();
        final JsonObjectRequest request = new JsonObjectRequest(registerUrl,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        propertis.addProperty("status",true);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(CGLog.LogType.rum)
                                .currentState("true")
                                .methodName("sendRegistrationTokenToCaffeine")
                                .eventParams(propertis.toString())
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:"+propertis.toString(), 1);

                        if (null != notificationListener) {
                            notificationListener.onPushRegisterReady(true, token);
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        propertis.addProperty("status",false);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(CGLog.LogType.rum)
                                .currentState("false")
                                .methodName("sendRegistrationTokenToCaffeine")
                                .eventParams(propertis.toString())
                                .logs("onErrorResponse:"+error.toString())
                                .build());
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Failed to send registration token to server")
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:"+propertis.toString(), 1);
                        // On failure the caffeine module's domain is checked again; the
                        // registration request itself is not resent here.
                        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.CAFFEINE_MODULE);
                        if (null != notificationListener) {
                            notificationListener.onPushRegisterReady(false, token);
                        }
                    }
                }
        );

        // Queue the request.
        NetworkUtils.add(request);
    }

    /**
     * 上报 Caffeine 推送事件
     */
    public void caffeinePushEventReport(final BiSingleEventName eventName, final HashMap<String, Object> parameters) {
        // Builds one BI event as JSON from values in local storage plus the caller's parameters,
        // and posts it as a string body to the push event URL. Any exception while building it is
        // caught at the end and only printed.
        final Context context = ContextConstantUtils.getActiveContext();

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs(String.format("caffeinePushEventReport %s", eventName.name()))
                .build());

        try {
            long timestamp = System.currentTimeMillis();
            JSONObject caffeinePush = new JSONObject();
            caffeinePush.put("data_version", "2.0");
            String gameId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_GAMEID", null);
            String biAppKey = LocalStorageUtils.retrieve(context, "bi_app_key", null);
            // app_id uses bi_app_key first, then the stored game id, and "never_install" when both
            // are empty.
            if (TextUtils.isEmpty(biAppKey) && TextUtils.isEmpty(gameId)) {
                caffeinePush.put("app_id", "never_install");
            } else {
                // Prefer the BI app key, fall back to the game id.
                caffeinePush.put("app_id", !TextUtils.isEmpty(biAppKey) ? biAppKey : gameId);
            }
            caffeinePush.put("ts", timestamp + "");
            caffeinePush.put("event", eventName.name());

            // user_id becomes "never_login" when no user id was ever stored. The same stored id
            // decides whether a successful response advances the queue.
            String funId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null);
            if (funId != null) {
                caffeinePush.put("user_id", funId);
            } else {
                caffeinePush.put("user_id", "never_login");
            }

            // Copies the caller's map; the os, push_status and fail_reason entries set below
            // overwrite any parameters with the same names.
            JSONObject properties = new JSONObject(parameters);
            properties.put("os", "fcm");

            String gameServerId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
            if (gameServerId != null) {
                properties.put("gameserver_id", gameServerId);
            } else {
                properties.put("gameserver_id", "never_update_user_info");
            }
            // The app_focus value must be a Boolean. Any other type throws ClassCastException,
            // which the outer catch takes, so no request is sent.
            if (parameters.containsKey("app_focus")) {
                properties.put("app_focus", ((Boolean) parameters.get("app_focus")).booleanValue());
            }
            properties.put("push_status", "ok");
            properties.put("fail_reason", "none");
            caffeinePush.put("properties", properties);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("caffeinePushEvent = " + caffeinePush.toString())
                    .build());

            String tag = eventName.getTag();
            String numString = "1";
            String pushEventReportUrl = CGCaffeine.getInstance().getPushEventReportUrl();
            // The signature covers the tag, the same timestamp that goes into ts, and the event's
            // key; num is fixed at "1" because each request carries one event.
            String sign = EncryptionUtils.makeSignature(tag, String.valueOf(timestamp), eventName.getKey());
            String requestUrl = pushEventReportUrl + "?tag=" + tag + "&timestamp=" + timestamp + "&num=" + numString + "&signature=" + sign;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("caffeine adm events flushed, request url = " + requestUrl + " message = : " + caffeinePush.toString())
                    .build());
            CGStringRequest caffeinePushRequest = new CGStringRequest(requestUrl,
                    caffeinePush.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Advances the queue only when a user id was stored when the event was
                            // built; otherwise the queued ids wait for sendCustomQueueFirst after
                            // login.
                            if (funId != null) sendCustomQueueNext(context);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("caffeine fcm events flushed, request: " + response)
                                    .build());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the BI module's domain is checked again and the error is
                            // logged. The event is not retried and the queue does not advance, so
                            // its head is reported again on the next sendCustomQueueFirst.
                            CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.BI_MODULE);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("caffeine adm events flushed, error: " + error.toString())
                                    .build());

                        }
                    });

            NetworkUtils.add(caffeinePushRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the id at the tail and rewrites the whole deque to the file while holding the
     * deque's lock. It loads the deque first if it is still null. A write failure is only printed,
     * and the id stays in memory.
     */
    public void writeCustomQueue(Context context, String s) {
        if (this.customQueue == null) {
            this.customQueue = getCustomQueue(context);
        }
        if (this.customQueue != null) {
            synchronized (this.customQueue) {
                this.customQueue.add(s);
                try {
                    ObjectStorageUtils.writeState(this.customQueue, context, CUSTOM_IDS);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("writeCustomQueue: " + this.customQueue)
                            .build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the first occurrence of the id and saves the deque. It locks the helper instance,
     * not the deque, and does nothing while the deque is null.
     */
    public synchronized void deleteCustomQueue(Context context, String s) {
        if (this.customQueue != null) {
            try {
                this.customQueue.remove(s);
                ObjectStorageUtils.writeState(this.customQueue, context, CUSTOM_IDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the field with the deque read from the saved file when that file exists, or with an
     * empty LinkedBlockingDeque otherwise, and returns it. A read or class error is printed and
     * leaves the field as it was, which is null on a first load.
     */
    public synchronized Deque<String> getCustomQueue(Context context) {
        if (context.getFileStreamPath(CUSTOM_IDS).exists()) {
            try {
                this.customQueue = (Deque<String>) ObjectStorageUtils.readState(context, CUSTOM_IDS);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            this.customQueue = new LinkedBlockingDeque<>();
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("getCustomQueue: " + this.customQueue)
                .build());
        return this.customQueue;
    }

    /**
     * Reports an open event with app_focus false for the head id without removing it; the success
     * callback in caffeinePushEventReport removes it. The request completes asynchronously, so the
     * lock is released long before the response arrives. A null or empty deque does nothing.
     */
    public void sendCustomQueueFirst() {
        if (this.customQueue != null) {
            synchronized (this.customQueue) {
                if (!this.customQueue.isEmpty()) {
                    HashMap<String, Object> properties = new HashMap<>();
                    String id = this.customQueue.peek();
                    properties.put("campaign_id", id);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("sendCustomQueueFirst: " + this.customQueue + " id: " + id)
                            .build());
                    properties.put("app_focus", false);
                    caffeinePushEventReport(BiSingleEventName.open, properties);
                }
            }
        }
    }

    /**
     * Runs after a successful report: it drops the head, saves the deque and reports the new head.
     * The call to sendCustomQueueFirst re-enters the same monitor, which Java intrinsic locks
     * allow, so the chain moves one id per response until the deque is empty.
     */
    private void sendCustomQueueNext(Context context) {
        if (this.customQueue != null) {
            synchronized (this.customQueue) {
                if (!customQueue.isEmpty()) {
                    customQueue.removeFirst();
                    try {
                        ObjectStorageUtils.writeState(this.customQueue, context, CUSTOM_IDS);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("sendCustomQueueNext: " + this.customQueue)
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendCustomQueueFirst();
                }
            }
        }
    }
}
