/*
 * Enumerates the error codes returned across the WebView bridge: 0 means no error and 5000 to 5019
 * are specific failures, each paired with a Chinese description. Code and description are mutable,
 * and createCGSWBError and toJson write into the CGSWBErrorNone constant rather than making a new
 * value. toJsonString serializes only code and description.
 */
package com.caltanix.sdk.webviewutil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * WebView Bridge 错误枚举定义
 */
public enum CGSWebError {

    //无错误
    CGSWBErrorNone(0,"无错误"),
    //参数格式错误
    CGSWBErrorParamFormatInvalid(5000,"参数格式错误"),
    //缺少参数
    CGSWBErrorParamMissing(5001,"缺少参数"),
    //打开APP或者浏览器失败
    CGSWBErrorOpenAppOrURLFailed(5002,"打开APP或者浏览器失败"),
    //Native 没有实现该方法
    CGSWBErrorNativeMethodNotImplemented(5003,"Native 功能未实现"),
    //存储数据失败
    CGSWBErrorSaveDataFailed(5004,"存储数据失败"),
    //删除数据失败
    CGSWBErrorDeleteDataFailed(5005,"删除数据失败"),
    //选择相册图片失败
    CGSWBErrorSelectAlbumImageFailed(5006,"选择相册图片发生错误"),
    //用户取消选择相册图片
    CGSWBErrorCancelSelectAlbumImage(5007,"用户放弃选择图片"),
    //存储图片到相册失败
    CGSWBErrorSaveImageToAlbumFailed(5008,"存储图片到相册失败"),
    //文件不存在
    CGSWBErrorFileNotExist(5009,"文件不存在"),
    //读取文件失败
    CGSWBErrorReadFileFailed(5010,"读取文件失败"),
    //url 字符串无效
    CGSWBErrorURLStringInvalid(5011,"url 字符串无效"),
    //删除文件错误
    CGSWBErrorDeleteFileFailed(5012,"删除文件失败"),
    //网络错误
    CGSWBErrorNetWorkFailed(5013,"网络错误"),
    //读取数据失败
    CGSWBErrorGetDataFailed(5014,"读取数据失败"),
    //选择文件出错
    CGSWBErrorInvalidParam(5015,"选择文件出错"),
    //选择文件出错
    CGSWBErrorChooseFileFailed(5016,"选择文件出错"),
    //用户取消选择文件
    CGSWBErrorChooseFileCancelFailed(5017,"用户取消选择文件"),
    //上传文件失败
    CGSWBErrorUploadFileFailed(5018,"上传文件失败"),
    //选择文件超出大小限制
    CGSWBErrorChooseFileOverSizeFailed(5019,"选择文件超出大小限制");

    /**
     * Defaults to empty, is changed only through setDomain and is left out of toJsonString.
     */
    String domain = "";
    int code;
    String desc;

    CGSWebError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Enum constants are single shared instances, so this overwrites the code and description of
     * CGSWBErrorNone for every later reader and returns that same object.
     */
    public static CGSWebError createCGSWBError(int errorCode, String errorMsg) {
        CGSWebError cgsWBError = CGSWBErrorNone;
        cgsWBError.setCode(errorCode);
        cgsWBError.setDesc(errorMsg);
        return cgsWBError;
    }

    /**
     * Expects an object such as {"code":5001,"desc":"..."}. A non-object element or a missing key
     * throws inside the try, for example a null from get followed by getAsInt, and the method then
     * returns null.
     */
    public static CGSWebError toJson(JsonElement jsonElement) {
        try {
            JsonObject errorJson = jsonElement.getAsJsonObject();
            int errorCode = errorJson.get("code").getAsInt();
            String errorDesc = errorJson.get("desc").getAsString();
            return createCGSWBError(errorCode, errorDesc);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * For example, CGSWBErrorParamMissing gives {"code":5001,"desc":"<its description>"}.
     */
    public String toJsonString() {
        JsonObject object = new JsonObject();
        object.addProperty("code", code);
        object.addProperty("desc", desc);
        return object.toString();
    }
}
