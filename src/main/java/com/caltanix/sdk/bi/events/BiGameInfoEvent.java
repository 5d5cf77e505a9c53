/*
 * Builds a core "dsc_gameinfo" analytics event whose properties describe the device at
 * construction time: uptime, carrier, screen size, manufacturer, network type, audio, battery,
 * brightness, storage, memory, web user agent and whether three given packages are installed.
 * Every value is gathered synchronously in the constructor through SystemUtil and DeviceUtils. The
 * current activity is passed to the calls that need a context. An exception inside the gathering
 * block is caught rather than thrown.
 */
package com.caltanix.sdk.bi.events;

import android.app.Activity;
import android.os.Build;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.SystemUtil;

public class BiGameInfoEvent extends BiBaseEvent implements Proguard {
    public BiGameInfoEvent() {
        super("dsc_gameinfo", EventTag.Core);
        Activity activity = ContextConstantUtils.getCurrentActivity();
        try {
            properties.addProperty("elapsed_time", SystemUtil.getBootTime());
            properties.addProperty("carrier", SystemUtil.getCarryName());
            // The display array is read at index 0 for width and index 1 for height, so a non-null
            // result needs at least two entries. A null result leaves both screen keys out.
            if (SystemUtil.getDisplay() != null) {
                properties.addProperty("screen_width", String.valueOf(SystemUtil.getDisplay()[0]));
                properties.addProperty("screen_height", String.valueOf(SystemUtil.getDisplay()[1]));
            }
            properties.addProperty("manufacturer", android.os.Build.MANUFACTURER);

            // Only codes 1 and 0 are mapped by name. Any other code, for example 2, keeps the
            // default "mobile".
            int netState = SystemUtil.getNetworkState(activity);
            String netType = "mobile";
            switch (netState) {
                case 1: {
                    netType = "wifi";
                    break;
                }
                case 0: {
                    netType = "none";
                    break;
                }
                default:
                    break;
            }
            properties.addProperty("network_type", netType);

            properties.addProperty("volume_level", String.valueOf(SystemUtil.getCurrentVolume(1)));
            properties.addProperty("is_earphone", String.valueOf((SystemUtil.isEarphonePlugin() ? 1 : 0)));
            properties.addProperty("battery_level", String.valueOf(SystemUtil.getBatteryStatus()));
            properties.addProperty("screen_luminance", String.valueOf(SystemUtil.getScreenBrightness()));
            properties.addProperty("is_earphone", String.valueOf((SystemUtil.isEarphonePlugin() ? 1 : 0)));
            properties.addProperty("is_charging", String.valueOf((SystemUtil.isCharging() ? 1 : 0)));
            // Free and total storage each add together the results for the flag values true and
            // false, so each reported number covers both locations the flag selects.
            long freeStorage = DeviceUtils.getFreeDiskSpaceBytes(activity, true) + DeviceUtils.getFreeDiskSpaceBytes(activity, false);
            long totalStorage = DeviceUtils.getTotalDiskSpaceBytes(activity, true) + DeviceUtils.getTotalDiskSpaceBytes(activity, false);
            properties.addProperty("total_storage", String.valueOf(totalStorage));
            properties.addProperty("free_storage", String.valueOf(freeStorage));
            properties.addProperty("total_memory", DeviceUtils.getTotalMemory(activity));
            properties.addProperty("available_memory", DeviceUtils.getAvailableMemory(activity));
            properties.addProperty("webview_useragent", SystemUtil.getWebAgent());
            properties.addProperty("is_facebook_app_installed", SystemUtil.isAppInstall("com.facebook.katana"));
            properties.addProperty("is_facebook_messenger_installed", SystemUtil.isAppInstall("com.facebook.orca"));
            properties.addProperty("is_whatsapp_installed", SystemUtil.isAppInstall("com.whatsapp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
