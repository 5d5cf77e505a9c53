// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (Facebook Login, a sign-in service, not rebuilt
// here). It opens no screen: a login signs in the account that the device's user picks (setUserChoice, called by the
// host's DeviceUser or a test), with a new token made for that account, or is cancelled when the user picked none.
// Each token is kept with the user it was made for, so that the passport stand-in can check it as Facebook would
// (userOfToken).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Signs the user in to Facebook and out again.
 */
public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();
    private static volatile String userChoice;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    /** @return the login manager */
    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the callback of the logins that follow.
     *
     * @param callbackManager the app's callback manager
     * @param callback        the callback
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored here; in the Facebook SDK, results reach the callback
        // only through it.
        this.callback = callback;
    }

    /**
     * Opens the login: the user signs in with the account they pick, or cancels; the registered callback hears it
     * on the main thread.
     *
     * @param activity    the activity the login opens over
     * @param permissions the read permissions asked for
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String account = userChoice;
        FacebookCallback<LoginResult> listener = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account == null) {
                AccessToken.setCurrentAccessToken(null);
                listener.onCancel();
                return;
            }
            String userId = "10" + (account.hashCode() & 0x7fffffffL);
            AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId);
            ISSUED.put(token.getToken(), userId);
            AccessToken.setCurrentAccessToken(token);
            listener.onSuccess(new LoginResult(token));
        });
    }

    /** Signs the user out. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The account the device's user signs in with when a login opens.
     *
     * @param accountName the account, or null for none (a login is then cancelled)
     */
    public static void setUserChoice(String accountName) {
        userChoice = accountName;
    }

    /**
     * @param token a token string
     * @return the Facebook user it was made for, or null when it was never handed out
     */
    public static String userOfToken(String token) {
        return token == null ? null : ISSUED.get(token);
    }
}
