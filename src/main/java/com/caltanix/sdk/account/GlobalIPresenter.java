/*
 * Declares the presenter contract behind account flows: login, bind, switch, password reset, and
 * email and SMS verification. Results come back through CGResultCallback, the CGAccount listener
 * types or the nested TokenCallBack, not through return values. getPendingEmailBindOrLoginFpid is
 * the only method that returns a value directly.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.api.model.CGSIDCode;

import java.util.Map;

import org.json.JSONObject;

public interface GlobalIPresenter {

    void clearAgainConfirmLoginParam();

    void trySwitchWithCallback(CGAccountType accountType, Map<String, String> desc, CGResultCallback<JSONObject> callBack);

    /**
     * The token or the error arrives through one of TokenCallBack's two methods.
     */
    void getTokenMobile(MobileLoginBean userLoginBean, String error, TokenCallBack tokenCallBack);

    void login(CGAccountType accountType, Map<String, String> otherParams);

    void getCGSIDCode(CGResultCallback<CGSIDCode> callback);

    void sendSmsCodeOnListener(String phone, String areaCode, String type, CGAccount.SendSmsCodeListener onListener);

    void setAccountInfoCallback(CGAccount.AccountInfoCallback callback);

    void changePassword(String oldpwd, String newpwd);

    void authenticate(CGAccountType accountType, Map<String, String> desc);

    void resetPassword(String account);

    void socialReLogin();

    void tryLogin(CGAccountType type, Map<String, String> desc);

    void tryBindElseLogin(CGAccountType type);

    /**
     * The two-argument overload further down adds a forceDeleteDevice flag.
     */
    void bindSocialInfo(boolean deviceToAccount);

    void tryBindElseLoginCgid(CGAccountType type, String cgid, String sid);

    void deActive();

    void socialUserInfoUpdate(JSONObject info);

    void bind(CGAccountType type, Map<String, String> map);

    void getAccountInfo(CGAccount.AccountInfoCallback callback);

    void checkSocialwithFpid(String fpid, CGCallback callback);

    void bindOrLoginWithConfirm(CGAccountType fromAccountType);

    void bindSocialInfo(boolean deviceToAccount, boolean forceDeleteDevice);

    void tryBindWithCallback(CGAccountType type, Map<String, String> params, CGResultCallback<JSONObject> callback);

    void checkEmailVerification(String email, CGResultCallback<JSONObject> callback);

    void bindPGS();

    /**
     * There are three email-code request forms. Two take email, pid and accepts, and the captcha
     * variant differs only in name. The third takes a raw request body map.
     */
    void requestEmailVerificationCode(String email, String pid, int accepts, CGResultCallback<JSONObject> callback);

    void requestEmailVerificationCodeWithCaptchaToken(String email, String pid, int accepts, CGResultCallback<JSONObject> callback);

    void requestEmailVerificationCode(Map<String, String> body, CGResultCallback<JSONObject> callback);

    /**
     * These two report a CGLoginSession through the callback rather than a JSONObject.
     */
    void emailAgainConfirmLogin(CGResultCallback<CGLoginSession> callback);
    void tryBindElseLoginWithEmailCode(String email, String code, boolean forceLogout, CGResultCallback<CGLoginSession> callback);
    String getPendingEmailBindOrLoginFpid();

    /**
     * Has two abstract methods, so it is not a functional interface and cannot be written as a
     * lambda; implementers must provide both the success and the error path.
     */
    public interface TokenCallBack {

        public void onTokenCallBackSuccess(String token);

        void onTokenCallBackError(CGError error);
    }


}
