/*
 * Exposes device, system, permission, photo, region, thermal and network-timeout helpers as static
 * methods that a Unity game calls across the Java bridge. Most of them forward to SDK utility
 * classes and pass the activity returned by ContextConstantUtils.getCurrentActivity(). Results
 * that arrive later are sent back as one JSON string per event, and its callback_function_name
 * field tells the Unity side which handler to run. setDelegate should run before any asynchronous
 * request, because it stores the Unity callback in the shared static field and registers the
 * permission, photo and country-code listeners that read that field.
 */
package com.caltanix.sdk.unity3d;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.networkutils.LaunchTimeoutNetworkUtils;
import com.caltanix.sdk.internal.networkutils.PassportTimeoutNetworkUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.CountryInfo;
import com.caltanix.sdk.utils.DeviceInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.info.CGThermalStateInfo;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSdkUtilsWrapper implements Proguard {
    private static final String LOG_TAG = CGSdkUtilsWrapper.class.getSimpleName();
    /**
     * These keys appear in every outgoing payload; they are public, static and not final, so
     * reassigning one changes the JSON keys of all later messages from this class.
     */
    public static String ERROR = "error";
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static String MESSAGE = "message";
    /**
     * Every message from this class goes to this callback; the listeners read it when they fire,
     * not when they are registered, so a later setDelegate redirects them and a null value makes
     * UnitSendMessage drop the messages.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        internlUnityCallback = unityCallBack;
        // The permission listener receives results as a map from permission name to an integer
        // code.
        PermissionUtil.registerRequestPermissionListener(new PermissionUtil.OnRequestPermissionListener() {
            @Override
            public void onRequestPermissionResult(HashMap<String, Integer> results) {
                // The map becomes a JSON object and is then added as a string, so Unity must parse
                // the permissions value a second time; for example, a map holding CAMERA to 0
                // arrives as the string {"CAMERA":0} nested inside the outer object.
                JSONObject dataJO = new JSONObject(results);
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "OnRequestPermissionResult");
                messageJO.addProperty("permissions", dataJO.toString());
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }
        });

        PhotoUtil.getInstance().setPhotoPathCallBack(new PhotoUtil.PhotoPathCallBack() {
            @Override
            public void clipPhotoPathSuccess(String path) {
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "clipPhotoPathSuccess");
                messageJO.addProperty("path", path);
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }

            @Override
            public void clipPhotoPathFailed(CGError error) {
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "clipPhotoPathFailed");
                // The error is serialized by its own toJsonString and nested as a string under the
                // error key, so the receiver decodes it twice.
                messageJO.addProperty(ERROR, error.toJsonString());
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }
        });


        /**
         * 设置图片压缩结果回调事件监听
         */
        PhotoUtil.getInstance().setCompressListener(new PhotoUtil.CompressListener() {
            @Override
            public void compressListener(CGError error, String path, long size) {
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "compressedPictureResult");
                // Error and path are checked independently, so one payload may carry an error
                // only, a path with its size, both, or just the function name.
                if (error != null) {
                    messageJO.addProperty(ERROR, error.toJsonString());
                }
                // size is sent only together with a non-empty path; TextUtils.isEmpty treats null
                // and the empty string alike, so neither produces a path or size field.
                if (!TextUtils.isEmpty(path)) {
                    messageJO.addProperty("size", size);
                    messageJO.addProperty("path", path);
                }
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }
        });


        /**
         * 设置图片预览回调事件监听
         */
        PhotoUtil.getInstance().setShowPictureCallBack(new PhotoUtil.ShowPictureCallBack() {
            @Override
            public void showPictureCallBack(CGError error) {
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "showPictureCallback");
                // Without an error the payload holds only the function name, and Unity reads that
                // as success.
                if (error != null) {
                    messageJO.addProperty(ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }
        });

        /**
         * 设置打开相册到回调事件监听
         */
        PhotoUtil.getInstance().setOpenGalleryCallBack(new PhotoUtil.OpenGalleryCallBack() {
            @Override
            public void openGalleryCallBack(CGError error, String path) {
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "openGalleryCallback");
                if (error != null) {
                    messageJO.addProperty(ERROR, error.toJsonString());
                }
                // As in the compress listener, the error and the path are added independently of
                // each other.
                if (!TextUtils.isEmpty(path)) {
                    messageJO.addProperty("path", path);
                }
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }
        });

        CountryInfo.getInstance().setCountryCodeListener(new CountryInfo.CountryCodeListener() {
            @Override
            public void onFetchCountryCodeResult(String countryCode) {
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "onFetchCountryCodeResult");
                // Gson writes a null country code as JSON null instead of leaving the key out.
                messageJO.addProperty("countryCode", countryCode);
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }
        });
    }


    /**
     * Every payload is logged with the name of the calling thread before delivery, so the log
     * shows which thread raised each event. With a null callback the message is logged and then
     * dropped, and nothing reaches Unity.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallback, String json) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(),"unity UnitSendMessage:%s ,currentThread:%s", json, Thread.currentThread().getName()));
        if (unityCallback != null) {
            unityCallback.onCommonResult(json);
        }
    }

    public static String getTotalMemory() {
        // Memory figures are computed by DeviceUtils and come back as strings, so the caller must
        // parse them to get numbers.
        return DeviceUtils.getTotalMemory(ContextConstantUtils.getCurrentActivity());
    }

    public static String getAvailableMemory() {
        return DeviceUtils.getAvailableMemory(ContextConstantUtils.getCurrentActivity());
    }

    public static String getDeviceName() {
        return DeviceUtils.getDeviceName();
    }

    public static String getOsName() {
        return DeviceUtils.getOsName();
    }

    public static String getOsVersion() {
        return DeviceUtils.getOsVersion();
    }

    public static String getLanguage() {
        // Language and country are read from the JVM default locale at call time, not from the
        // activity's configuration.
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    public static String getCountry() {
        return DeviceUtils.getCountry(Locale.getDefault());
    }

    public static String getDeviceType() {
        return DeviceUtils.getDeviceType(ContextConstantUtils.getCurrentActivity());
    }

    public static String getScreenSize() {
        // Configuration.SCREENLAYOUT_SIZE_MASK is the framework mask that selects the size bits of
        // a screen-layout value.
        return DeviceUtils.getScreenSize(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenOrientation() {
        return DeviceUtils.getScreenOrientation(48);
    }

    public static String getScreenDensity() {
        // The current activity is dereferenced directly here and in the width and height getters,
        // so these need an activity to be current when they are called.
        return DeviceUtils.getScreenDensity(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    public static String getDisplayWidth() {
        return DeviceUtils.getDisplayWidth(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    public static String getDisplayHeight() {
        return DeviceUtils.getDisplayHeight(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    public static String getGAID() {
        // A value cached in local storage under CG_BI_GOOGLE_PLAY_AD_ID takes precedence; only a
        // null lookup falls through to the live query below.
        String googlePlayAdId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "CG_BI_GOOGLE_PLAY_AD_ID", null);
        if (googlePlayAdId != null) {
            return googlePlayAdId;
        }
        // The advertising client is reached by reflection, so this class has no compile-time
        // dependency on the Google Play services ads library.
        String category = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        String methodName = "getAdvertisingIdInfo";
        String methodNameId = "getId";
        try {
            // The static getAdvertisingIdInfo(Context) returns an info object, and getId is then
            // called on that object to read the ID string.
            Object adInfo = ReflectionUtils.invokeStaticMethod(category, methodName, new Class[]{Context.class}, ContextConstantUtils.getCurrentActivity());
            // The ID fetched here is returned directly and is not written back to local storage by
            // this method.
            googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfo, methodNameId, null);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
            return googlePlayAdId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Failed to retrieve Google Play advertising ID");
        return null;
    }


    public static String getCGSeid() {
        // Unlike getGAID, a missing value comes back as an empty string, not null.
        return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "cg_seid", "");
    }

    public static String getAndroidID() {
        return DeviceUtils.getAndroidId(ContextConstantUtils.getCurrentActivity());
    }


    /**
     * 查询传入的权限是否已经授权
     * @param permissionName 权限名称
     * @return     true 已经授权,false未授权
     */
    public static boolean checkSelfPermission(String permissionName) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "checkSelfPermission = " + permissionName);
        return PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), permissionName);
    }

    /**
     * 请求传入的权限
     * @param permissionNames 权限名称，以逗号分隔
     */
    public static void requestPermissions(String permissionNames) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestPermissions = " + permissionNames);
        // Names are split on commas with no trimming, so "A,B" yields [A, B] while "A, B" keeps a
        // leading space on the second name. permissionNames must not be null.
        List<String> permissions = Arrays.asList(permissionNames.split(","));
        // The outcome arrives later through the listener registered in setDelegate, as an
        // OnRequestPermissionResult message.
        PermissionUtil.requestPermission(ContextConstantUtils.getCurrentActivity(), permissions);
    }

    /**
     * 隐藏底部虚拟按键
     */
    public static void hideBottomUIMenu() {
        SystemUtil.hideBottomUIMenu(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * 查询是否应向用户说明请求该权限的理由
     * @param permissionName 权限名称
     */
    public static boolean shouldShowRequestPermissionRationale(String permissionName) {
        return PermissionUtil.shouldShowRequestPermissionRationale(ContextConstantUtils.getCurrentActivity(), permissionName);
    }

    /**
     * 获取可用存储空间（Bytes）
     * @param containsCacheSystem boolean 是否包含可清理的系统缓存空间
     * @return long
     */
    public static long GetFreeDiskSpaceBytes(boolean containsCacheSystem) {
        // When containsCacheSystem is true, system cache space that can be freed is counted as
        // available.
        return DeviceUtils.getFreeDiskSpaceBytes(ContextConstantUtils.getCurrentActivity(), containsCacheSystem);
    }

    /**
     * 调到设置主界面
     */
    public static void OpenSystemSettingsHome() {
        DeviceUtils.openSystemSettingsHome(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * 调到设置存储界面
     */
    public static void OpenSystemSettingsStorage() {
        DeviceUtils.openSystemSettingsStorage(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * 调到app管理界面
     */
    public static void OpenSystemSettingsApp() {
        DeviceUtils.openSystemSettingsApp(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * 判断某个包名对应的app是否存在
     * @param packageName 待检查的包名
     * @return true,此app存在
     */
    public static boolean isAppInstalled(String packageName) {
        return SystemUtil.isAppInstall(packageName);
    }

    /**
     * 获取充电状态
     * @return true 已充电
     */
    public static boolean GetBatteryStateCharging() {
        return SystemUtil.isCharging();
    }

    /**
     * 获取屏幕亮度
     * @return 1.0 屏幕最亮
     */
    public static double GetBrightness() {
        return SystemUtil.getScreenBrightness();
    }

    /**
     * 设置屏幕亮度
     * @param briteness 1.0 屏幕最亮
     */
    public static void SetBrightness(double briteness) {
        SystemUtil.setScreenBritness((float) briteness);
    }


    /**
     * 获取电池电量
     * @return 1.0 电量满格
     */
    public static double GetBatteryLevel() {
        return SystemUtil.getBatteryStatus();
    }

    /**
     * 获取当前网络状态
     * @return 0 无网络
     */
    public static int GetNetworkType() {
        // The int comes straight from SystemUtil.getNetworkState; only 0, for no network, is
        // defined in this file.
        return SystemUtil.getNetworkState(ContextConstantUtils.getCurrentActivity());

    }

    public static int GetPLayAudioType() {
        return DeviceUtils.getPLayAudioType(ContextConstantUtils.getCurrentActivity());
    }

    public static void gotoGooglePlayStore() {
        LogUtil.terminal(new CGNormalReportLog.Builder().logLevel(CGLog.LogLevel.e).eTag(LOG_TAG)
                .logs("Unity CGSdkUtilsWrapper gotoGooglePlayStore call").build());
        // The store request is logged at error level so that it shows up even when debug logs are
        // filtered out.
        SystemUtil.gotoGooglePlay();
    }

    /**
     * 日志打印
     * @param level 日志级别
     * @param tag 日志标签
     * @param info 日志内容
     */
    public static void traceLog(int level, String tag, String info) {
        // Debug is the starting value, so any level other than 0 or 1, such as 2, 5 or -1, logs at
        // debug; case 2 only restates that default.
        LogUtil.LogType type = LogUtil.LogType.d;
        switch (level) {
            case 0:
                type = LogUtil.LogType.e;
                break;
            case 1:
                type = LogUtil.LogType.w;
                break;
            case 2:
                type = LogUtil.LogType.d;
                break;
        }
        // The caller's tag is used as given, so Unity logs are filed under the game's own tags and
        // not under LOG_TAG.
        LogUtil.terminal(type, null, tag, info);
    }

    /**
     * 退出游戏
     */
    public static void exitGame() {
        SystemUtil.exitGame();
    }

    public static void setGameObject(String obj) {
    }

    /**
     * 读取AndroidMainfest中参数
     * @param key 参数名
     * @return 参数值
     */
    public static String getMetaData(String key) {
        return SystemUtil.getMetaData(key);
    }

    public static void launchPick() {
        // The cropped path, or the error, is delivered through the clipPhotoPathSuccess and
        // clipPhotoPathFailed messages registered in setDelegate.
        PhotoUtil.getInstance().launchPickCrop();
    }

    /**
     * 打开相机并裁剪照片
     */
    public static void launchCamera() {
        PhotoUtil.getInstance().launchCameraCrop();
    }

    /**
     * 设置裁剪参数
     */
    public static void setCropParam(int cropWidth, int cropHeight, int outPutWidth, int outPutHeight) {
        PhotoUtil.getInstance().setCropParam(cropWidth, cropHeight, outPutWidth, outPutHeight);
    }

    public static String getAcc() {
        return ContextConstantUtils.getAcc();
    }

    /**
     * 弹窗，显示webview
     *
     * @param url 链接
     */
    public static void ShowWebViewDialog(String url) {
        SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), url);
    }

    /**
     * 图片压缩
     *
     * @param json 压缩参数
     */
    public static void compressedPicture(String json) {
        LogUtil.terminal(new CGNormalReportLog.Builder().logLevel(CGLog.LogLevel.e).eTag(LOG_TAG)
                .logs("Unity CGSdkUtilsWrapper compressedPicture call：" + json).build());
        // Unity passes its compression settings as a JSON string, which
        // CompressedPictureBean.jsonToBean parses; the result returns as a compressedPictureResult
        // message.
        CompressedPictureBean compressedPictureBean = CompressedPictureBean.jsonToBean(json);
        PhotoUtil.getInstance().compressedPicture(compressedPictureBean);
    }

    /**
     * 打开相册
     */
    public static void openGallery() {
        // The chosen path, or the error, returns as an openGalleryCallback message.
        PhotoUtil.getInstance().openGallery();
    }

    /**
     * 预览图片
     *
     * @param json 参数
     */
    public static void showPicture(String json) {
        LogUtil.terminal(new CGNormalReportLog.Builder().logLevel(CGLog.LogLevel.e).eTag(LOG_TAG)
                .logs("Unity CGSdkUtilsWrapper showPicture call：" + json).build());
        // Preview parameters are parsed from JSON in the same way as for compression, and the
        // outcome returns as a showPictureCallback message.
        ShowPictureBean showPictureBean = ShowPictureBean.jsonToBean(json);
        PhotoUtil.getInstance().showPicture(ContextConstantUtils.getCurrentActivity(), showPictureBean);
    }

    public static void quaryDeviceLevel(String parameters) {
        // An empty string returns at once, and Unity then receives neither a success nor a fail
        // message. parameters must not be null.
        if (parameters.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(parameters);
            // getString throws JSONException when gameName is absent, so that field is required
            // for the query to start.
            String mGameName = jsonObject.getString("gameName");
            // gameName is removed so that DeviceInfo is built only from the remaining fields; for
            // example, {"gameName":"g","gpu":"x"} queries game g with a DeviceInfo made from
            // {"gpu":"x"}.
            jsonObject.remove("gameName");
            DeviceInfo mDeviceInfo = new DeviceInfo(jsonObject);
            DeviceUtils.queryDeviceLevel(mGameName, mDeviceInfo, new DeviceUtils.OnQueryDeviceLevel() {
                @Override
                public void onQuerySuccess(JSONObject queryData) {
                    JsonObject messageJO = new JsonObject();
                    // The key constant here comes from CGWrapperUtils, not from this class's own
                    // CALLBACK_FUNCTION_NAME field.
                    messageJO.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelSuccess");
                    // The query result is nested as a JSON string, so Unity parses query_result a
                    // second time.
                    messageJO.addProperty("query_result", queryData.toString());
                    UnitSendMessage(internlUnityCallback, messageJO.toString());
                }

                @Override
                public void onQueryFail() {
                    JsonObject messageJO = new JsonObject();
                    messageJO.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelFail");
                    UnitSendMessage(internlUnityCallback, messageJO.toString());
                }
            });
        } catch (JSONException jsonException) {
            // Parse failures are only printed; no message is sent to Unity, so its callback for
            // this query never fires.
            jsonException.printStackTrace();
        }
    }

    public static void setConfigParams(String key, String value) {
        ContextConstantUtils.setConfigParams(key, value);
    }

    public static String getStringResource(String key) {
        return LanguageResourceUtils.getStringBean().getResourceString(key);
    }

    public static String getSubChannelId() {
            // The sub-channel ID is read from the current activity each time it is called and is
            // not cached here.
            return ChannelUtil.getChannel(ContextConstantUtils.getCurrentActivity());
    }

    public static void fetchCountryCode() {
        // The code returns asynchronously through the onFetchCountryCodeResult listener that
        // setDelegate registers.
        CountryInfo.getInstance().fetchCountryCode();
    }

    public static String fetchClientIP() {
        return CountryInfo.getInstance().fetchClientIP();
    }

    public static void fetchRegionInfo() {
        CountryInfo.getInstance().fetchRegionInfo(new CountryInfo.CGFetchRegionInfoCallback() {
            @Override
            public void onFetchRegionInfo(JSONObject dict, CGError error) {
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "OnFetchRegionInfo");
                // dict and error are checked independently, so one OnFetchRegionInfo message may
                // carry either of them, both, or neither.
                if (dict != null) {
                    messageJO.addProperty("infoDict", dict.toString());
                }
                if (error != null) {
                    messageJO.addProperty(ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }
        });
    }

    public static int getCurrentThermalStatus() {
        // The thermal state object is reduced to its integer status for Unity; the same codes
        // appear in OnThermalStatusChanged messages.
        return DeviceUtils.getCurrentThermalStatus().getStatus();
    }
    public static void addThermalStateChangeObserver() {
        // Each call registers a new observer whose messages go to internlUnityCallback as
        // OnThermalStatusChanged with an integer thermalState.
        DeviceUtils.addThermalStateChangeObserver(new DeviceUtils.ThermalStatusChanged() {
            @Override
            public void OnThermalStatusChanged(CGThermalStateInfo status) {
                JsonObject messageJO = new JsonObject();
                messageJO.addProperty(CALLBACK_FUNCTION_NAME, "OnThermalStatusChanged");
                messageJO.addProperty("thermalState", status.getStatus());
                UnitSendMessage(internlUnityCallback, messageJO.toString());
            }
        });
    }
    public static float requestThermalHeadroom(int forecastSeconds) {
        return DeviceUtils.requestThermalHeadroom(forecastSeconds);
    }

    public static int requestThermalHeadroomStatus(float status) {
        // A headroom value, such as one returned by requestThermalHeadroom, is converted into the
        // same integer status scale that getCurrentThermalStatus uses.
        return DeviceUtils.requestThermalHeadroomStatus(status).getStatus();
    }
    public static void setLaunchRequestTimeout(int timeout) {
        // The launch and passport request groups each keep their own connect timeout, so setting
        // one does not change the other.
        LaunchTimeoutNetworkUtils.setConnectTimeOut(timeout);
    }
    public static void setPassportRequestTimeout(int timeout) {
        PassportTimeoutNetworkUtils.setConnectTimeOut(timeout);
    }

    public static String getCurrentTimeZone() {
        return DeviceUtils.getCurrentTimeZone();
    }
}
