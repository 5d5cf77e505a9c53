/*
 * Runs the account-removal flow for both the global and the CN service. It queries removal status,
 * builds the list of usable social accounts, verifies identity by social login or an express
 * shortcut, and requests email codes. It also submits, revokes and CN-removes accounts and checks
 * identity cards. Each request goes through RequestHelper.requestUrlErrorDataReceived with a
 * parameter map that ends in session_key. Replies update the static removeStatusCode,
 * removeStatusCodeGeneral and detailInfo, which are mirrored into LocalStorageUtils. Results then
 * reach the delegate, posted to the main thread by runInMain, or a RemovalCallBack invoked
 * directly. requestAvailableSocialList must run before social verification or email-code requests,
 * and removeAccount and revokeAccountRemoval check the stored general status, so a status query
 * should come first.
 */
package com.caltanix.sdk.account.removal.global;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.removal.AccountRemovalBean;
import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGAccountRemovalInterface;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.CGRemoveAccountDelegate;
import com.caltanix.sdk.account.removal.cn.CGAccountRemovalCNInterface;
import com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcessData;
import com.caltanix.sdk.account.removal.cn.OnClickUserCenterDeleteAction;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Account deletion related API class
 */
public class CGRemoveAccountManager implements CGAccountRemovalInterface {

    /**
     * Tag passed both to terminal debug logging and to every report builder created in
     * reportToRum.
     */
    private static final String LOG_TAG = "CGRemoveAccountManager";
    /**
     * Cache the key of the status code
     */
    public static final String REMOVE_STATUS_CODE = "remove_status_code";
    /**
     * Serves two roles: the LocalStorageUtils key for the raw general status int, and the
     * top-level field name that updateAccountRemovalStatus reads from flat revoke and CN-removal
     * responses. REMOVE_STATUS_CODE plays the same two roles for the other code.
     */
    public static final String REMOVE_STATUS_CODE_GENERAL = "remove_status_code_general";
    /**
     * In-memory general status shared by every instance method. The update methods and
     * clearAccountStatus write it. removeCNAccount gates on this field, while removeAccount and
     * revokeAccountRemoval gate on the stored int instead. It starts as Unknown and is never
     * loaded back from storage in this class.
     */
    public static CGAccountRemoveGeneralStatus removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.Unknown;
    /**
     * Sentinel -99 used as the optInt default when a code is missing, and as the reset value
     * written to memory and storage on logout.
     */
    public static final int REMOVE_STATUS_UNKNOWN = -99;
    /**
     * In-memory removal status code, kept in step with the value stored under REMOVE_STATUS_CODE
     * whenever a response carries it.
     */
    public static int removeStatusCode = REMOVE_STATUS_UNKNOWN;

    /**
     * Response keys of the status code
     */
    public static final String REMOVE_STATUS_KEY = "code";
    /**
     * Field names inside the nested remove_user_global (global) and remove_user (CN) objects; flat
     * responses use the REMOVE_STATUS_CODE* names instead.
     */
    public static final String REMOVE_STATUS_GENERAL_KEY = "code_general";
    /**
     * Attached as the error extra when the checkIDCard request fails, so the caller can show it
     * directly.
     */
    public static final String TIP_CHECK_FAIL = "身份校验失败，请重新验证";
    public static final String TIP_REMOVE_FAIL = "删除账号失败";

    /**
     * List of supported third-party account types
     */
    private List<CGAccountType> mAvailableSocialList = new ArrayList<>();

    /**
     * The update methods replace this with a new instance instead of mutating it, so a reference
     * obtained earlier from getAccountRemovalDetailInfo keeps the old values. clearDetailInfo, by
     * contrast, clears the current instance in place.
     */
    public static CGAccountRemovalDetailInfo detailInfo = new CGAccountRemovalDetailInfo();

    /**
     * Created at class load on the main looper. runInMain posts to it, so delegate callbacks
     * always run later on the main thread, even when the caller is already on it.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * CN-only handler for continuing removal and reloading the user center; it can be assigned
     * only once through setAccountDeletionCNInterface.
     */
    private CGAccountRemovalCNInterface accountDeletionCNInterface;

    /**
     * Private constructor plus the holder class below: the instance is built when getInstance
     * first touches SingleTon, and class initialisation runs once, so all callers share one
     * object.
     */
    private CGRemoveAccountManager(){}
    private static class SingleTon{
        private static final CGRemoveAccountManager instance = new CGRemoveAccountManager();
    }

    /**
     * Set the callback interface for deleting an account separately for the Chinese version
     * @param accountDeletionCNInterface The callback interface for deleting accounts in the Chinese version
     */
    public void setAccountDeletionCNInterface(CGAccountRemovalCNInterface accountDeletionCNInterface) {
        // Only the first non-null value sticks and later calls are ignored. Passing null while
        // still unset changes nothing, so a later call can still install a handler.
        if (this.accountDeletionCNInterface == null){
            this.accountDeletionCNInterface = accountDeletionCNInterface;
        }
    }

    /**
     * Continue deleting account, only used in Chinese version
     *
     * @param data CGSRemoveAccountProcessData Verification data for deleting accounts in the Chinese version
     */
    public void continueDeleteAccountProcess(CGSRemoveAccountProcessData data){
        // Stays null when the CN interface handles the call, so the delegate receives a null error
        // on success. The delegate is called directly here, not through runInMain, so it runs on
        // the caller's thread.
        CGError error = null;
        // A logged-out user is rejected before the CN interface is consulted, and the delegate
        // gets UserNotLoggedIn with the current user id.
        if (!CGAccount.getInstance().isUserLoggedIn()){
            error = CGError.UserNotLoggedIn;
            reportToRum("continueDeleteAccountProcess error:"+error.toJsonString(), null, null);
            if (delegate!=null)
                delegate.onUserAccountDeleteProcessUICallback(error, ContextConstantUtils.getUserId());
            return;
        }
        if (accountDeletionCNInterface!=null){
            accountDeletionCNInterface.continueDeleteAccountProcess(data);
        }else {
            // No CN interface installed, so the delegate below is told the method is not
            // implemented.
            error = CGError.CGMethodNotImplemented;
        }
        if (delegate!=null)
            delegate.onUserAccountDeleteProcessUICallback(error, ContextConstantUtils.getUserId());
    }

