/*
 * Turns a SmarthelpWebViewRequestBean into Volley requests or a file download, and reports results
 * back through the bean's callback. apiRequestJson sends a JSON request with sorted, optionally
 * signed parameters and custom headers. downloadResourceHtml saves a remote file locally. The
 * three upload methods send a local file as an S3 body, an octet stream or a multipart image. Each
 * method returns at once on a null bean and otherwise queues work through NetworkUtils.add or
 * FileDownLoad.start, so results arrive later in the listeners. Success hands a JSON element or
 * null to callback.success, and failure hands a string, mostly a CGError JSON string, to
 * callback.fail.
 */
package com.caltanix.sdk.support.smarthelp.protocol.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGSGsonRequest;
import com.caltanix.sdk.internal.download.FileDownLoad;
import com.caltanix.sdk.internal.file.FileUploadEntity;
import com.caltanix.sdk.internal.file.FileUploadRequest;
import com.caltanix.sdk.internal.file.FileUploadS3Entity;
import com.caltanix.sdk.internal.file.FileUploadS3EntityOctetStream;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.webviewutil.CGSWebviewUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SmarthelpWebViewBridgeRequest {

    // 打印log
    private static final String LOG_TAG = "CGSWebViewBridgeRequest";

    /**
     * Sends the request the bean describes; on success the callback gets the parsed JsonElement,
     * and on failure it gets a FailedToConnectToAccountServer error JSON carrying the Volley error
     * text.
     */
    public static void apiRequestJson(SmarthelpWebViewRequestBean cswBean) {
        if (cswBean == null) return;

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", cswBean.url, cswBean.parameters));

        // 供回调中打印请求地址使用
        final String finalUrl = cswBean.url;

        // Only the exact string "GET" maps to GET; null, "get" or "PUT" all become POST, and the
        // bean's methodCode is not read here.
        int methodCode = "GET".equals(cswBean.method) ? Request.Method.GET : Request.Method.POST;
        // Sorting replaces the bean's map before the request and the signature are built, so both
        // use the same sorted parameters.
        cswBean.parameters = CGSWebviewUtils.sortHashMap(cswBean.parameters);
        CGSGsonRequest cgsGsonRequest = new CGSGsonRequest(methodCode, cswBean.url, cswBean.parameters, new Response.Listener<JsonElement>() {
            @Override
            public void onResponse(JsonElement response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        String.format("apiRequestString URL: %s  \n Request success：%s", finalUrl, response.toString()));
                // The callback is null-checked here, so a bean without a callback still sends the
                // request and only logs the result.
                if (cswBean.callback!=null)
                    cswBean.callback.success(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request fail：%s", finalUrl, error.toString()));
                if (cswBean.callback!=null) {
                    CGError cgError = CGError.FailedToConnectToAccountServer;
                    // The Volley error text is attached as extra before the error is turned into
                    // the JSON string passed to fail.
                    cgError.setExtra(error.toString());
                    cswBean.callback.fail(cgError.toJsonString());
                }

            }
        });

        // The signature is built from the already sorted parameters, so this step has to stay
        // after the sort.
        if (cswBean.sign)
            cgsGsonRequest.setAuth(EncryptionUtils.makeSignatureV3(cswBean.parameters));

        // timeout is in seconds, so the default 10 becomes 10000 ms with one retry; Volley grows
        // the timeout by the 1.0 multiplier on retry, so the retry waits 20000 ms.
        cgsGsonRequest.setRetryPolicy(new DefaultRetryPolicy(cswBean.timeout * 1000, 1, 1.0f));
        // A null or empty header map adds nothing; each entry is put into the map returned by
        // getHeaders, and an AuthFailureError is printed while the loop goes on with the next
        // entry.
        if (cswBean.header != null && !cswBean.header.isEmpty()) {
            Set<Map.Entry<String, String>> entries = cswBean.header.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    cgsGsonRequest.getHeaders().put(key, value);
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
            }
        }
        // Queuing comes last so that the retry policy, signature and headers are all set before
        // the request can be sent.
        NetworkUtils.add(cgsGsonRequest);
    }

    /**
     * 下载资源文件
     *
     * @param localPath 本地保存路径
     * @param localName 本地保存名称
     * @param cswBean   CGSWebViewRequestBean 请求类
     */
    public static void downloadResourceHtml(String localPath, String localName, final SmarthelpWebViewRequestBean cswBean) {
        if (cswBean == null) return;

        // The download uses the bean's method, headers and raw parametersStr rather than the
        // parameters map, with the timeout again converted from seconds to milliseconds.
        FileDownLoad mDownLoad = new FileDownLoad(cswBean.url, localPath, localName, cswBean.method, cswBean.timeout * 1000, cswBean.header, cswBean.parametersStr, new FileDownLoad.Callback() {
            @Override
            public void success(String path) {

                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("download file success:" + path).build());
                // On success the callback gets an object with a single filePath property holding
                // the path reported by FileDownLoad.
                JsonObject json = new JsonObject();
                json.addProperty("filePath", path);
                cswBean.callback.success(json);
            }

            @Override
            public void fail() {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.ACCOUNT_MODULE, LOG_TAG)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("download file fail").build());
                // Failure passes the plain text "download file fail" rather than a CGError JSON
                // string; the callback is called without a null check, so the bean must carry one.
                cswBean.callback.fail("download file fail");
            }
        });
        // Nothing is downloaded until start is called.
        mDownLoad.start();
    }

    /**
     * 上传本地文件到S3
     *
     * @param filePath 本地文件
     */
    public static void uploadFileS3GlobalAndCN(File filePath, SmarthelpWebViewRequestBean cswBean) {
        if (cswBean == null) return;
        // This upload sends no parameter map, so the log always shows the text null for
        // parameters.
        String parra = "null";
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("uploadFileS3GlobalAndCN Request URL: %s \n Request parameters: %s",
                        cswBean.url, parra));

        // Uses the bean's methodCode as the caller set it (POST unless changed) rather than the
        // method string; filePath must be non-null because its absolute path is read here.
        FileUploadS3Entity fileUploadRequest = new FileUploadS3Entity(cswBean.methodCode, cswBean.url, filePath.getAbsolutePath(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is ignored, and success passes null to the callback.
                cswBean.callback.success(null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CGError cgError = CGError.FailedToConnectToAccountServer;
                // The Volley error message can be null, in which case the extra carries no text.
                cgError.setExtra(error.getMessage());
                cswBean.callback.fail(cgError.toJsonString());
            }
        });
        NetworkUtils.add(fileUploadRequest);
    }

    /**
     * 以二进制流上传本地文件到S3
     *
     * @param filePath 本地文件
     */
    public static void uploadFileS3(File filePath, SmarthelpWebViewRequestBean cswBean) {
        if (cswBean == null) return;
        String parra = "null";
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("FileUploadS3EntityOctetStream Request URL: %s \n Request parameters: %s",
                        cswBean.url, parra));
        // Follows the same flow as uploadFileS3GlobalAndCN; only the request class differs, and it
        // sends the file as an octet stream.
        FileUploadS3EntityOctetStream fileUploadRequest = new FileUploadS3EntityOctetStream(cswBean.methodCode, cswBean.url, filePath.getAbsolutePath(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                cswBean.callback.success(null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CGError cgError = CGError.FailedToConnectToAccountServer;
                cgError.setExtra(error.getMessage());
                cswBean.callback.fail(cgError.toJsonString());
            }
        });
        NetworkUtils.add(fileUploadRequest);
    }


    /**
     * 上传本地图片
     *
     * @param filePath 本地图片路径
     */
    public static void uploadFile(String filePath, SmarthelpWebViewRequestBean cswBean) {
        if (cswBean == null) return;
        // Only the exact strings "GET" or "POST" overwrite methodCode; any other value keeps the
        // bean's existing methodCode, which is POST by default.
        if ("GET".equals(cswBean.method)) {
            cswBean.methodCode = Request.Method.GET;
        } else if ("POST".equals(cswBean.method)) {
            cswBean.methodCode = Request.Method.POST;
        }
        File file = new File(filePath);
        String parra = "null";
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("uploadImage Request URL: %s \n Request parameters: %s",
                        cswBean.url, parra));
        FileUploadRequest fileUploadRequest = new FileUploadRequest(cswBean.methodCode, cswBean.url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Status 1 means success, and data holds the server path passed on as
                            // serverPath; status 9 is reported as IpStateLocked, and any other
                            // code is mapped through CGError.fromCode.
                            int status = response.getInt("status");
                            if (status == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                                String path = response.getString("data");
                                JsonObject json = new JsonObject();
                                json.addProperty("serverPath", path);
                                cswBean.callback.success(json);
                            } else if (status == 9) {
                                cswBean.callback.fail(CGError.IpStateLocked.toJsonString());
                            } else {
                                cswBean.callback.fail(CGError.fromCode(status).toJsonString());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response without an int status or a string data field throws
                            // JSONException here, which is reported as FacebookException with the
                            // parse message.
                            CGError cgError = CGError.FacebookException;
                            cgError.setExtra(e.getLocalizedMessage());
                            cswBean.callback.fail(cgError.toJsonString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Transport failures are reported with the same error type as parse failures,
                // carrying the Volley error text.
                CGError cgError = CGError.FacebookException;
                cgError.setExtra(error.getLocalizedMessage());
                cswBean.callback.fail(cgError.toJsonString());

            }
        });
        // Uses the same seconds-to-milliseconds timeout and single retry as apiRequestJson.
        fileUploadRequest.setRetryPolicy(new DefaultRetryPolicy(cswBean.timeout * 1000, 1, 1.0f));

        FileUploadEntity fileUploadEntity = new FileUploadEntity();

        // The file is always attached under IMG_TYPE, whatever the bean's fileType holds.
        fileUploadEntity.addFile(FileUploadEntity.IMG_TYPE, file);

        fileUploadRequest.setmFileUploadEntity(fileUploadEntity);
        if (cswBean.header != null && !cswBean.header.isEmpty()) {
            Set<Map.Entry<String, String>> entries = cswBean.header.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Headers go through addHeader here, so there is no AuthFailureError to handle as
                // there is in apiRequestJson.
                fileUploadRequest.addHeader(key, value);
            }
        }

        NetworkUtils.add(fileUploadRequest);
    }
}
