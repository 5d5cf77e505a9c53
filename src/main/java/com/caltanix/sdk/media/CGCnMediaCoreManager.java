/*
 * Loads a media-channel implementation by reflection and forwards SDK calls to it through the
 * shared static mediaChCore. initialize must run first: it loads the common jar, builds a class
 * name from a meta-data path plus CGMediaCore, stores the channel id and name as normal KV
 * entries, and then starts initMedia on the UI thread. Until mediaChCore is assigned, the
 * forwarding methods do nothing and the getters return defaults. Lifecycle calls are forwarded on
 * the caller's thread and only when IS_MEDIA_CN is set, while the exit UI, media init and user
 * data submission are posted to the UI thread.
 */
package com.caltanix.sdk.media;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChCore;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

import org.json.JSONObject;

public class CGCnMediaCoreManager {

    /**
     * Simple class name appended to the meta-data path, so a path of a.b yields a.b.CGMediaCore.
     */
    private static String CLASS_NAME = "CGMediaCore";
    /**
     * Meta-data key read through SystemUtil.getMetaData; its value is the package path that holds
     * the channel class.
     */
    private static String MEDIA_CLASS_PATH_TAG = "cg_media_channel_class_path";
    public static  String MEDIA_CHANNEL_ID = "media_channel_id";
    public static  String MEDIA_CHANNEL_NAME = "media_channel_name";
    public static  String MEDIA_SETTINGS_CONFIG = "MEDIA_SETTINGS_CONFIG";
    public static String LOG_TAG = "[FUNC_CN_MEDIA_TAG]-"+CGCnMediaCoreManager.class.getSimpleName();

    /**
     * Null until initialize loads the channel class; the other methods check it before use.
     */
    private static CGAbstractMediaChCore mediaChCore;
    /**
     * Last object given to setCnMediaGameUserData; when set, updateUserInfo writes into this same
     * object.
     */
    private static GameUserData mGameUserData;


    /**
     * Posts the exit UI to the UI thread; when no channel is loaded, the callback is never called.
     */
    public static void callMediaExitUI(final CGCallback callback){
        if(mediaChCore != null){
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaChCore.callMediaExitUI(callback);
                }
            });
        }
    }

    /**
     * Returns 0 when no channel class has been loaded.
     */
    public static int getChannelId(){
        if(mediaChCore != null){
            return mediaChCore.channelId();
        }
        return 0 ;
    }

    /**
     * Returns an empty string when no channel class has been loaded.
     */
    public static String getChannelName(){
        if(mediaChCore != null){
            return mediaChCore.channelName();
        }

        return "";
    }

    /**
     * False before initialize assigns the channel; after that, the channel's own flag decides.
     */
    public static boolean hasInitializedMedia(){
        if(mediaChCore != null){
            return mediaChCore.hasInitialized();
        }

        return false;
    }

    public static void initialize(final CGCallback callback){

        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.CORE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("call initialize!")
                        .build()
        );

        // A repeat call reports success at once with an empty JSON object and does not load the
        // class again.
        if(hasInitializedMedia()){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media already initialized!");
            callback.onSuccess(new JSONObject());
            return;
        }

        // The channel class is loaded only after the common jar is in place, so a false result
        // skips loading.
        boolean completed = com.caltanix.sdk.utils.ClassLoader.getInstance().loadCommonJar(ContextConstantUtils.getActiveContext());

        String classReflectPath = SystemUtil.getMetaData(MEDIA_CLASS_PATH_TAG);

        // If the jar load failed or the meta-data path is empty, nothing is assigned and the
        // callback is not called here.
        if(completed && !TextUtils.isEmpty(classReflectPath)){
            mediaChCore = (CGAbstractMediaChCore) com.caltanix.sdk.utils.ClassLoader.getInstance().loadClass(String.format("%s.%s", classReflectPath,CLASS_NAME), CGAbstractMediaChCore.class);
            int channelid =  mediaChCore.channelId();
            // Channel id and name are stored before initMedia starts, so they can be read while
            // init is still pending on the UI thread.
            ContextConstantUtils.setNormalKV(MEDIA_CHANNEL_ID,channelid);
            String channelName =  mediaChCore.channelName();
            ContextConstantUtils.setNormalKV(MEDIA_CHANNEL_NAME,channelName);

            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaChCore.initMedia(callback);
                }
            });
        }
    }

    public static void onActivityCreate(Activity activity){
        // Forwarded only when IS_MEDIA_CN is set; the log line is written even when no channel is
        // loaded.
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onActivityCreate");
            if(mediaChCore != null){
                mediaChCore.onActivityCreate(activity);
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onActivityResult");
            if(mediaChCore != null){
                mediaChCore.onActivityResult(requestCode,resultCode,data);
            }
        }
    }
    public static void onCreate(){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onCreate");
            if(mediaChCore != null){
                mediaChCore.onCreate();
            }
        }
    }

    public static void onDestroy(){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onDestroy");
            if(mediaChCore != null){
                mediaChCore.onDestroy();
            }
        }
    }

    public static void onNewIntent(Activity activity,Intent intent){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onNewIntent");
            if(mediaChCore != null){
                mediaChCore.onNewIntent(activity,intent);
            }
        }
    }

    public static void onPause(){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onPause");
            if(mediaChCore != null){
                mediaChCore.onPause();
            }
        }
    }

    public static void onRestart(){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onRestart");
            if(mediaChCore != null){
                mediaChCore.onResume();
            }
        }
    }

    public static void onResume(){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onResume");
            if(mediaChCore != null){
                mediaChCore.onResume();
            }
        }
    }

    public static void onStart(){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onStart");
            if(mediaChCore != null){
                mediaChCore.onStart();
            }
        }
    }

    public static void onStop(){
        if(ContextConstantUtils.IS_MEDIA_CN){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onStop");
            if(mediaChCore != null){
                mediaChCore.onStop();
            }
        }
    }

    /**
     * Only keeps the reference; the data reaches the channel on the next updateUserInfo call.
     */
    public static void setCnMediaGameUserData(GameUserData data){
            mGameUserData = data;


    }



    public static void updateUserInfo(UserInfo info){

        // info.toString runs before the channel check, so info must be non-null even when no
        // channel is loaded.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call updateUserInfo:"+info.toString());
        if(mediaChCore != null){
            // Reuses the stored object when present, so its other fields are kept and the five
            // fields below overwrite it.
            GameUserData userData = mGameUserData;
            if(userData == null){
                userData = new GameUserData();
            }

            userData.setLv(info.getLevel());
            userData.setRoleId(info.getGameUserId());
            userData.setRoleName(info.getGameUserName());
            userData.setVip(info.getVipLevel());
            userData.setZoneId(info.getGameServerId());

            // Role create time comes from local storage under user_create_ts; when it is absent,
            // it is sent as the string 0.
            long userCreateTime = LocalStorageUtils.retrieveLong(ContextConstantUtils.getActiveContext(),"user_create_ts",0L);

            userData.setRoleCreateTime(String.valueOf(userCreateTime));

            final GameUserData finalData = userData;
            // Submission runs later on the UI thread, and it passes the same object, so any change
            // made to it before then is also sent.
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ui thread
                    mediaChCore.submitGameUserData(finalData);
                }
            });


        }
    }
}
