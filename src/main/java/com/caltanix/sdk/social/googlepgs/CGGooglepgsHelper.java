/*
 * Signs the player in to Google Play Games and answers with the player id and a server auth code.
 * login asks the sign-in client to sign in, while userUpdate only checks whether the player is
 * already authenticated. Both record the outcome in the shared authenticated flag and, on success,
 * continue through answerPlayer. answerPlayer chains two asynchronous tasks, the current player id
 * and then server-side access for serverClientId, and builds the profile only when both succeed.
 * Each failure logs and calls the callback's onError.
 */
package com.caltanix.sdk.social.googlepgs;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.CGSocial;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Google Play Games adapter of the social module: signs the player in to Play Games and answers with the player id
 * ("uid") and a server auth code for the game's server client ("auth_code", also sent as the platform token).
 */
public class CGGooglepgsHelper extends BaseSocialHelper {

    private static final String LOG_TAG = "CGGooglepgsHelper";
    private static final CGGooglepgsHelper instance = new CGGooglepgsHelper();

    /**
     * Read in initialize; getString throws when "server_client_id" is missing, and that throw
     * leaves helperInitialized false.
     */
    private String serverClientId;
    /**
     * Last known authentication outcome, written by completion listeners; volatile so a listener's
     * write is seen by later reads on other threads.
     */
    private volatile boolean authenticated;

    /**
     * @return the helper
     */
    public static CGGooglepgsHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        serverClientId = config.getString("server_client_id");
        helperInitialized = true;
    }

    @Override
    public void login(final CGCallback callback) {
        final GamesSignInClient client = PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity());
        // A failed sign-in task and an unauthenticated result are both reported as
        // GoogleSignInUserCancel.
        client.signIn().addOnCompleteListener(task -> {
            authenticated = isAuthenticated(task);
            if (!authenticated) {
                fail(callback, CGError.GoogleSignInUserCancel);
                return;
            }
            answerPlayer(client, callback);
        });
    }

    /**
     * Play Games keeps the device signed in (its v2 SDK has no sign-out), so there is nothing to end here.
     */
    @Override
    public void logout() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGSocial.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("logout: Play Games stays signed in on the device").build());
    }

    @Override
    public boolean isUserLoggedIn() {
        final Task<AuthenticationResult> task = PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity()).isAuthenticated();
        task.addOnCompleteListener(t -> authenticated = isAuthenticated(t));
        // Cannot wait on the task, so it uses the fresh result only if the check has already
        // completed; otherwise it returns the cached flag. For example, the first call after start
        // returns false while the check is pending, and a later call returns true once the
        // listener has stored the result.
        return task.isComplete() ? isAuthenticated(task) : authenticated;
    }

    @Override
    public void userUpdate(CGCallback callback) {
        final GamesSignInClient client = PlayGames.getGamesSignInClient(ContextConstantUtils.getCurrentActivity());
        // Checks the existing authentication only, so no sign-in is started here.
        client.isAuthenticated().addOnCompleteListener(task -> {
            authenticated = isAuthenticated(task);
            if (!authenticated) {
                fail(callback, CGError.GoogleCurrentPersonIsNull);
                return;
            }
            answerPlayer(client, callback);
        });
    }

    private static boolean isAuthenticated(Task<AuthenticationResult> task) {
        // getResult is reached only after isSuccessful, because reading the result of a failed
        // task throws.
        return task.isSuccessful() && task.getResult().isAuthenticated();
    }

    private void answerPlayer(final GamesSignInClient client, final CGCallback callback) {
        PlayGames.getPlayersClient(ContextConstantUtils.getCurrentActivity()).getCurrentPlayerId().addOnCompleteListener(player -> {
            if (!player.isSuccessful()) {
                fail(callback, CGError.GoogleCurrentPersonIsNull);
                return;
            }
            // Server access is requested only after the player id succeeded; false asks for no
            // refresh token.
            client.requestServerSideAccess(serverClientId, false).addOnCompleteListener(code -> {
                if (!code.isSuccessful()) {
                    fail(callback, CGError.GoogleGetAccessTokenFailed);
                    return;
                }
                // The auth code goes both into the token argument and into the extra params under
                // "auth_code".
                SocialUser user = new SocialUser(player.getResult(), null, null, null, null, code.getResult());
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("auth_code", code.getResult());
                user.setExtraParams(extra);
                callback.onSuccess(user.toJson());
            });
        });
    }

    /**
     * Static and takes the callback explicitly, because each request's listeners capture their own
     * callback.
     */
    private static void fail(CGCallback callback, CGError error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGSocial.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e)
                .errorCode(error.getErrCode()).logs("Play Games sign-in: " + error.toJsonString()).build());
        callback.onError(error);
    }
}
