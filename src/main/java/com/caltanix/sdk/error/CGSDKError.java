/*
 * Carries an SDK error in two layers: an optional wrapped CGError, and a unified code and message
 * with optional context, cause and payment detail. Instances come from the constructors or the
 * createError factories and may be filled in through setters. toJsonString serializes them,
 * starting from the wrapped CGError's own JSON when there is one and then writing the unified
 * fields over it.
 */
package com.caltanix.sdk.error;

import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CGSDKError implements Proguard {
    public CGError cgError;
    public int uniCode;
    public String uniMsg;
    public String uniContext;
    public String uniCause;
    public PaymentErrorInfo paymentErrorInfo;



    public CGSDKError() {

    }

    /**
     * Wraps only the CGError, so uniCode stays 0 and uniMsg stays null until they are set.
     */
    public CGSDKError(CGError cgError) {
        this.cgError = cgError;
    }

    /**
     * Copies the number and message out of an enum entry; for example,
     * CGKidErrorCode.USER_CANCELLED gives uniCode 201250004.
     */
    public CGSDKError(IErrorCode errorCode) {
        this.uniCode = errorCode.getCode();
        this.uniMsg = errorCode.getMessage();
    }

    public CGSDKError(int uniCode, String uniMsg) {
        this.uniCode = uniCode;
        this.uniMsg = uniMsg;
    }

    public CGSDKError(int uniCode, String uniMsg, PaymentErrorInfo info) {
        this.uniCode = uniCode;
        this.uniMsg = uniMsg;
        this.paymentErrorInfo = info;
    }

    public CGError getCgError() {
        return cgError;
    }

    public void setCgError(CGError cgError) {
        this.cgError = cgError;
    }

    public int getUniCode() {
        return uniCode;
    }

    public void setUniCode(int uniCode) {
        this.uniCode = uniCode;
    }

    public String getUniMsg() {
        return uniMsg;
    }

    public void setUniMsg(String uniMsg) {
        this.uniMsg = uniMsg;
    }

    public String getUniContext() {
        return uniContext;
    }

    public void setUniContext(String uniContext) {
        this.uniContext = uniContext;
    }

    public String getUniCause() {
        return uniCause;
    }

    public void setUniCause(String uniCause) {
        this.uniCause = uniCause;
    }

    /**
     * 获取支付特有的错误信息描述
     *
     * @return PaymentErrorInfo（非支付错误则是NULL）
     */
    public PaymentErrorInfo getPaymentErrorInfo() {
        return paymentErrorInfo;
    }

    /**
     * 设置支付特有的错误信息描述
     *
     * @param paymentErrorInfo 错误描述
     */
    public void setPaymentErrorInfo(PaymentErrorInfo paymentErrorInfo) {
        this.paymentErrorInfo = paymentErrorInfo;
    }

    public static CGSDKError createError(IErrorCode errorCode) {
        return new CGSDKError(errorCode);
    }

    public static CGSDKError createError(int uniCode, String uniMsg) {
        return new CGSDKError(uniCode, uniMsg);
    }

    public static CGSDKError createError(int uniCode, String uniMsg, PaymentErrorInfo info) {
        return new CGSDKError(uniCode, uniMsg, info);
    }

    public static CGSDKError createError(CGError cgError) {
        return new CGSDKError(cgError);
    }

    public String toJsonString() {
        JsonObject errorObject = new JsonObject();

        try {
            // The wrapped error's JSON becomes the base object, so any uniCode or uniMsg key it
            // carries is replaced below; without a wrapped error, the base gets errorCode 0.
            if (cgError != null) {
                JsonObject cgErrorObj = JsonParser.parseString(cgError.toJsonString()).getAsJsonObject();
                errorObject = cgErrorObj;
            } else {
                errorObject.addProperty("errorCode", 0);
            }

        } catch (Exception e) {
            Log.e("CGSDKError", "CGSDKError.toJsonString: " + e.getMessage());
        }

        // uniCode and uniMsg are written on every call, even when uniMsg is null, while context
        // and cause are written only when non-empty.
        errorObject.addProperty("uniCode", uniCode);
        errorObject.addProperty("uniMsg", uniMsg);

        if (!TextUtils.isEmpty(uniContext)) {
            errorObject.addProperty("uniContext", uniContext);
        }

        if (!TextUtils.isEmpty(uniCause)) {
            errorObject.addProperty("uniCause", uniCause);
        }

        if (paymentErrorInfo != null) {
            // The payment detail goes in as a JSON string value, not a nested object, so readers
            // must parse it a second time.
            errorObject.addProperty("paymentError", paymentErrorInfo.toJsonString());
        }
        return errorObject.toString();
    }

    @Override
    public String toString() {
        return "CGSDKError{" +
                "cgError=" + cgError +
                ", uniCode=" + uniCode +
                ", uniMsg='" + uniMsg + '\'' +
                ", uniContext='" + uniContext + '\'' +
                ", uniCause='" + uniCause + '\'' +
                ", paymentErrorInfo=" + paymentErrorInfo +
                '}';
    }
}
