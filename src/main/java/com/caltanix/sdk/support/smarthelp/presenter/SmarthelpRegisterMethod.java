package com.caltanix.sdk.support.smarthelp.presenter;

import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.support.smarthelp.view.SmarthelpActivity;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.webview.BridgeHandler;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webview.CallBackFunction;
import com.google.gson.JsonObject;

/**
 * The smart-help page's own bridge calls, on top of CGSWebView's:
 * <ul>
 * <li>{@value #PAGE_LOADED}: the page is ready; the screen shows it and the show counts as
 * successful;</li>
 * <li>{@value #CLOSE_VIEW}: the page asks to close the help screen.</li>
 * </ul>
 * Both answer {@code {"success":"1"}}.
 */
public class SmarthelpRegisterMethod {

    private static final String TAG = "SmarthelpRegisterMethod";
    /** Bridge call: the page has loaded. */
    public static final String PAGE_LOADED = "smarthelp_pageLoaded";
    /** Bridge call: close the help screen. */
    public static final String CLOSE_VIEW = "smarthelp_closeView";

    private final SmarthelpActivity activity;

    /**
     * @param activity the help screen the calls act on
     */
    public SmarthelpRegisterMethod(SmarthelpActivity activity) {
        this.activity = activity;
    }

    /**
     * Registers the calls on the screen's web view.
     */
    public void registerMethod(final CGSWebView webView) {
        webView.registerHandler(PAGE_LOADED, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                log(PAGE_LOADED + " " + data);
                function.onCallBack(webView.gson.toJson(succeeded()));
                activity.showSuccess();
            }
        });
        webView.registerHandler(CLOSE_VIEW, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                log(CLOSE_VIEW + " " + data);
                // Answered first: closing destroys the web view.
                function.onCallBack(webView.gson.toJson(succeeded()));
                activity.closeActivity();
            }
        });
    }

    private static BaseResponse<JsonObject> succeeded() {
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = "1";
        return response;
    }

    private static void log(String text) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SMARTHELP_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(text)
                .build());
    }
}
