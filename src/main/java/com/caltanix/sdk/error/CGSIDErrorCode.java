package com.caltanix.sdk.error;

/**
 * Error codes for CGSID module.
 */
public enum CGSIDErrorCode implements IErrorCode {
    
    // ========== 通用错误 ==========
    
    /** 未知错误 */
    CGSID_UNKNOWN(201240000, "Unknown error"),
    
    /** 模块未安装或未在 FPCS 配置 */
    CGSID_MODULE_NOT_INSTALLED(201240001, "Module not installed or not configured in FPCS"),
    
    /** 用户未登录（FPID 必须） */
    CGSID_USER_NOT_LOGIN(201240002, "User not logged in (FPID required)"),
    
    /** 参数无效或缺失 */
    CGSID_INVALID_PARAMS(201240003, "Invalid or missing parameters"),
    
    /** 网络请求失败（超时、DNS、连接等） */
    CGSID_NETWORK_REQUEST_FAILED(201240004, "Network failure (timeout, DNS, connection; excludes HTTP/business errors)"),
    
    /** 服务器响应无效（data 为 null 或格式错误） */
    CGSID_INVALID_SERVER_RESPONSE(201240005, "Invalid server response (data null or malformed)"),
    
    /** 服务器响应中缺少必要 key */
    CGSID_INVALID_SERVER_RESPONSE_KEY(201240006, "Invalid or missing key in server response"),
    
    /** iOS only: self 已被释放 */
    CGSID_IOS_SELF_RELEASED(201240007, "iOS only: self instance released"),
    
    /** CGSID 未登录或不存在 */
    CGSID_NOT_EXIST(201240010, "CGSID not logged in or does not exist"),
    
    /** Web 传入的 action 无效 */
    CGSID_INVALID_ACTION(201240012, "Invalid action from Web"),
    
    /** iOS only: rootController 未初始化 */
    CGSID_IOS_ROOT_CONTROLLER_MISSING(201241000, "iOS only: root controller not initialized"),
    
    /** WebView 已经被打开 */
    CGSID_WEBVIEW_ALREADY_OPEN(201241001, "WebView already opened"),
    
    /** 网页加载失败 */
    CGSID_WEB_LOAD_FAILED(201241002, "Web page load failed"),

    /** 网页加载取消 */
    CGSID_WEB_LOAD_CANCEL(201241010, "Web page load cancel"),
    
    /** WebView 不存在 */
    CGSID_WEBVIEW_NOT_EXIST(201241003, "WebView does not exist"),
    
    /** 解绑账号失败（账号不一致等） */
    CGSID_UNBIND_FAILED(201241004, "Unbind failed due to inconsistent account state"),
    
    /** 打开外部浏览器（URL）失败 */
    CGSID_OPEN_URL_FAILED(201241005, "Failed to open URL via external browser"),
    
    /** SDK 处理 Web 回调时返回无效 */
    CGSID_WEB_CALL_SDK_INVALID_RESPONSE(201241006, "SDK failed to handle Web response"),
    
    /** FPCS 配置缺失或无效 */
    CGSID_INVALID_FPCS_CONFIG(201241007, "Invalid or missing FPCS configuration"),

    /** other module is not install */
    CGSID_OTHER_MODULE_NOT_INSTALL(201241008, "Other Module Not Install");

    /**
     * Codes in this enum start at 201240000; they are not in numeric order, for example 201241010
     * comes before 201241003.
     */
    public final int code;
    public final String msg;
    
    /**
     * No uniqueness check is made, so every new constant needs a code that no other constant in
     * any IErrorCode enum uses.
     */
    CGSIDErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
    
    @Override
    public int getCode() {
        return code;
    }
    
    @Override
    public String getMessage() {
        return msg;
    }
}
