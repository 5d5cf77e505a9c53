/*
 * Serves a SmartHelp web page's network calls through the web view bridge. Each call parses the
 * page's JSON parameter string, turns it into a SmarthelpWebViewRequestBean via
 * getCGSWebViewRequestBean, and passes it to SmarthelpWebViewBridgeRequest as a plain request, an
 * upload or a download. The page's callback travels inside the bean, so results are reported from
 * the request layer; this class calls callback.fail only when parsing, a missing key or validation
 * throws inside its try blocks. Both download variants share downloadFile, which first checks that
 * downloadFileName resolves inside the chosen directory.
 */
package com.caltanix.sdk.support.smarthelp.protocol;

import android.os.Environment;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeNetworkProtocol;
import com.caltanix.sdk.support.smarthelp.protocol.network.SmarthelpWebViewBridgeRequest;
import com.caltanix.sdk.support.smarthelp.protocol.network.SmarthelpWebViewRequestBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.caltanix.sdk.webviewutil.CGSWebviewUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求处理
 */
public class SmarthelpWebViewBridgeNetworkProtocolImpl implements CGSWebViewBridgeNetworkProtocol {

    private static final String LOG_TAG = "CGSWebViewBridgeNetwork";

    /**
     * A malformed string or a missing URLString or method ends in callback.fail with the
     * exception's toString(); the outcome of the request itself arrives through the callback
     * stored in the bean.
     */
    @Override
    public void requestWithParamString(String paramString, CGSWVJBResponseCallback callback) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("requestWithParamString:" + paramString)
                    .build());
            JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(paramString);

            SmarthelpWebViewRequestBean smarthelpWebViewRequestBean = getCGSWebViewRequestBean(jsonObject, callback);

            SmarthelpWebViewBridgeRequest.apiRequestJson(smarthelpWebViewRequestBean);
        } catch (Exception e) {
            e.printStackTrace();
            callback.fail(e.toString());
        }
    }

    @Override
    public void cipherRequestWithParamString(String paramString, CGSWVJBResponseCallback callback) {

    }

    @Override
    public void downloadFileWithParamString(String paramString, CGSWVJBResponseCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("downloadFileWithParamString:" + paramString)
                .build());
        // Plain downloads go to a Download subfolder of the current activity's app-private files
        // directory; the trailing slash is harmless because the path is canonicalized before the
        // check.
        String destDir = ContextConstantUtils.getCurrentActivity().getFilesDir().getAbsolutePath() + "/Download/";
        downloadFile(destDir, paramString, callback);
    }

    @Override
    public void uploadFileWithParamString(String paramString, CGSWVJBResponseCallback callback) {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("uploadFileWithParamString:" + paramString)
                    .build());
            JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(paramString);
            // uploadFilePath is required. If it is missing, Gson's get returns null, getAsString
            // throws, and the page receives callback.fail.
            String filePath = jsonObject.get("uploadFilePath").getAsString();
            SmarthelpWebViewRequestBean smarthelpWebViewRequestBean = getCGSWebViewRequestBean(jsonObject, callback);
            SmarthelpWebViewBridgeRequest.uploadFile(filePath, smarthelpWebViewRequestBean);
        } catch (Exception e) {
            e.printStackTrace();
            callback.fail(e.toString());
        }
    }

    @Override
    public void downloadImageToAlbumWithParamString(String paramString, CGSWVJBResponseCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("uploadFileWithParamString:" + paramString)
                .build());
        // Album images go under the Pictures folder of external storage. There is no trailing
        // separator here; isInsideDirectory adds one itself.
        String destDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
        downloadFile(destDir, paramString, callback);
    }

    /**
     * Validation comes before the bean is built, so a rejected name never reaches the request
     * layer and the page gets callback.fail instead.
     */
    public void downloadFile(String destDir, String paramString, CGSWVJBResponseCallback callback) {
        try {
            JsonObject jsonObject = CGSWebJsonUtils.parserJsonObject(paramString);
            String downloadFileName = jsonObject.get("downloadFileName").getAsString();
            if (!isInsideDirectory(destDir, downloadFileName)) {
                throw new IllegalArgumentException("invalid downloadFileName: " + downloadFileName);
            }
            SmarthelpWebViewRequestBean smarthelpWebViewRequestBean = getCGSWebViewRequestBean(jsonObject, callback);
            SmarthelpWebViewBridgeRequest.downloadResourceHtml(destDir, downloadFileName, smarthelpWebViewRequestBean);
        } catch (Exception e) {
            e.printStackTrace();
            callback.fail(e.toString());
        }
    }

    /**
     * Both paths are canonicalized, which resolves ".." and symlinks, before the prefix test. With
     * base /x/Download, "a.png" becomes /x/Download/a.png and passes, while "../a.png" becomes
     * /x/a.png and fails. Requiring the separator also rejects names like "." that resolve to the
     * base itself, and sibling folders such as /x/Download2.
     */
    private static boolean isInsideDirectory(String dir, String fileName) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * URLString and method are required, and a missing one throws. timeout defaults to 20 and sign
     * defaults to false. For example, {"URLString":"u","method":"GET"} yields timeout 20, sign
     * false, and empty header and parameter maps.
     */
    public SmarthelpWebViewRequestBean getCGSWebViewRequestBean(JsonObject jsonObject, CGSWVJBResponseCallback callback) throws Exception {
        String URLString = jsonObject.get("URLString").getAsString();
        String method = jsonObject.get("method").getAsString();
        int timeout = 20;
        if (jsonObject.has("timeout")) {
            timeout = jsonObject.get("timeout").getAsInt();
        }
        boolean sign = false;
        if (jsonObject.has("sign")) {
            sign = jsonObject.get("sign").getAsBoolean();
        }
        Map param = new HashMap<>();
        // A param or header value that is present but not a JSON object, such as a string, is
        // ignored, and the empty map is kept.
        if (CGSWebJsonUtils.gsonHasAndisJsonObject(jsonObject, "param")) {
            param = CGSWebviewUtils.getMapFromJsonObject(jsonObject.get("param").getAsJsonObject());
        }
        Map header = new HashMap<>();
        if (CGSWebJsonUtils.gsonHasAndisJsonObject(jsonObject, "header")) {
            header = CGSWebviewUtils.getMapFromJsonObject(jsonObject.get("header").getAsJsonObject());
        }
        SmarthelpWebViewRequestBean smarthelpWebViewRequestBean = new SmarthelpWebViewRequestBean();
        smarthelpWebViewRequestBean.sign = sign;
        smarthelpWebViewRequestBean.url = URLString;
        smarthelpWebViewRequestBean.method = method;
        smarthelpWebViewRequestBean.timeout = timeout;
        smarthelpWebViewRequestBean.header = header;
        smarthelpWebViewRequestBean.parameters = param;
        // The callback is stored on the bean so that SmarthelpWebViewBridgeRequest can answer the
        // page once the request completes.
        smarthelpWebViewRequestBean.callback = callback;
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGSWebViewRequestBean:" + smarthelpWebViewRequestBean.toString())
                .build());

        return smarthelpWebViewRequestBean;
    }
}
