/*
 * Keeps a separate shared request queue for passport calls, so its timeout setting leaves other
 * queues untouched; the queue is built lazily on the first add.
 */
package com.caltanix.sdk.internal.networkutils;

import android.content.Context;

import com.android.volley.Request;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

/**
 * @description 用于管理passport相关的网络请求
 */
public class PassportTimeoutNetworkUtils implements Proguard {

        public static CreateOkHttpClient client;
        //     0 代表没有配置 默认  通用策略生效
        //     >0 测试设置 则使用设置的值
        public static int connectTimeOut = 0;

        private static void init() {
            Context context = ContextConstantUtils.getActiveContext();
            if (context == null) {
                context = ContextConstantUtils.getCurrentActivity();
            }
            LogUtil.terminal(LogUtil.LogType.d, null, "PassportTimeoutNetworkUtils", "callTimeout:" + connectTimeOut);
            client = new CreateOkHttpClient(context, connectTimeOut);
        }


        /**
         * Must be called before the first add; once the queue exists, this value is no longer
         * read.
         */
        public static void setConnectTimeOut(int connectTimeOut) {
            PassportTimeoutNetworkUtils.connectTimeOut = connectTimeOut;
        }

        /**
         * Only the first call builds the queue; each call then passes the request on, where its
         * retry policy is replaced to match the timeout.
         */
        public static <T> void add(Request<T> request) {
            if (client == null) {
                init();
            }
            if (client != null) {
                client.add(request);
            }
        }
}
