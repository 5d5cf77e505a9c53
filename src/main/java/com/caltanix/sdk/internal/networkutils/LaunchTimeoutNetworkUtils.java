/*
 * Holds one shared launch-time request queue, created lazily on the first add with whatever
 * connectTimeOut holds at that moment.
 */
package com.caltanix.sdk.internal.networkutils;

import android.content.Context;

import com.android.volley.Request;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

public class LaunchTimeoutNetworkUtils implements Proguard {

    public static CreateOkHttpClient client;

    //     0 代表没有配置 默认  通用策略生效
    //     >0 测试设置 则使用设置的值
    public static int connectTimeOut = 0;

    private static void init() {
        // Falls back to the current activity when no active context is available.
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            context = ContextConstantUtils.getCurrentActivity();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, "LaunchTimeoutNetworkUtils", "callTimeout:" + connectTimeOut);
        client = new CreateOkHttpClient(context, connectTimeOut);
    }

    /**
     * Only read when the queue is first built, so a value set after the first add has no effect.
     */
    public static void setConnectTimeOut(int connectTimeOut) {
        LaunchTimeoutNetworkUtils.connectTimeOut = connectTimeOut;
    }

    public static <T> void add(Request<T> request) {
        if (client == null) {
            init();
        }
        if (client != null) {
            client.add(request);
        }
    }
}
