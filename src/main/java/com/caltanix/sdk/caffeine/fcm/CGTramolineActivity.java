/*
 * Trampoline activity opened from a push notification. It reads the notification JSON from the
 * intent, hands the payload to the registered listener or saves it for later, starts the app's
 * launcher activity, and finishes itself 1000 ms later from a Timer thread. In that delayed task
 * the campaign id is reported at once as an open event when a user id is stored; otherwise it is
 * queued through CGFcmHelper for reporting after login.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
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

public class CGTramolineActivity extends Activity {
    private static String LOG_TAG = "CGTramolineActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra "notification" holds a JSON string. Without it, the activity only opens
        // the launcher and finishes after 1000 ms.
        String itemMap = getIntent().getStringExtra("notification");
        if (TextUtils.isEmpty(itemMap)) {
            JumpLauncherActivity(this);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    CGTramolineActivity.this.finish();
                }
            }, 1000);
            return;
        }
        CGCaffeine.OnReceivePushNotificationListener receiveListener = CGCaffeine.getNotificationListener();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("receive notification listener is: " + (receiveListener == null ? "null":"not null"))
                .build());
        String packageName = null;
        String payLoad = "";
        String campaignId = null;
        String pushId = null;
        String currentPackage = "";
        if(ContextConstantUtils.getCurrentActivity()!=null){
            currentPackage = ContextConstantUtils.getCurrentActivity().getPackageName();
        }
        // A parse error leaves the defaults in place: null package name, campaign id and push id,
        // and an empty payload.
        try {
            JSONObject notification = new JSONObject(itemMap);
            packageName = notification.has("package_name") ? notification.getString("package_name")
                    : null;
            payLoad = notification.has("payload") ? notification.getString("payload") : "";
            campaignId = notification.has("campaign_id") ? notification.getString("campaign_id") : null;
            pushId = notification.has("push_id") ? notification.getString("push_id") : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With a listener, the payload is delivered only when package_name equals the current
        // activity's package, and otherwise it is dropped. Without a listener, the payload is
        // saved under package_name plus "_push" (for example "null_push" when the JSON had no
        // package_name), along with the push_reback_open flag.
        if (receiveListener != null) {
            if(packageName!=null && packageName.equals(currentPackage)){
                receiveListener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), payLoad);
            }
        } else {
            LocalStorageUtils.save(this, "push_reback_open", true);
            LocalStorageUtils.save(this, packageName + "_push", payLoad);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("save notification: " + packageName + "_push")
                    .build());
        }
        JumpLauncherActivity(this);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("dispatch notification: " + itemMap)
                .build());
        final String finalCampaignId = campaignId;
        final Context context = this;
        final String finalPushId = pushId;
        // The delayed task runs on the Timer's background thread, so the report or the queue write
        // happens off the main thread, before finish.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (finalCampaignId != null) {
                    // A stored user id means the open event can be reported now; otherwise the
                    // campaign id is queued for the drain that onUserLogin starts.
                    if (LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null) != null) {
                        HashMap<String, Object> properties = new HashMap<>();
                        properties.put("campaign_id",finalCampaignId);
                        properties.put("app_focus",false);
                        if (!TextUtils.isEmpty(finalPushId)) {
                            properties.put("push_id",finalPushId);
                        }
                        CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, properties);
                    } else {
                        CGFcmHelper.getInstance().writeCustomQueue(context, finalCampaignId);
                    }
                }
                CGTramolineActivity.this.finish();
            }
        }, 1000);
    }

    /**
     * Starts the package's launcher activity with FLAG_ACTIVITY_NEW_TASK. If the package has no
     * launcher activity, nothing is started.
     */
    private void JumpLauncherActivity(Context context) {
        String launcherClass = getLauncherClass(context.getPackageName(), context);
        if (launcherClass == null) {
            return;
        }
        ComponentName componentName = new ComponentName(context.getPackageName(), launcherClass);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityLogged(context, intent);
    }

    /**
     * Returns the first launcher activity in the package, or null if there is none.
     */
    private String getLauncherClass(String pkgName, Context context) {
        // Queries the activities in the package that match MAIN plus LAUNCHER, and returns the
        // class name of the first match.
        PackageManager localPackageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(pkgName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> localList = localPackageManager.queryIntentActivities(intent, 0);
        ResolveInfo info = localList.isEmpty() ? null : localList.iterator().next();
        if (info != null) {
            return info.activityInfo.name;
        }
        return null;
    }

    // Logs the call through SafeDK before starting the activity.
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is still logged but never started.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