    /**
     * Reload the DD user center, only used in Chinese version
     */
    public void reloadDDUserCenter() {
        // Silently does nothing when no CN interface has been set.
        if (accountDeletionCNInterface != null){
            accountDeletionCNInterface.reloadDDUserCenter();
        }
    }

    /**
     * Make sure the method is executed on the main thread
     *
     * @param _do runnable
     */
    public static void runInMain(Runnable _do) {
        // Posts rather than runs, so the runnable executes on a later main-loop pass; the boolean
        // result of post is ignored.
        if (handler != null) {
            handler.post(_do);
        }
    }

    /**
     * Returns the single shared manager; all state except the static fields lives on this one
     * object.
     */
    public static CGRemoveAccountManager getInstance(){
        return SingleTon.instance;
    }

    /**
     * Target of all UI callbacks. It may be replaced or cleared at any time, which is why every
     * posted runnable checks it again before calling.
     */
    private CGRemoveAccountDelegate delegate;

    /**
     * Set the callback interface of CGRemoveAccountDelegate
     *
     * @param delegate {@link CGRemoveAccountDelegate}
     */
    @Override
    public void setRemoveAccountDelegate(CGRemoveAccountDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Get the callback interface of CGRemoveAccountDelegate
     *
     * @return {@link CGRemoveAccountDelegate}
     */
    public CGRemoveAccountDelegate getDelegate() {
        return delegate;
    }

    /**
     * Update deletion status
     *
     * @param json Remove status field
     */
    private void updateAccountRemovalUserStatus(JSONObject json) {
        // Global replies nest the status under remove_user_global. If it is absent, both in-memory
        // statuses reset to unknown, but stored values and detailInfo are left untouched.
        JSONObject data = json.optJSONObject("remove_user_global");
        if (data == null) {
            removeStatusCode = REMOVE_STATUS_UNKNOWN;
            removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.Unknown;
            return;
        }
        // Example: {"remove_user_global":{"code":3,"code_general":1}} sets removeStatusCode to 3
        // and saves 3; a missing code becomes -99 and is saved as -99 too.
        removeStatusCode = data.optInt(REMOVE_STATUS_KEY,REMOVE_STATUS_UNKNOWN);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE, removeStatusCode);
        // The raw int is stored, not the enum, so later LocalStorageUtils.retrieveInt calls can
        // rebuild the status with getStatusFromInt.
        int tmp = data.optInt(REMOVE_STATUS_GENERAL_KEY,REMOVE_STATUS_UNKNOWN);
        removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.getStatusFromInt(tmp);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE_GENERAL, tmp);

