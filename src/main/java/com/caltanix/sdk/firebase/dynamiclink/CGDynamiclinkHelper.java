/*
 * Gives the app one process-wide entry point for building short dynamic links, requesting payloads
 * and sharing links to the messenger app. Every call is forwarded unchanged to an IPeresenter that
 * AopInvocationHandler.newInstance builds around a CGInnerPeresenter, and that presenter does all
 * of the work. Results never come back as return values; they arrive later through the Delegate,
 * so setDelegate must come before any request whose outcome matters. initialize logs the module
 * version and then hands the JSON config to the presenter, and links can only be built after that
 * config has supplied domain and baselink.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.firebase.BaseFirebaseHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

public class CGDynamiclinkHelper extends BaseFirebaseHelper {
    protected static final String LOG_TAG = "CGDynamiclinkHelper";
    /**
     * Joins the fixed version text and 0 with a dot, giving "8.1.2.0.0"; it is only used in the
     * initialize log line.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.1.2.0", 0);

    /**
     * Each success and fail pair covers one operation; onShareToMessengerUnknow fires for any
     * activity result that carries the share request code, whatever its result code.
     */
    public interface Delegate {
        void onRequestPayloadSuccess(String payload);
        void onRequestPayloadFail(CGError error);
        void onBuildShortLinkSuccess(String shortLink);
        void onBuildShortLinkFail(CGError error);
        void onShareToMessengerFail(CGError error);
        void onShareToMessengerUnknow();
    }


    /**
     * Created eagerly, so getInstance always returns this same object and the presenter inside it
     * keeps its configuration across callers.
     */
    private static final CGDynamiclinkHelper instance = new CGDynamiclinkHelper();

    /**
     * All public methods go through this proxied presenter rather than calling CGInnerPeresenter
     * directly.
     */
    private IPeresenter mPeresenter = AopInvocationHandler.newInstance(new CGInnerPeresenter());

    private CGDynamiclinkHelper() {

    }

    public void setDelegate(Delegate delegate) {
        mPeresenter.setDelegate(delegate);
    }


    public static CGDynamiclinkHelper getInstance() {
        return instance;
    }


    @Override
    public void initialize(JSONObject jsonObject) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "firebase")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        mPeresenter.initialize(jsonObject);
    }

    public void buildShortDynamicLink(String payload) {
        mPeresenter.buildShortDynamicLink(payload);
    }

    @Override
    public  void  onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        mPeresenter.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onResume() {

    }

    public void requestPayload()
    {
        // Always passes true, so before initialization a set delegate still gets an empty-string
        // payload success instead of no callback at all.
        mPeresenter.requestPayload(true);
    }

    public void shareToMessenger(String payload) {
        mPeresenter.shareToMessenger(payload);
    }

}
