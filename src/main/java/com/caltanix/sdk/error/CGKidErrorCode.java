/*
 * Lists the k-ID age-verification error codes, each pairing a number in the 20125xxxx range with
 * an English message that callers read through the IErrorCode methods, for example when wrapping
 * one in a CGSDKError.
 */
package com.caltanix.sdk.error;

/**
 * Error codes for CGKidId module.
 */
public enum CGKidErrorCode implements IErrorCode {
    
    // ========== 通用错误 ==========
    
    /** 未知错误 */
    UNKNOWN(201250000, "Unknown error"),
    
    /** 模块未初始化 */
    MODULE_NOT_INITIALIZED(201250001, "k-ID module not initialized"),
    
    /** 网络不可用 */
    NETWORK_UNAVAILABLE(201250002, "Network unavailable"),
    
    /** 用户未登录 */
    USER_NOT_LOGIN(201250003, "User not logged in"),
    
    /**
     * Codes in this enum run from 201250000 upward.
     */
    GET_STATUS_SERVER_ERROR(201250005, "getAAStatus server error"),

    /**
     * Its message is built from the constant above, giving "getURL error：getAAStatus server
     * error"; it must stay declared after GET_STATUS_SERVER_ERROR, because a forward reference by
     * simple name here does not compile.
     */
    GET_URL_AA_STATUS_ERROR(201250006, "getURL error："+GET_STATUS_SERVER_ERROR.msg),

    USER_CANCELLED(201250004, "User cancelled the verification"),
    
    GET_URL_SERVER_ERROR(201250007, "getURL server error or response data invalid"),
    
    /** WebView 启动失败 */
    WEB_CONTAINER_LAUNCH_FAILED(201250008, "Web container launch failed"),

    DUPLICATE_CALL(201250009, "Duplicate call: previous VerifyAge not finished");

    public final int code;
    public final String msg;
    
    CGKidErrorCode(int code, String msg) {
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