        // Detail times are read from the same nested object, so the status and the detail always
        // come from one response.
        updateGlobalAccountRemovalDetail(data);
    }

    /**
     * Update deletion status
     *
     * @param json  Remove status field
     */
    private void updateAccountRemovalStatus(JSONObject json) {
        // Reads flat top-level keys. Each code is updated only when its key is present, so a
        // response carrying only one of them leaves the other's memory and storage value as it
        // was.
        if (json.has(REMOVE_STATUS_CODE)) {
            removeStatusCode = json.optInt(REMOVE_STATUS_CODE, REMOVE_STATUS_UNKNOWN);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE, removeStatusCode);
        }

        if (json.has(REMOVE_STATUS_CODE_GENERAL)) {
            int tmp = json.optInt(REMOVE_STATUS_CODE_GENERAL, REMOVE_STATUS_UNKNOWN);
            removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.getStatusFromInt(tmp);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, tmp);
        }
    }

    /**
     * Clear detailed information on deleting accounts
     */
    private void clearDetailInfo() {
        // Clears in place; detailInfo is never set to null in this class, so the guard only
        // protects against outside assignment of the public field.
        if (detailInfo != null){
            detailInfo.clear();
        }
    }

    /**
     * Updates the account details except for the CN service
     *
     * @param data The detailed information used to create account deletion data
     */
    public void updateGlobalAccountRemovalDetail(JSONObject data){
        // A null object clears the existing detail rather than replacing it with a fresh empty
        // one.
        if (data == null){
            clearDetailInfo();
            return;
        }
        // Times are copied as raw server strings with "0" when absent, unlike the CN path, which
        // reformats them through utcToTime. The durations default to 0 through optInt.
        detailInfo = new CGAccountRemovalDetailInfo();
        detailInfo.applicationTime = data.optString("application_time", "0");
        detailInfo.deleteTime = data.optString("delete_time", "0");
        detailInfo.surplusTime = data.optInt("surplus_time");
        detailInfo.delayTime = data.optInt("delay_time");
    }

    /**
     * Update status fields, CN service only
     *
     * @param data Remove status field
     */
    public void updateCNAccountRemovalStatus(JSONObject data) {
        // CN variant that reads the nested-object keys code and code_general. Like the flat
        // variant, each is applied only when present, and a null object changes nothing.
        if (data == null){
            return;
        }
        if (data.has(REMOVE_STATUS_KEY)) {
            removeStatusCode = data.optInt(REMOVE_STATUS_KEY,REMOVE_STATUS_UNKNOWN);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE, removeStatusCode);
        }

        if (data.has(REMOVE_STATUS_GENERAL_KEY)) {
            int tmp = data.optInt(REMOVE_STATUS_GENERAL_KEY,REMOVE_STATUS_UNKNOWN);
            removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.getStatusFromInt(tmp);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE_GENERAL, tmp);
        }
    }

    /**
     * Create an account deletion data based on the detailed information of the account deletion
     */
    public void updateCNAccountRemovalDetail(JSONObject jsonObject){
        // A null object keeps the previous detailInfo, unlike updateGlobalAccountRemovalDetail,
        // which clears it.
        if (jsonObject == null)
            return;
        // Assigned before parsing, so if utcToTime throws, detailInfo keeps the fields set before
        // the failure and defaults for the rest.
        detailInfo = new CGAccountRemovalDetailInfo();
        try {
            // application_time
            if (jsonObject.has("application_time")){
                // application_time wins when both keys exist. The ts_date fallback is parsed with
                // a date-only pattern, so it must not contain a time part.
                detailInfo.applicationTime = utcToTime(jsonObject.optString("application_time"), null);
            } else if (jsonObject.has("ts_date")){
                detailInfo.applicationTime = utcToTime(jsonObject.optString("ts_date"), "yyyy-MM-dd");
            }
            if (jsonObject.has("delete_time"))
                // delete_time
                detailInfo.deleteTime = utcToTime(jsonObject.optString("delete_time"), null);
            // surplus_time
            if (jsonObject.has("surplus_time"))
                detailInfo.surplusTime = jsonObject.optInt("surplus_time");
            // delay_time
            if (jsonObject.has("delay_time"))
                detailInfo.delayTime = jsonObject.optInt("delay_time");

        } catch (Exception e){
            // Parse failures are only logged at debug level; callers are not told and the partly
            // filled detail stays in place.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CGAccountRemovalDetailInfo createInfoFormString:%s", e.getMessage()));
        }
    }

    /**
     * Returns the live static object; the next update assigns a new instance rather than changing
     * this one.
     */
    public CGAccountRemovalDetailInfo getAccountRemovalDetailInfo(){
        return detailInfo;
    }

    /**
     * Observer stored for other parts of the SDK; nothing in this class reads it.
     */
    public OnClickUserCenterDeleteAction onClickUserCenterDeleteAction;

    public void setRemoveProcessObserver(OnClickUserCenterDeleteAction action) {
        this.onClickUserCenterDeleteAction = action;
    }

    /**
     * Nulling the list makes later social verification and email-code requests fail with
     * AccountTypeError until requestAvailableSocialList runs again. The Express path, however,
     * accepts a null list.
     */
    public void logout(){
        mAvailableSocialList = null;
        clearAccountStatus();
        clearDetailInfo();
    }

    /**
     * Resets storage as well as memory, so the next removeAccount or revokeAccountRemoval reads
     * -99 from storage instead of the default they pass to retrieveInt.
     */
    public void clearAccountStatus(){
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE, REMOVE_STATUS_UNKNOWN);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, REMOVE_STATUS_UNKNOWN);
        removeStatusCode = REMOVE_STATUS_UNKNOWN;
        removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.Unknown;
    }

    /**
     * Shorthand for a debug-level report with no parameters and no error.
     */
    public void reportToRum(String message){
        reportToRum(message, null, null);
    }

    /**
     * Every message gets the QA tag prefix. The sub-module starts as global and is set again to CN
     * when IS_CHINA.
     */
    public void reportToRum(String message, String params, CGError error){
        String tag = "[RemoveAccount-QA] ";
        message = tag + message;
        CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .subModule(CGNormalReportLog.GLOBAL_MODULE);
        if (ContextConstantUtils.IS_CHINA)
            builder.subModule(CGNormalReportLog.CN_MODULE);
        // An error raises the level to error, appends the error JSON to the message and records
        // its code on the report.
        if (error!=null){
            message += ", error:"+error.toJsonString();
            logLevel = CGLog.LogLevel.e;
            builder.errorCode(error.getErrCode());
        }
        // Event params are attached only when non-empty; callers pass paramsForLog output or null.
        if (!TextUtils.isEmpty(params)){
            builder.eventParams(params);
        }
        builder.logLevel(logLevel).logs(message);
        LogUtil.terminal(builder.build());
    }

    /**
     * Request params as text for reporting, without session, token and identity values
     */
    private static String paramsForLog(HashMap<String, String> params) {
        // Works on a copy so the map still used by the pending request keeps all its entries.
        // Removing an absent key is a no-op, and the result is HashMap's {key=value, ...} text.
        HashMap<String, String> copy = new HashMap<>(params);
        copy.remove("session_key");
        copy.remove("access_token");
        copy.remove("access_token_secret");
        copy.remove("auth_code");
        copy.remove("name");
        copy.remove("id_card");
        copy.remove("mobile");
        return copy.toString();
    }

    /**
     * Trigger the displayed callback, deleting the result of the query
     *
     * @param fpid                     id
     * @param accountRemoveGeneralStatus Delete the status used by the international version
     * @param accountRemoveStatus        Status of Chinese version of deletion
     * @param error                   CGError
     */
    public void onRequestAccountRemovalStatusCallback(
            final String fpid,
            final CGAccountRemoveGeneralStatus accountRemoveGeneralStatus,
            final int accountRemoveStatus,
            final CGError error) {
        // The outer check avoids posting at all when nobody listens. The inner check re-reads the
        // delegate at run time, since it may have been cleared between post and execution.
        if (this.delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null)
                        delegate.onRequestAccountRemovalStatusCallback(fpid,accountRemoveGeneralStatus, accountRemoveStatus,error);
                }
            });
        }
    }

    /**
     * Query the current account's deletion status
     */
    @Override
    public void requestAccountRemovalStatus() {
        // Called from the public API and reports its outcome only through the delegate via
        // onRequestAccountRemovalStatusCallback.
        reportToRum("requestAccountRemovalStatus start request", null, null);
        // When logged out, the failure is reported with getUserId and unknown statuses and no
        // request is sent.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("requestAccountRemovalStatus error:"+error.toJsonString(), null, null);
            onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, error);
            return;
        }
        // The login check above is what allows the session to be used without a null check.
        CGSessionBase session = CGAccount.getInstance().getSession();
        final CGAccountType accountType = session.getAccountType();
        final String fpid = session.getFpid();
        final HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpid);
        params.put("method", "get_account_info");
        // Only social accounts add social_type. "fb" is sent as "fb-business", the same mapping
        // mapPlatform applies, and any other platform value is sent unchanged.
        if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())){
            final String tmp = accountType.getSocialPlatform();
            params.put("social_type", tmp.equals("fb") ? "fb-business" : tmp);
            // platform_name is optional and sent only when the session has a non-empty value.
            String platformName = session.getSnsName();
            if (!TextUtils.isEmpty(platformName))
                params.put("platform_name", platformName);
        }

        params.put("session_key", ContextConstantUtils.getSessionKey());
        // On success, setAccountRemovalStatus parses the reply, updates state and fires the
        // delegate, so no callback is needed here.
        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                reportToRum("requestAccountRemovalStatus:"+jsonObj, paramsForLog(params), null);
                setAccountRemovalStatus(jsonObj);
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject jsonObject) {
                // The failure callback uses the session fpid captured above, while the logged-out
                // path uses getUserId.
                reportToRum("requestAccountRemovalStatus error:"+error.toJsonString(),paramsForLog(params), error);
                onRequestAccountRemovalStatusCallback(fpid, CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, error);
            }
        });
    }

    /**
     * Set the deletion status of a CN account
     *
     * @param json Remove status field
     */
    public void setCNAccountRemovalStatus(JSONObject json) {
        // Parses only the CN remove_user object without notifying the delegate. If remove_user is
        // missing, both update methods receive null and change nothing.
        if (json!=null){
            // Obtain account status data
            JSONObject userJsonObj = json.optJSONObject("remove_user");
            updateCNAccountRemovalStatus(userJsonObj);
            // Update account deletion data
            updateCNAccountRemovalDetail(userJsonObj);
        }
    }

    /**
     * Set the deletion status based on the return value characteristics of the CN and Europe services, and call back the delegate method when the result is returned
     *
     * @param json Remove status field
     */
    public void setAccountRemovalStatus(JSONObject json) {

        // The CN reply nests status in remove_user. Local copies defaulting to -99 feed the
        // callback, so an absent object reports -99 codes even if the static fields hold earlier
        // values.
        if (ContextConstantUtils.IS_CHINA) {
            // Obtain account status data
            JSONObject userJsonObj = json.optJSONObject("remove_user");
            int userStatus = REMOVE_STATUS_UNKNOWN;
            int accountStatus = REMOVE_STATUS_UNKNOWN;
            if (userJsonObj != null) {
                userStatus = userJsonObj.optInt(REMOVE_STATUS_KEY,REMOVE_STATUS_UNKNOWN);
                accountStatus = userJsonObj.optInt(REMOVE_STATUS_GENERAL_KEY,REMOVE_STATUS_UNKNOWN);
                // The static fields and storage are updated only for keys actually present,
                // independently of the local copies used for the callback.
                updateCNAccountRemovalStatus(userJsonObj);
                // Update account deletion data
                updateCNAccountRemovalDetail(userJsonObj);
            }
            reportToRum(String.format("requestAccountRemovalStatus IS_CHINA：%s,userStatus:%s,accountStatus:%s",
                    ContextConstantUtils.IS_CHINA,userStatus,accountStatus), null, null);
            // The general status goes to the delegate through getStatusFromInt and the plain code
            // as an int; the error is always null on this success path.
            onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(),CGAccountRemoveGeneralStatus.getStatusFromInt(accountStatus), userStatus, null);
            return;
        }

        // The global path updates the static fields first and then reports them, so a missing
        // remove_user_global object results in unknown statuses.
        updateAccountRemovalUserStatus(json);
        reportToRum(String.format("requestAccountRemovalStatus IS_CHINA：%s,userStatus:%s,accountStatus:%s",
                ContextConstantUtils.IS_CHINA,removeStatusCode,removeStatusCodeGeneral), null, null);
        onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(),removeStatusCodeGeneral, removeStatusCode, null);
    }


    /**
     * Triggers the revocation of the delete callback.
     *
     * @param accountRemovalBean AccountRemovalBean
     */
    public void onRevokeAccountRemovalCallback(final AccountRemovalBean accountRemovalBean) {
        // A null bean drops the callback entirely; the delegate is again re-checked inside the
        // posted runnable.
        if (delegate != null && accountRemovalBean != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null)
                        delegate.onRevokeAccountRemovalCallback(accountRemovalBean.fpid, accountRemovalBean.accountRemoveGeneralStatus, accountRemovalBean.accountRemoveStatus, accountRemovalBean.error);
                }
            });
        }
    }

    /**
     * Request to revoke the deleted account
     *
     */
    @Override
    public void revokeAccountRemoval() {
        // The CN build rejects revocation immediately and reports CGMethodNotImplemented to the
        // delegate without any request.
        if (ContextConstantUtils.IS_CHINA){
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("revokeAccountRemoval start Request ,But the Chinese version does not support it :"+error.toJsonString(), null, CGError.ParamsError);
            AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
            accountRemovalBean.fpid = ContextConstantUtils.getUserId();
            accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            accountRemovalBean.accountRemoveStatus = REMOVE_STATUS_UNKNOWN;
            accountRemovalBean.error = error;
            onRevokeAccountRemovalCallback(accountRemovalBean);
            return;
        }
        reportToRum("revokeAccountRemoval: start request", null, null);
        // Runs the callback-based overload and forwards its bean to the delegate on the main
        // thread.
        revokeAccountRemoval(new RemovalCallBack() {
            @Override
            public void callback(AccountRemovalBean result) {
                onRevokeAccountRemovalCallback(result);
            }
        });
    }


    /**
     * Request to revoke the deleted account
     *
     * @param callback Callback after request to revoke and delete account
     */
    public void revokeAccountRemoval(final RemovalCallBack callback) {
        // Also callable directly with a RemovalCallBack. That callback is invoked on the calling
        // or response thread, not posted through runInMain.
        reportToRum("revokeAccountRemoval RemovalCallBack start request", null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("revokeAccountRemoval error:"+error.toJsonString(), null, error);
            AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
            accountRemovalBean.fpid = ContextConstantUtils.getUserId();
            accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            accountRemovalBean.accountRemoveStatus = REMOVE_STATUS_UNKNOWN;
            accountRemovalBean.error = error;
            if (callback != null) {
                callback.callback(accountRemovalBean);
            }
            return;
        }
        // Current internationally deleted status code
        int stateInt = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, 2);
        CGAccountRemoveGeneralStatus status = CGAccountRemoveGeneralStatus.getStatusFromInt(stateInt);
        // Only an account currently in the Removing state may be revoked; any other state returns
        // CurrentAccountStatus with unknown codes.
        if (!CGAccountRemoveGeneralStatus.Removing.equals(status)) {
            CGError error = CGAccountError.CurrentAccountStatus();
            reportToRum("revokeAccountRemoval error:"+error.toJsonString(), null, error);
            AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
            accountRemovalBean.fpid = ContextConstantUtils.getUserId();
            accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            accountRemovalBean.accountRemoveStatus = REMOVE_STATUS_UNKNOWN;
            accountRemovalBean.error = error;
            if (callback != null) {
                callback.callback(accountRemovalBean);
            }
            return;
        }
        // Captured before the request so both response paths report the same fpid even if the
        // session changes meanwhile.
        String fpidTemp = CGAccount.getInstance().getSession().getFpid();
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "cancelRemove");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpidTemp);
        params.put("os", "android");
        params.put("session_key", ContextConstantUtils.getSessionKey());
        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                reportToRum("revokeAccountRemoval:"+jsonObj, paramsForLog(params), null);
                // Cancel replies carry flat status keys. The bean then copies the static fields,
                // so a reply missing a key reports the previous value for it.
                updateAccountRemovalStatus(jsonObj);
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.fpid = fpidTemp;
                accountRemovalBean.accountRemoveGeneralStatus = removeStatusCodeGeneral;
                accountRemovalBean.accountRemoveStatus = removeStatusCode;
                // Delete data for the cancellation account
                clearDetailInfo();
                if (callback != null) {
                    callback.callback(accountRemovalBean);
                }
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject jsonObject) {
                reportToRum("revokeAccountRemoval error:"+error.toJsonString(), paramsForLog(params), error);
                // An error body may still carry status keys, which are applied, but the bean
                // always reports unknown codes with the error.
                if (jsonObject != null) {
                    updateAccountRemovalStatus(jsonObject);
                }
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.fpid = fpidTemp;
                accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                accountRemovalBean.accountRemoveStatus = REMOVE_STATUS_UNKNOWN;
                accountRemovalBean.error = error;
                if (callback != null) {
                    callback.callback(accountRemovalBean);
                }
            }
        });
    }


    /**
     * Triggers valid social callbacks
     *
     * @param accountTypes available account types
     * @param error CGError
     */
    private void onRequestValidSocialListCallback(final List<CGAccountType> accountTypes, final CGError error) {
        // Posts onto the main thread and re-checks the delegate there; a null list always comes
        // with a non-null error.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null)
                        delegate.onRequestValidSocialListCallback(accountTypes, error);
                }
            });
        }
    }

    /**
     * Request a list of distinct social terminals
     *
     * @param accountTypes Accounts to query
     */
    @Override
    public void requestAvailableSocialList(List<CGAccountType> accountTypes) {
        // The CN build has no social-list concept, so it fails with CGMethodNotImplemented before
        // any check.
        if (ContextConstantUtils.IS_CHINA){
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("requestAvailableSocialList start Request ,But the Chinese version does not support it :"+error.toJsonString(), null, CGError.ParamsError);
            onRequestValidSocialListCallback(null, error);
            return;
        }
        reportToRum("requestAvailableSocialList start Request :"+accountTypes, null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("requestAvailableSocialList error:"+error.toJsonString(), null, error);
            onRequestValidSocialListCallback(null, error);
            return;
        }

        // A null or empty request fails with CGAccountTypeListIsNull and leaves
        // mAvailableSocialList unchanged.
        if (accountTypes == null || accountTypes.size() == 0) {
            CGError error = CGAccountError.CGAccountTypeListIsNull();
            reportToRum("requestAvailableSocialList error:"+error.toJsonString(), null, error);
            onRequestValidSocialListCallback(null, error);
            return;
        }


        // Copying keeps the caller's list intact. retainAll keeps the caller's order and any
        // duplicates, removing entries absent from the verifiable list.
        List<CGAccountType> tmpList = new ArrayList<>(accountTypes);
        // Get the verifyList that matches accountTypes
        List<CGAccountType> verifyList = stringListToCGAccountTypeList(CGDataControl.getVerifiableSocialTypeList());
        tmpList.retainAll(verifyList);
        // None of the requested types can be verified, so UnmatchedSocialType is returned and the
        // stored list is not replaced.
        if (tmpList.size() == 0) {
            CGError error = CGAccountError.UnmatchedSocialType();
            reportToRum("requestAvailableSocialList error:"+error.toJsonString(), null, error);
            onRequestValidSocialListCallback(null, error);
            return;
        }


        // Get the bindList that matches accountTypes
        List<CGAccountType> bindList = stringListToCGAccountTypeList(CGDataControl.getSocialBindList());
        // Example: request [A, B, C], verifiable [B, C], bound [C] gives [B, C] and then [C]. If
        // nothing is bound, the result is an empty list delivered with no error.
        tmpList.retainAll(bindList);

        // Stored for verifyUserIdentity and requestDeleteAccountEmailVerificationCode, which only
        // accept types in this list.
        mAvailableSocialList = tmpList;

        reportToRum("requestAvailableSocialList resultList:"+tmpList, null, null);
        onRequestValidSocialListCallback(tmpList, null);
    }


    /**
     * Converts a list of strings to a collection of CGAccountType
     *
     * @param originListString String collection
     * @return the converted CGAccountType collection
     */
    private List<CGAccountType> stringListToCGAccountTypeList(List<String> originListString) {
        // Null or empty input yields an empty list, which makes the retainAll calls above empty
        // the request.
        List<CGAccountType> returnList = new ArrayList<>();
        if (originListString == null || originListString.size() == 0) {
            return returnList;
        }

        for (String item : originListString) {
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            // Empty strings and names that fromString maps to null are dropped silently instead of
            // failing the call.
            CGAccountType temp = CGAccountType.fromString(item);
            if (temp != null) {
                returnList.add(temp);
            }
        }
        return returnList;
    }


    /**
     * Verify the callback after the user identity
     *
     * @param cgBaseRemovalAccountInfo CGBaseRemovalAccountInfo
     * @param error CGError
     */
    private void onVerifyUserIdentityCallback(final CGBaseRemovalAccountInfo cgBaseRemovalAccountInfo, final CGError error) {
        // Shared by verifyUserIdentity and checkSnsToken; info is null whenever error is set.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null)
                        delegate.onVerifyUserIdentityCallback(cgBaseRemovalAccountInfo, error);
                }
            });
        }


    }


    /**
     * Request an E-mail verification code callback to delete the account
     *
     * @param cgBaseRemovalAccountInfo CGBaseRemovalAccountInfo
     * @param error CGError
     */
    private void onRequestDeleteAccountEmailVerificationCodeCallback(final CGBaseRemovalAccountInfo cgBaseRemovalAccountInfo, final CGError error) {
        // Delivers the email-code result on the main thread; info is filled only on success and
        // carries the email used.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null)
                        delegate.onRequestDeleteAccountEmailVerificationCodeCallback(cgBaseRemovalAccountInfo, error);
                }
            });
        }

    }






    /**
     * Verify the user identity
     *
     * @param data CGRemovalAccountVerifyData
     */
    @Override
    public void verifyUserIdentity(CGRemovalAccountVerifyData data) {

        // Checks run in a fixed order: CN build, missing data, login, missing account type. Each
        // failure reports a distinct error and stops.
        if (ContextConstantUtils.IS_CHINA){
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("verifyUserIdentity start Request ,But the Chinese version does not support it :"+error.toJsonString(), null, error);
            onVerifyUserIdentityCallback(null, error);
            return;
        }
        if (data == null) {
            CGError error = CGAccountError.CGErrorMissingParams();
            reportToRum("verifyUserIdentity error:"+error.toJsonString(), null, error);
            onVerifyUserIdentityCallback(null, error);
            return;
        }
        
        reportToRum("verifyUserIdentity start request,accountType is " + data.toJsonString(), null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("verifyUserIdentity error:"+error.toJsonString(), null, error);
            onVerifyUserIdentityCallback(null, error);
            return;
        }
        if (data.getAccountType() == null) {
            CGError error = CGAccountError.AccountTypeError();
            reportToRum("verifyUserIdentity accountType is null", null, error);
            onVerifyUserIdentityCallback(null, error);
            return;
        }

        // Express is allowed only when no social account is available: a non-empty list from
        // requestAvailableSocialList rejects it, while a null or empty list accepts it.
        if (CGAccountType.Express.equals(data.getAccountType())){
            // Determine if a social platform is bound
            if (mAvailableSocialList!=null && mAvailableSocialList.size() > 0){
                CGError error = CGAccountError.AccountTypeError();
                reportToRum("verifyUserIdentity-AccountType is Express but mAvailableSocialList is not null", null, error);
                onVerifyUserIdentityCallback(null, error);
                return;
            }

            reportToRum("verifyUserIdentity accountType is Express", null, null);
            // The Express result is built locally from the current user id and the request data,
            // with no server round trip.
            CGGlobalRemovalAccountInfo info = new CGGlobalRemovalAccountInfo();
            info.setFpid(ContextConstantUtils.getUserId());
            info.setRegion(data.getRegion());
            info.setAccountType(data.getAccountType());
            onVerifyUserIdentityCallback(info, null);
        }else {
            // Social verification needs the type in the last computed list. It then logs in with
            // the lower-cased social type and, on success, checks the returned token with the
            // server in checkSnsToken.
            if (mAvailableSocialList!=null && mAvailableSocialList.contains(data.getAccountType())){

                CGDataControl.loginSocial(data.getAccountType().getSocialType().toLowerCase(), new CGCallback() {
                    @Override
                    public void onSuccess(JSONObject userProfile) {
                        reportToRum("verifyUserIdentity loginSocial, userProfile:"+userProfile, null, null);
                        checkSnsToken(data, userProfile);
                    }

                    @Override
                    public void onError(CGError cgError) {
                        reportToRum("verifyUserIdentity loginSocial fail,CGError:"+cgError.toJsonString(), null, cgError);
                        onVerifyUserIdentityCallback(null, cgError);
                    }
                });
            }else {
                CGError error = CGAccountError.AccountTypeError();
                reportToRum("verifyUserIdentity mAvailableSocialList cannot contains "+data.getAccountType(), null, error);
                onVerifyUserIdentityCallback(null, error);
            }

        }
    }

    /**
     * Request an account deletion validation code
     *
     * @param data CGRemovalAccountVerifyData
     */
    public void requestDeleteAccountEmailVerificationCode(CGRemovalAccountVerifyData data) {
        
        // CN builds reject the request before the data is examined.
        if (ContextConstantUtils.IS_CHINA){
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("onRequestDeleteAccountEmailVerificationCodeCallback start Request ,But the Chinese version does not support it :"+error.toJsonString(), null, error);
            onRequestDeleteAccountEmailVerificationCodeCallback(null, error);
            return;
        }
        if (data == null) {
            CGError error = CGAccountError.CGErrorMissingParams();
            reportToRum("onRequestDeleteAccountEmailVerificationCodeCallback error:"+error.toJsonString(), null, error);
            onRequestDeleteAccountEmailVerificationCodeCallback(null, error);
            return;
        }
        // Interface to send verification code
        if (mAvailableSocialList!=null && mAvailableSocialList.contains(data.getAccountType())){
            // The code is requested only for types in the available list. On success the info
            // echoes the request's region, type and email, and the fpid is the current user's.
            CGAccountGlobalPresenter.getInstance().requestDeleteAccountEmailVerificationCode(data.getEmail(), data.getCodeLength(), new CGResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    CGGlobalRemovalAccountInfo info = new CGGlobalRemovalAccountInfo();
                    info.setFpid(ContextConstantUtils.getUserId());
                    info.setRegion(data.getRegion());
                    info.setAccountType(data.getAccountType());
                    info.setEmail(data.getEmail());
                    onRequestDeleteAccountEmailVerificationCodeCallback(info, null);
                }

                @Override
                public void onFailed(CGError error) {
                    onRequestDeleteAccountEmailVerificationCodeCallback(null, error);
                }
            });
        }else {
            CGError error = CGAccountError.AccountTypeError();
            reportToRum("onRequestDeleteAccountEmailVerificationCodeCallback mAvailableSocialList cannot contains "+data.getAccountType(), null, error);
            onRequestDeleteAccountEmailVerificationCodeCallback(null, error);
        }
    }

    /**
     * Verify the social platform Token
     *
     * @param userProfile profile returned by the social login
     */
    private void checkSnsToken(final CGRemovalAccountVerifyData cgRemovalAccountVerifyData, JSONObject userProfile) {
        // optString yields empty strings for missing keys, so a profile without a token still
        // produces a request with empty values.
        String accessToken = userProfile.optString("access_token");
        String uid = userProfile.optString("uid");

        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "checkSnsToken");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("access_token", accessToken);
        // Example: platform fb with uid 123 gives platform_id "fb:123". The social platform is
        // used here without the fb-business mapping used elsewhere.
        params.put("platform_id", String.format("%s:%s",  cgRemovalAccountVerifyData.getAccountType().getSocialPlatform(), uid));
        params.put("os", "android");
        params.put("session_key", ContextConstantUtils.getSessionKey());
        // The optional credential and profile fields are forwarded only when the profile contains
        // them; the email goes out as platform_email and the name as platform_name.
        if (userProfile.has("access_token_secret")){
            String accessTokenSecret = userProfile.optString("access_token_secret");
            params.put("access_token_secret", accessTokenSecret);
        }
        if (userProfile.has("auth_code")){
            params.put("auth_code", userProfile.optString("auth_code"));
        }
        if (userProfile.has("player_id")){
            params.put("player_id", userProfile.optString("player_id"));
        }
        if (userProfile.has("email")){
            params.put("platform_email", userProfile.optString("email"));
        }
        if (userProfile.has("name")){
            params.put("platform_name", userProfile.optString("name"));
        }

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                reportToRum("checkSnsToken:"+jsonObj, paramsForLog(params), null);
                String fpid = jsonObj.optString("fpid");
                CGGlobalRemovalAccountInfo info = null;
                CGError error = null;
                // The token must resolve to the logged-in user. A different fpid, or none, yields
                // AccountTypeError with an explanatory extra instead of an info object.
                if (ContextConstantUtils.getUserId().equals(fpid)){
                    info = new CGGlobalRemovalAccountInfo();
                    info.setFpid(jsonObj.optString("fpid"));
                    info.setRegion(cgRemovalAccountVerifyData.getRegion());
                    info.setAccountType(cgRemovalAccountVerifyData.getAccountType());
                }else {
                    error = CGAccountError.AccountTypeError();
                    error.setExtra("Login fpid is different from the current fpid");
                }
                onVerifyUserIdentityCallback(info, error);
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject jsonObject) {
                reportToRum("checkSnsToken error:"+error.toJsonString(), paramsForLog(params), error);
                onVerifyUserIdentityCallback(null, error);
            }
        });
    }





    /**
     * Delete the returned callback after the account
     *
     * @param fpid                       id
     * @param accountRemoveGeneralStatus Delete the status used by the international version
     * @param accountRemoveStatus        Status of Chinese version of deletion
     * @param error                      CGError
     */
    public void onRemoveAccountCallback(final String fpid,
                                 final CGAccountRemoveGeneralStatus accountRemoveGeneralStatus,
                                 final int accountRemoveStatus,
                                 final CGError error) {
        // Same posting pattern as the other delegate callbacks; on failure the codes passed in are
        // Unknown and -99.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null)
                        delegate.onRemoveAccountCallback(fpid,accountRemoveGeneralStatus,accountRemoveStatus,error);
                }
            });
        }
    }


    /**
     * Request to delete the account
     *
     * @param removalAccountInfo CGBaseRemovalAccountInfo Email address of the account to be verified, E-mail verification code, Account type, Verify the validation code bound to the account
     */
    @Override
    public void removeAccount(final CGBaseRemovalAccountInfo removalAccountInfo) {

        // The CN build must use removeCNAccount; this global path reports not implemented right
        // away.
        if (ContextConstantUtils.IS_CHINA){
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("removeAccount start Request ,But the Chinese version does not support it :"+error.toJsonString(), null, CGError.ParamsError);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),CGAccountRemoveGeneralStatus.Unknown,REMOVE_STATUS_UNKNOWN, error);
            return;
        }

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            reportToRum("RemoveAccount error:"+error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),CGAccountRemoveGeneralStatus.Unknown,REMOVE_STATUS_UNKNOWN, error);
            return;
        }
        if (removalAccountInfo == null) {
            CGError error = CGAccountError.CGErrorMissingParams();
            reportToRum("RemoveAccount error:"+error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),CGAccountRemoveGeneralStatus.Unknown,REMOVE_STATUS_UNKNOWN, error);
            return;
        }

        reportToRum("RemoveAccount start request", removalAccountInfo.toJsonString(), null);

        // Only the current user in normal status may be deleted
        int stateInt = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, 2);
        CGAccountRemoveGeneralStatus status = CGAccountRemoveGeneralStatus.getStatusFromInt(stateInt);
        if (!ContextConstantUtils.getUserId().equals(removalAccountInfo.getFpid()) ||
           !CGAccountRemoveGeneralStatus.Normal.equals(status)){
            CGError error = CGAccountError.IncorrectDeletionProcess();
            reportToRum("RemoveAccount error:"+error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),CGAccountRemoveGeneralStatus.Unknown,REMOVE_STATUS_UNKNOWN, error);
            return;
        }

        final String email = removalAccountInfo.getEmail();
        // An empty email stops the request with EmailIsNull before any format check.
        if (TextUtils.isEmpty(email)){
            CGError error = CGAccountError.EmailIsNull();
            reportToRum("RemoveAccount error:"+error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),CGAccountRemoveGeneralStatus.Unknown,REMOVE_STATUS_UNKNOWN, error);
            return;
        }
        // Email format is not checked for Email_Social accounts
        if (!CGAccountType.Email_Social.equals(removalAccountInfo.getAccountType())
            && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            CGError error = CGAccountError.EmailFormatIncorrect();
            reportToRum("RemoveAccount error:"+error.toJsonString(), null, error);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),CGAccountRemoveGeneralStatus.Unknown,REMOVE_STATUS_UNKNOWN, error);
            return;
        }

        // Parameter building is separated so this method only validates, sends and handles the
        // reply.
        final HashMap<String, String> params = getStringStringHashMap(removalAccountInfo, email);

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject jsonObj) {

                reportToRum("RemoveAccount:"+jsonObj, paramsForLog(params), null);

                // Global replies nest status under remove_user_global. The static fields are
                // updated first and then passed on together with the fpid taken from the reply.
                updateAccountRemovalUserStatus(jsonObj);

                onRemoveAccountCallback(jsonObj.optString("fpid"),removeStatusCodeGeneral, removeStatusCode, null);
                
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject jsonObject) {
                reportToRum("RemoveAccount error:"+error.toJsonString(), paramsForLog(params), error);
                if (jsonObject!=null){
                    // Status carried in an error body is still applied, but the delegate is told
                    // unknown codes and given the error.
                    updateAccountRemovalUserStatus(jsonObject);
                }
                onRemoveAccountCallback(ContextConstantUtils.getUserId(),CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, error);
            }
        });
    }

    /**
     * Maps "fb" to "fb-business"; null or any other value passes through unchanged.
     */
    private String mapPlatform(String platform) {
        return "fb".equals(platform) ? "fb-business" : platform;
    }

    /**
     * Builds the removeUser request. captcha_code is added only when an email code exists, and
     * social_type only for Social and Email_Social groups.
     */
    private HashMap<String, String> getStringStringHashMap(CGBaseRemovalAccountInfo removalAccountInfo, String email) {
        final HashMap<String, String> params = new HashMap<>();

        params.put("method", "removeUser");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("email", email);
        if (!TextUtils.isEmpty(removalAccountInfo.getEmailCode())){
            params.put("captcha_code", removalAccountInfo.getEmailCode());
        }

        final CGAccountType accountType = removalAccountInfo.getAccountType();

        if (accountType != null) {
            CGAccountType.Group group = accountType.getGroup();
            if (CGAccountType.Group.Social.equals(group) || CGAccountType.Group.Email_Social.equals(group)) {
                params.put("social_type", mapPlatform(accountType.getSocialPlatform()));
            }

        }

        params.put("session_key", ContextConstantUtils.getSessionKey());

        return params;
    }

    /**
     * Request an account cancellation interface, CN version only
     *
     * @param removalAccountInfo CGBaseRemovalAccountInfo request parameter
     * @param removalCallBack RemovalCallBack Callback after request to delete account
     */
    @Override
    public void removeCNAccount(CGBaseRemovalAccountInfo removalAccountInfo, RemovalCallBack removalCallBack) {
        // CN removal reports only through the RemovalCallBack. On failure the bean carries just
        // the error, with its extra set to the removal-failed text.
        reportToRum("RemoveAccount start request", null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError error = CGError.UserNotLoggedIn;
            error.setExtra("删除账号失败");
            reportToRum("RemoveAccount error:"+error.toJsonString(), null, error);
            if (removalCallBack != null) {
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.error = error;
                removalCallBack.callback(accountRemovalBean);
            }
            return;
        }
        if (removalAccountInfo == null) {
            CGError error = CGAccountError.CGErrorMissingParams();
            error.setExtra("删除账号失败");
            reportToRum("RemoveAccount error:"+error.toJsonString(), null, error);
            if (removalCallBack != null) {
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.error = error;
                removalCallBack.callback(accountRemovalBean);
            }
            return;
        }
        // Current general deletion status code
        if (!CGAccountRemoveGeneralStatus.Normal.equals(removeStatusCodeGeneral)) {
            CGError error = CGAccountError.IncorrectDeletionProcess();
            error.setExtra("删除账号失败");
            reportToRum("RemoveAccount error:"+error.toJsonString(), null, error);
            if (removalCallBack != null) {
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.error = error;
                removalCallBack.callback(accountRemovalBean);
            }
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "newRemoveUser");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        // name and id_card are always sent while mobile is optional; paramsForLog strips all three
        // before reporting.
        params.put("name", removalAccountInfo.getName());
        params.put("id_card", removalAccountInfo.getIdNumber());
        // mobile is not required
        if (!TextUtils.isEmpty(removalAccountInfo.getMobile())){
            params.put("mobile", removalAccountInfo.getMobile());
        }
        params.put("session_key", ContextConstantUtils.getSessionKey());

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject jsonObj) {

                reportToRum("RemoveAccount:"+jsonObj, paramsForLog(params), null);

                // Read with optInt's default of 0, so a reply missing a key gives the bean 0 while
                // updateAccountRemovalStatus leaves the static field as it was.
                int tmpCode = jsonObj.optInt("remove_status_code");
                int tmpGeneralCode = jsonObj.optInt("remove_status_code_general");
                // Update the deletion status
                updateAccountRemovalStatus(jsonObj);
                // Cn version, update the account deletion information
                updateCNAccountRemovalDetail(jsonObj);

                if (removalCallBack != null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    accountRemovalBean.accountRemoveStatus = tmpCode;
                    accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(tmpGeneralCode);
                    removalCallBack.callback(accountRemovalBean);
                }
                
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject jsonObject) {
                reportToRum("RemoveAccount error:"+error.toJsonString(), paramsForLog(params), error);
                if (jsonObject != null) {
                    // Status in an error body is applied before the failure is reported; the bean
                    // carries only the error with the removal-failed extra.
                    updateAccountRemovalStatus(jsonObject);
                }
                if (removalCallBack != null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    error.setExtra("删除账号失败");
                    accountRemovalBean.error = error;
                    removalCallBack.callback(accountRemovalBean);
                }
            }
        });
    }

    /**
     * Single-method result hook used by the revoke, CN removal and ID-check flows; it receives a
     * bean whose error is set on failure.
     */
    public interface RemovalCallBack {
        void callback(AccountRemovalBean result);
    }

    /**
     * Parses a UTC time string and formats it again in the default time zone
     *
     * @param utcString UTC time text
     * @param pattern   date pattern, "yyyy-MM-dd HH:mm:ss" when empty
     * @return the time in the default time zone, or utcString itself when it is empty
     */
    public static String utcToTime(String utcString, String pattern) throws ParseException {

        // Null or empty input is returned as is, so a missing time stays null or empty instead of
        // throwing.
        if (TextUtils.isEmpty(utcString))
            return utcString;
        if (TextUtils.isEmpty(pattern)){
            pattern = "yyyy-MM-dd HH:mm:ss";
        }

        // The parser runs in UTC and the formatter below in the device's default zone. At UTC+8,
        // 10:00:00 becomes 18:00:00, with the date moving forward when the shift crosses midnight.
        // Text that does not match the pattern throws ParseException to the caller.
        DateFormat sdf1 = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date dateFormat = sdf1.parse(utcString);
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.getDefault());
        return fmt.format(dateFormat);
    }

    /**
     * Check user identity
     * @param name real name
     * @param idCard idcard
     * @param removalCallBack RemovalCallBack
     */
    public void checkIDCard(String name, String idCard, RemovalCallBack removalCallBack) {
        // Sends the checkIDCard request without a login check. Success delivers an empty bean with
        // no error; failure sets TIP_CHECK_FAIL as the error extra.
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "checkIDCard");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("name", name);
        params.put("id_card", idCard);
        params.put("session_key", ContextConstantUtils.getSessionKey());

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                if (removalCallBack != null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    removalCallBack.callback(accountRemovalBean);
                }
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject jsonObject) {
                if (removalCallBack != null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    error.setExtra(TIP_CHECK_FAIL);
                    accountRemovalBean.error = error;
                    removalCallBack.callback(accountRemovalBean);
                }
            }
        });

    }

    /**
     * Starts as a default instance so getConfig returns an object before any setup;
     * setupUserCenterConfig replaces it without a null check.
     */
    private CGSUserCenterConfig config = new CGSUserCenterConfig();

    public void setupUserCenterConfig(CGSUserCenterConfig config) {
        this.config = config;
    }

    public CGSUserCenterConfig getConfig() {
        return config;
    }
}
