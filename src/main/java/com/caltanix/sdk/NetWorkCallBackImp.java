package com.caltanix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Receiver that CGSdk registers for connectivity changes and for its own delayed recheck. Either
 * broadcast makes the SDK read the network state again.
 */
public class NetWorkCallBackImp extends BroadcastReceiver {
    private static final String TAG = "NetWorkCallBackImp";

    /**
     * Action of the recheck broadcast that CGSdk posts five minutes after going offline.
     */
    public static final String ACTION_NETWORK_RECHECK = "com.caltanix.sdk.action.NETWORK_RECHECK";

    /**
     * Passes every received broadcast on to {@link CGSdk#updateNetworkState(Context)}.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent can be null here, and only the log line checks for it.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onReceive action:" + (intent == null ? "null" : intent.getAction()))
                .build());
        // The action is not checked. Any broadcast this receiver is registered for, including the
        // recheck, triggers the same network reread.
        CGSdk.updateNetworkState(context);
    }
}
