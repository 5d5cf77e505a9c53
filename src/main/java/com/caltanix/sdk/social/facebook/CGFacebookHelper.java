/*
 * Signs the player in with Facebook Login and reports purchases to Facebook's app events.
 * initialize registers one result callback with the login manager. login stores the caller's
 * callback in loginCallback and then starts the login. The registered callback later answers that
 * stored callback with the token's user id and token, or fails it. userUpdate instead reads the
 * current access token directly and never starts a login. There is one shared instance, so a
 * second login started before the first finishes replaces the stored callback.
 */
package com.caltanix.sdk.social.facebook;

import android.os.Bundle;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.CGSocial;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Facebook adapter of the social module: Facebook Login for the account module (the profile carries "uid" and
 * "access_token") and the purchase log that the payment module sends to Facebook.
 */
public class CGFacebookHelper extends BaseSocialHelper {

    private static final String LOG_TAG = "CGFacebookHelper";
    private static final CGFacebookHelper instance = new CGFacebookHelper();

    /**
     * Facebook Login delivers its results through this manager; it is created once with the
     * instance, so the registration made in initialize stays bound to it.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * The callback of the most recent login call; it is null until login runs, and success, cancel
     * and error all answer it.
     */
    private CGCallback loginCallback;

    /**
     * @return the helper
     */
    public static CGFacebookHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) {
        // Cancel and error map to different CGError codes, so the caller can tell a player backing
        // out from a failed login.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                answer(loginCallback, result.getAccessToken());
            }

            @Override
            public void onCancel() {
                fail(CGError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException error) {
                fail(CGError.FacebookLoginFailed);
            }
        });
        helperInitialized = true;
    }

    @Override
    public void login(CGCallback callback) {
        loginCallback = callback;
        // Only the public_profile read permission is requested; the answer needs nothing beyond
        // the token's user id and token string.
        LoginManager.getInstance().logInWithReadPermissions(ContextConstantUtils.getCurrentActivity(), Collections.singletonList("public_profile"));
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public boolean isUserLoggedIn() {
        return AccessToken.isCurrentAccessTokenActive();
    }

    @Override
    public void userUpdate(CGCallback callback) {
        // Without an active token, this fails at once with FacebookNotLoggedIn instead of
        // prompting the player.
        if (!AccessToken.isCurrentAccessTokenActive()) {
            callback.onError(CGError.FacebookNotLoggedIn);
            return;
        }
        answer(callback, AccessToken.getCurrentAccessToken());
    }

    /**
     * Logs a purchase to Facebook (called by the payment module by reflection).
     *
     * @param amount   the price, e.g. "0.99"
     * @param currency its ISO 4217 code
     * @param params   more about the purchase
     */
    public void logPurchase(String amount, String currency, HashMap<String, String> params) {
        Bundle parameters = new Bundle();
        // Every entry of params becomes a string parameter; params must not be null or the loop
        // throws.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            parameters.putString(entry.getKey(), entry.getValue());
        }
        // A non-numeric amount makes the BigDecimal constructor throw, and an unknown code makes
        // Currency.getInstance throw, before anything is sent or logged. A valid amount such as
        // "0.99" keeps its exact decimal value.
        AppEventsLogger.newLogger(ContextConstantUtils.getActiveContext()).logPurchase(new BigDecimal(amount), Currency.getInstance(currency), parameters);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGSocial.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                .logs(String.format("logPurchase %s %s", amount, currency)).build());
    }

    private static void answer(CGCallback callback, AccessToken token) {
        // Passes the token's user id and token string, with null for the other four constructor
        // arguments.
        callback.onSuccess(new SocialUser(token.getUserId(), null, null, null, null, token.getToken()).toJson());
    }

    /**
     * Fails loginCallback rather than a passed-in callback, so it only suits the login flow;
     * userUpdate reports its error directly.
     */
    private void fail(CGError error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGSocial.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e)
                .errorCode(error.getErrCode()).logs("Facebook login: " + error.toJsonString()).build());
        loginCallback.onError(error);
    }
}
