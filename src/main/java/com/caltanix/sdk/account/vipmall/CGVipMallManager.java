package com.caltanix.sdk.account.vipmall;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Ties a VIP mall session to the logged-in account: the session id goes with the fpid to the
 * VIP mall's set-session path (account config "mobile_vip_mall_domain" and
 * "mobile_vip_mall_set_session_info_path"). The outcome reaches the game through
 * {@link CGAccount.Delegate#onAuthorizeVipMallUserCallback}, with a null error on success.
 */
public class CGVipMallManager {

    private static final String LOG_TAG = "CGVipMallManager";
    /**
     * This is created eagerly when the class loads, so getInstance never returns null.
     */
    private static final CGVipMallManager instance = new CGVipMallManager();

    private CGVipMallManager() {
    }

    /**
     * Returns the manager.
     */
    public static CGVipMallManager getInstance() {
        return instance;
    }

    /**
     * Authorizes the VIP mall session in the bean for the logged-in account. Fails without a
     * request when the session is missing, the VIP mall is not configured or no user is logged
     * in.
     */
    public void authorizeVipMallUser(AuthorizeVipMallUserBean bean) {
        log(CGLog.LogLevel.d, "authorizeVipMallUser session:" + (bean != null ? bean.session : null));
        // The checks run in this order: input, then config, then login. Each failure reports
        // through the delegate and returns before any request is sent.
        if (bean == null || TextUtils.isEmpty(bean.session)) {
            callback(CGAccountError.CGVipMallSetSessionError());
            return;
        }
        CGAccountGlobalPresenter presenter = CGAccountGlobalPresenter.getInstance();
        if (TextUtils.isEmpty(presenter.vipMallDomain) || TextUtils.isEmpty(presenter.vipMallSetSessionInfoPath)) {
            callback(CGError.CGUnConfiguredFPCS);
            return;
        }
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            callback(CGError.UserNotLoggedIn);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("session_id", bean.session);
        // This is the fpid of the logged-in user; the login check above makes sure there is one.
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("game_id", ContextConstantUtils.getGameId());
        // Domain and path are joined with no separator added. For example, a domain without a
        // trailing slash needs a path that starts with "/".
        RequestHelper.requestUrlReturnCode(params, presenter.vipMallDomain + presenter.vipMallSetSessionInfoPath,
                new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The response data is ignored; reaching onSuccess alone counts as
                        // success.
                        callback(null);
                    }

                    @Override
                    public void onError(CGError error) {
                        callback(error);
                    }
                });
    }

    /**
     * Every outcome ends here, with a null error meaning success. When no delegate is set, the
     * result is only logged.
     */
    private void callback(CGError error) {
        log(error == null ? CGLog.LogLevel.d : CGLog.LogLevel.e,
                "authorizeVipMallUser result:" + (error != null ? error.toJsonString() : "success"));
        CGAccount.Delegate delegate = CGAccountGlobalPresenter.getInstance().getDelegate();
        if (delegate != null) {
            delegate.onAuthorizeVipMallUserCallback(error);
        }
    }

    /**
     * Every VIP mall log goes through the account module's terminal log under this class's tag.
     */
    private static void log(CGLog.LogLevel level, String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(level).logs(message).build());
    }
}
