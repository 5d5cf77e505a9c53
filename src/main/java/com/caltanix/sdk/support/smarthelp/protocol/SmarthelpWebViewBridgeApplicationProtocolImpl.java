/*
 * Collects device, SDK, player and, outside China, minor-privacy data into a SmartHelpInfo bean
 * and hands it to a web page as one JSON object. getAppInfoWithResponseCallback logs the call and
 * delegates to getInfo, which fills the device, sdk and game sections in turn, converts the bean
 * with CGSWebJsonUtils, and then appends the presenter's custom tags and config as extra members.
 * All values are read from shared singletons and static state (ContextConstantUtils,
 * RuntimeConstantsUtils, CGSmarthelpHelper, SmarthelpPresenter), so these must be set up before a
 * page asks for the info. Any exception while gathering data turns the whole answer into an empty
 * JSON object rather than a partial one.
 */
package com.caltanix.sdk.support.smarthelp.protocol;

import android.content.Context;
import android.os.Build;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.biproxy.BIDataInfo;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeApplicationProtocol;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.support.smarthelp.CGSmarthelpHelper;
import com.caltanix.sdk.support.smarthelp.info.DeviceInfo;
import com.caltanix.sdk.support.smarthelp.info.GameInfo;
import com.caltanix.sdk.support.smarthelp.info.GlobalMinorPrivacy;
import com.caltanix.sdk.support.smarthelp.info.SDKInfo;
import com.caltanix.sdk.support.smarthelp.info.SmartHelpInfo;
import com.caltanix.sdk.support.smarthelp.presenter.SmarthelpPresenter;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.google.gson.JsonObject;

public class SmarthelpWebViewBridgeApplicationProtocolImpl implements CGSWebViewBridgeApplicationProtocol {
    private static final String TAG = "CGSWebViewBridgeApplicationProtocolImpl";

