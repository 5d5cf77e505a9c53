/*
 * Declares the contract an account implementation fulfils. It covers setup through setDelegate and
 * initialize, the login, logout, register, bind and password flows, a session query, and
 * forwarding of Android lifecycle, activity result and permission callbacks. The email
 * verification methods at the end have empty default bodies. An implementation that does not
 * override them therefore does nothing and never invokes the callback it is given.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public interface CGAccountInterface {

    public void setDelegate(CGAccount.Delegate delegate);

    /**
     * Declared to throw Exception, so callers must handle a configuration that fails to apply.
     */
    public void initialize(JSONObject config) throws Exception;

    public void setAccountInfoCallback(CGAccount.AccountInfoCallback callback);

    public void login(CGAccountType accountType);

    public void login(CGAccountType accountType, Map<String, String> otherParams);

    /**
     * The no-argument login and bind overloads take no account type, so the implementation decides
     * which type to use.
     */
    public void login();

    public void logout();

    /**
     * Interface methods are implicitly public, so this is as visible as the ones marked public.
     */
    void register(String id, String password);

    public void registerMobile(MobileLoginBean registerBean);

    public void loginMobile(String username, String password, String loginType);

    public void bind(CGAccountType bindAccountType);

    public void tryBindElseLogin(CGAccountType info);

    /**
     * Takes the raw fpid and session id instead of a CGAccountType.
     */
    public void tryBindElseLoginCgid(String fpid, String sessionId);

    public void verifyLoginAccountSocialBinding(CGAccountType type, CGCallback callback);

    public void bind();

    public void getAccountInfo(CGAccount.AccountInfoCallback callback);

    public void resetPassword(String account);

    /**
     * Hosts forward their Activity lifecycle events through onStart, onResume, onPause, onStop and
     * onDestroy.
     */
    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

    public boolean isUserLoggedIn();

    public void showUserCenter();

    public CGSessionBase getSession();

    /**
     * These two pass through the Activity's result and permission callbacks with their arguments
     * unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public void onStart();

    public void bindSocialInfo(boolean deviceToAccount);

    public void bind(CGAccountType accountType, Map<String, String> otherParams);

    public void sendSmsCode(String phoneNumber, String areaCode, String bizType);

    public void bindMobile(MobileLoginBean bindBean);

    public void resetMobilePassword(MobileLoginBean loginBean);

    public void loginWithPGSPrior();

    public void confirmLogin(boolean needConfirm);

    public void countryCallingCode();

    public void createNewExpressAccount();

    public void userOnlineMonitor(boolean isActive);

    public void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback);

    public void bindOrLoginWithConfirm(CGAccountType fromAccountType);

    /**
     * Each default method from here on has an empty body, so its callback is never called unless
     * an implementation overrides it.
     */
    default void requestBindEmailVerificationCode(String email, int operation, CGResultCallback<Void> callback) {}

    default void bindWithEmailCode(String email, String verificationCode) {}

    default void emailAgainConfirmLogin(boolean needConfirm) {}

    default void requestBindOrLoginEmailVerificationCode(String email, int isConfirmChange, CGResultCallback<Void> callback) {}

    default void bindOrLoginWithEmailCode(String email, String verificationCode) {}

    default void bindOrLoginWithAgainConfirmLoginEmailCode(String email, String fpid) {}

    /**
     * The only email method whose callback carries a JSONObject; the others that take a callback
     * use CGResultCallback<Void>.
     */
    default void requestDeleteAccountEmailVerificationCode(String email, int operation, CGResultCallback<JSONObject> callback) {}

    default void requestLoginEmailVerificationCode(String email, int isConfirmChange, CGResultCallback<Void> callback) {}

    default void loginWithEmailCode(String email, String verificationCode) {}

}
