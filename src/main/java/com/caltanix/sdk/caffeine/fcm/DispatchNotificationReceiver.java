/*
 * Handles a broadcast that carries a push notification as a JSON string. It parses four optional
 * fields. The payload goes to the registered CGCaffeine listener when the notification targets the
 * current activity's package; with no listener, it is saved to local storage instead. The receiver
 * then starts the app's launcher activity in a new task. One second later, on a Timer thread, it
 * reports an open event for the campaign, or queues the campaign id when no user id is stored yet.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatchNotificationReceiver extends BroadcastReceiver {

    private static String LOG_TAG = DispatchNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The extra is read as a JSON string whose optional keys package_name, payload,
        // campaign_id and push_id are parsed below.
        String notification = intent.getStringExtra("notification");

        CGCaffeine.OnReceivePushNotificationListener receiveNotificationListener = CGCaffeine.getNotificationListener();

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("receive notification listener is: " + receiveNotificationListener)
                .build());

        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // With no current activity this stays empty, so a non-empty package_name cannot match it
        // and the listener is not called.
        String currentPackage = "";
        if (currentActivity != null) {
            currentPackage = ContextConstantUtils.getCurrentActivity().getPackageName();
        }

        // These are the defaults for keys that are absent or when parsing fails: an empty payload
        // and null ids, which later checks treat as missing.
        String payload = "";
        String package_name = null;
        String campaign_id = null;
        String push_id = null;
        try {
            JSONObject jsonObject = new JSONObject(notification);
            if (jsonObject.has("package_name")) {
                package_name = jsonObject.getString("package_name");
            }
            if (jsonObject.has("payload")) {
                payload = jsonObject.getString("payload");
            }
            if (jsonObject.has("campaign_id")) {
                campaign_id = jsonObject.getString("campaign_id");
            }
            if (jsonObject.has("push_id")) {
                push_id = jsonObject.getString("push_id");
            }
        } catch (JSONException e) {
            // A malformed string only prints a stack trace; the launch and timer steps below still
            // run with the defaults.
            e.printStackTrace();
        }

        if (receiveNotificationListener != null) {
            // When a listener exists, a notification for another package, or one received while no
            // current activity is known, is neither delivered nor saved.
            if (package_name != null && package_name.equals(currentPackage)) {
                receiveNotificationListener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), payload);
            }
        } else {
            // With no listener, the push_reback_open flag is set and the payload is stored under
            // package_name plus "_push", e.g. "com.example.game_push".
            LocalStorageUtils.save(context, "push_reback_open", true);
            LocalStorageUtils.save(context, package_name + "_push", payload);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("save notification: " + package_name + "_push")
                    .build());
        }

        // Without a launcher activity nothing is started.
        String launcherClass = getLauncherClass(context.getPackageName(), context);
        if (launcherClass != null) {
            ComponentName cn = new ComponentName(context.getPackageName(), launcherClass);
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setComponent(cn);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
            // context rather than from an Activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedkStartActivity(context, launchIntent);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("dispatch notification: " + notification)
                .build());

        final String final_custom_id = campaign_id;
        final String finalPushId = push_id;
        // The open event is handled one second later on the Timer's own thread; each broadcast
        // creates a new Timer.
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (final_custom_id != null) {
                            String userID = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null);

                            // With a stored user id, the open event is sent at once with app_focus
                            // false; without one, the campaign id is handed to writeCustomQueue
                            // instead.
                            if (userID != null) {
                                HashMap<String, Object> eventMap = new HashMap<>();
                                eventMap.put("campaign_id", final_custom_id);
                                eventMap.put("app_focus", false);
                                // push_id is added only when non-empty, so a missing or empty
                                // value leaves the key out of the map.
                                if(!TextUtils.isEmpty(finalPushId)){
                                    eventMap.put("push_id",finalPushId);
                                }
                                CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, eventMap);
                            } else {
                                //bi queue event
                                CGFcmHelper.getInstance().writeCustomQueue(context, final_custom_id);
                            }
                        }
                    }
                },
                1000
        );
    }

    /**
     * Resolves the class name of the first activity in the package that handles MAIN with the
     * LAUNCHER category, or returns null.
     */
    private String getLauncherClass(String apppackage, Context context) {
        Intent resIntent = new Intent(Intent.ACTION_MAIN);
        resIntent.setPackage(apppackage);
        resIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(resIntent, 0);
        // An empty list yields null, as does a null element.
        ResolveInfo resolveInfo = resolveInfoList.isEmpty() ? null : resolveInfoList.iterator().next();
        if (null != resolveInfo) {
            return resolveInfo.activityInfo.name;
        }
        return null;
    }

    // Logs the call through SafeDK before starting the activity; a null intent is ignored.
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
