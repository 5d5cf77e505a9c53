package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The install channel of this build: the manifest meta-data value named {@value #CHANNEL_KEY}.
 */
public class ChannelUtil {

    /**
     * Name of the {@code <meta-data>} entry under {@code <application>} that holds the channel.
     */
    public static final String CHANNEL_KEY = "channel";

    private static String cachedChannel;

    private ChannelUtil() {
    }

    /**
     * @param context any context of the app
     * @return the channel, or "" when the manifest names none
     */
    public static String getChannel(Context context) {
        return getChannel(context, "");
    }

    /**
     * @param context        any context of the app
     * @param defaultChannel the value returned when the manifest names no channel
     * @return the channel, or {@code defaultChannel}
     */
    public static String getChannel(Context context, String defaultChannel) {
        if (cachedChannel == null && context != null) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                Object value = metaData == null ? null : metaData.get(CHANNEL_KEY);
                cachedChannel = value == null ? "" : String.valueOf(value);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.terminal(LogUtil.LogType.e, null, "ChannelUtil", "getChannel: " + e.getMessage());
            }
        }
        return TextUtils.isEmpty(cachedChannel) ? defaultChannel : cachedChannel;
    }
}