    /**
     * Bridge entry point for the page; the log record is only a debug trace, and the payload comes
     * entirely from getInfo.
     */
    @Override
    public JsonObject getAppInfoWithResponseCallback() {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("registerMethod")
                .logs("registerMethod: start registerMethod ")
                .build());
        return getInfo();
    }

    /**
     * Builds the payload fresh on every call, with nothing cached, so the values reflect the
     * moment of the request.
     */
    public JsonObject getInfo() {
        SmartHelpInfo smartHelpInfo = new SmartHelpInfo();
        smartHelpInfo.device = new DeviceInfo();
        try {
            // The context is used by several calls below; if it were null,
            // context.getPackageName() further down would throw, and the catch would return the
            // empty object.
            Context context = ContextConstantUtils.getActiveContext();
            smartHelpInfo.device.brand = Build.BRAND;
            smartHelpInfo.device.model = DeviceUtils.getDeviceName();
            smartHelpInfo.device.os_version = DeviceUtils.getOsVersion();
            smartHelpInfo.device.platform = DeviceUtils.getOsName();
            smartHelpInfo.device.network_type = SystemUtil.getNetworkType(context);
            // The raw system language code is passed through getGameLang before it is stored, so
            // the page receives the helper's mapped code.
            smartHelpInfo.device.system_lanauage = CGSmarthelpHelper.getGameLang(SystemUtil.getLanguageCode());
            smartHelpInfo.device.carrier = SystemUtil.getCarryName();
            // Charging state is reduced to one of two labels, and the battery level is stored as a
            // decimal string.
            smartHelpInfo.device.battert_status = SystemUtil.isCharging() ? "Charging" : "Discharging";
            smartHelpInfo.device.battery_level = String.valueOf(SystemUtil.getBatteryStatus());
            // Free and total space each add internal (true) and external (false) storage in bytes.
            // For example, 10737418240 bytes free internally plus 2147483648 bytes free externally
            // gives "12884901888".
            long availableInternalStorage = DeviceUtils.getFreeDiskSpaceBytes(context, true);
            long availableExternalStorage = DeviceUtils.getFreeDiskSpaceBytes(context, false);
            long freeDiskSpace = availableInternalStorage + availableExternalStorage;
            long totalInternalStorage = DeviceUtils.getTotalDiskSpaceBytes(context, true);
            long totalExternalStorage = DeviceUtils.getTotalDiskSpaceBytes(context, false);
            long totalDiskSpace = totalInternalStorage + totalExternalStorage;
            smartHelpInfo.device.total_disk_space = String.valueOf(totalDiskSpace);
            smartHelpInfo.device.free_disk_space = String.valueOf(freeDiskSpace);

            smartHelpInfo.sdk = new SDKInfo();
            BIDataInfo biDataInfo = RuntimeConstantsUtils.getBiDataInfo();

            // When no BIDataInfo is registered, the four bi_* fields are simply left unset.
            if (null != biDataInfo) {
                smartHelpInfo.sdk.bi_app_id = biDataInfo.biAppId;
                smartHelpInfo.sdk.bi_app_key = biDataInfo.biAppKey;
                smartHelpInfo.sdk.bi_data_version = biDataInfo.biDataVersion;
                smartHelpInfo.sdk.bi_serverurl = biDataInfo.biServerUrl;
            }

            smartHelpInfo.sdk.game_id = ContextConstantUtils.getGameId();
            smartHelpInfo.sdk.bundle_id = context.getPackageName();
            smartHelpInfo.sdk.app_name = DeviceUtils.getAppName(context);
            smartHelpInfo.sdk.app_version = DeviceUtils.getGameVersionName(context);
            // fpid and device_id come from different sources: the helper's mUid and the
            // presenter's GUID.
            smartHelpInfo.sdk.fpid = CGSmarthelpHelper.getInstance().mUid;
            smartHelpInfo.sdk.device_id = SmarthelpPresenter.getGuid();
            smartHelpInfo.sdk.sdk_version = ContextConstantUtils.getSdkVersion();
            smartHelpInfo.sdk.sdk_distinct_id = DeviceUtils.getDistinctId(context);
            smartHelpInfo.sdk.os = DeviceUtils.getOsName();
            smartHelpInfo.sdk.environment = RuntimeConstantsUtils.getEnvironment();
            // The region flag is sent as the string "1" or "0", not as a JSON boolean.
            smartHelpInfo.sdk.is_china = (ContextConstantUtils.IS_CHINA ? "1" : "0");
            smartHelpInfo.game = new GameInfo();
            // The role fields are filled only when a current user exists, but the game language on
            // the next step is set either way.
            UserInfo userInfo = ContextConstantUtils.getCurrentUser();
            if (null != userInfo) {
                smartHelpInfo.game.roleId = userInfo.getGameUserId();
                smartHelpInfo.game.userName = userInfo.getGameUserName();
                smartHelpInfo.game.serverId = userInfo.getGameServerId();
                smartHelpInfo.game.vipLevel = userInfo.getVipLevel();
                smartHelpInfo.game.level = userInfo.getLevel();
                smartHelpInfo.game.isPaidUser = userInfo.isPaidUser();
            }
            smartHelpInfo.game.language = CGSmarthelpHelper.getGameLang(LanguageResourceUtils.getGameLanguageCode());

            if (!ContextConstantUtils.IS_CHINA) { // 全球未成年人隐私授权
                GlobalMinorPrivacy globalMinorPrivacy = new GlobalMinorPrivacy();
                // These are the defaults used when a key was never stored: age_tag 0,
                // parents_authorized 1 and adult_tag -1. Each is sent as a decimal string, for
                // example -1 becomes "-1". For China builds, the whole section stays unset.
                int age_tag = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_age_tag", 0);
                int auth_tag = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_parents_authorized", 1);
                int adult_tag = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "CGSDK_adult_tag", -1);
                globalMinorPrivacy.age_tag = String.valueOf(age_tag);
                globalMinorPrivacy.auth_tag = String.valueOf(auth_tag);
                globalMinorPrivacy.adult_tag = String.valueOf(adult_tag);
                globalMinorPrivacy.privacy_data_list = CGSPrivacyDataManager.getInstance().getPrivacyDataList();
                smartHelpInfo.global_minor_privacy = globalMinorPrivacy;
            }
            // Tags and config are added after the conversion, so they are not bean fields; they
            // appear as top-level members next to device, sdk and game.
            JsonObject res = CGSWebJsonUtils.objectToJsonObject(smartHelpInfo);
            res.add("smarthelp_tag", SmarthelpPresenter.getInstance().getCustomTags());
            res.add("smarthelp_config", SmarthelpPresenter.getInstance().getSmarthelpConfig());
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SMARTHELP_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("getInfo：" + res)
                    .build());
            return res;
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SMARTHELP_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("getInfo error:" + e.getMessage())
                    .build());
            return new JsonObject();
        }
    }
}
