/*
 * Plain data holder that the bridge request methods read: URL, method, timeout in seconds,
 * headers, parameters and the callback that receives results. apiRequestJson uses the method
 * string, the S3 uploads read methodCode directly, and uploadFile sets methodCode from method only
 * for exact GET or POST.
 */
package com.caltanix.sdk.support.smarthelp.protocol.network;

import com.android.volley.Request;
import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;

import java.util.Map;

/**
 * 网络请求类
 */
 public class SmarthelpWebViewRequestBean {

    // 是否需要签名
    public boolean           sign;
    // 请求url
    public String            url;
    // 请求方式 GET, POST
    public String            method;
    // 请求方式的code
    public int               methodCode = Request.Method.POST;
    // 请求超时（秒），默认 10秒
    public int               timeout    = 10;
    // 请求带的头信息，可为空
    public Map<String, String> header;
    // 请求参数,可为空
    public Map<String, String> parameters;
    // 请求参数字符,可为空
    public String            parametersStr;
    // 文件类型
    public String            fileType;
    // 回调
    public CGSWVJBResponseCallback callback;


     /**
      * The text leaves out fileType and begins with the name CGSWebViewRequestBean rather than
      * this class's name.
      */
     @Override
     public String toString() {
         return "CGSWebViewRequestBean{" +
                 "sign=" + sign +
                 ", url='" + url + '\'' +
                 ", method='" + method + '\'' +
                 ", methodCode='" + methodCode + '\'' +
                 ", timeout=" + timeout +
                 ", header=" + header +
                 ", parameters=" + parameters +
                 ", parametersStr='" + parametersStr + '\'' +
                 ", callback=" + callback +
                 '}';
     }
 }
