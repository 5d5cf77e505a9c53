/*
 * Account-module facade: a single instance picks a region-specific presenter once, by reflection,
 * and then forwards nearly every call to it. When that lookup left no presenter, each forwarding
 * method writes an error-level report through LogUtil.terminal instead, and the caller gets no
 * exception. initialize stores the module config and hands it to the presenter before the module
 * counts as initialized. Apart from isUserLoggedIn, getSession and getCachedAccountInfo, every
 * method returns void. Outcomes can come back only through the Delegate given to setDelegate or
 * the callback arguments, all of which are passed on to the same presenter. Two calls bypass the
 * presenter: authorizeVipMallUser and getCachedAccountInfo.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.vipmall.AuthorizeVipMallUserBean;
import com.caltanix.sdk.account.vipmall.CGVipMallManager;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGAccount extends BaseModule {
	public static final String LOGIN_PARAMS = "login_params";
	private static final String LOG_TAG = CGAccount.class.getSimpleName();
	private static final String MODULE_TAG = "ACCOUNT";
	/**
	 * sendSmsCode takes its type as a plain String and forwards it unchanged, so these two values
	 * reach the presenter exactly as written, "1" or "0"; nothing here rejects other strings.
	 */
	public static final String SEND_SMS_CODE_TYPE_REGISTERED = "1";
	public static final String SEND_SMS_CODE_TYPE_UNREGISTERED = "0";
	private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.2.0.1", Integer.valueOf(0));

	/**
	 * Set once by the constructor and never reassigned in this class, though it is public and
	 * outside code can replace it. Every forwarding method checks it for null first. initialize
	 * dereferences it unchecked, so a module must have a presenter before initialize is called.
	 */
	public CGAccountInterface cgAccountInterface;
	/**
	 * Eagerly built during class initialization, so the constructor, and with it the read of
	 * ContextConstantUtils.IS_CHINA, runs exactly once. Changing IS_CHINA after this class has
	 * loaded does not switch presenters.
	 */
	private static final CGAccount instance = new CGAccount();

	/**
	 * Written by setDelegate in addition to being passed to the presenter; no shown method of this
	 * class reads it back.
	 */
	private Delegate delegate;

	/**
	 * The presenter classes are named only as strings, so this class has no compile-time
	 * dependency on either of them. Each branch calls the presenter's static getInstance with null
	 * arguments through ReflectionUtils and casts the result. If the call yields null, the field
	 * stays null and every later forwarding call just logs an error.
	 */
	private CGAccount() {
		if (ContextConstantUtils.IS_CHINA) {
			cgAccountInterface = (CGAccountInterface)ReflectionUtils.
					invokeStaticMethod("com.caltanix.sdk.account.cn.CGAccountCNPresenter"
							,"getInstance",null);
		}else {
			cgAccountInterface = (CGAccountInterface)ReflectionUtils.
					invokeStaticMethod("com.caltanix.sdk.account.CGAccountGlobalPresenter"
							,"getInstance",null);
		}
	}

	/**
	 * Returns the instance created at class load; no locking is needed because the JVM runs static
	 * initialization once.
	 */
	public static CGAccount getInstance(){
		return instance;
	}

	/**
	 * Order matters: the version line is logged, the config is stored on BaseModule's field, and
	 * the presenter is initialized. Only then is moduleInitialized set. If the presenter's
	 * initialize throws, the exception propagates out of this method and the flag is left
	 * unchanged.
	 */
	@Override
	public void initialize(JSONObject moduleConfig) throws Exception {
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
				.logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG,SUB_MODULE_VERSION)).build());
		this.moduleConfig = moduleConfig;
		cgAccountInterface.initialize(moduleConfig);
		moduleInitialized = true;
	}

	/**
	 * The delegate is stored locally even when there is no presenter. When one exists, the same
	 * reference is handed on, so a null delegate reaches the presenter unchanged.
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void setDelegate(Delegate delegate){
		this.delegate = delegate;
		if (cgAccountInterface != null) {
			this.cgAccountInterface.setDelegate(delegate);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: setDelegate(Delegate delegate)").build());
		}
	}

	/**
	 * The flag is forwarded untouched; Delegate.onBindSocialInfo carries a boolean of the same
	 * name alongside a JSONArray.
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void bindSocialInfo(final boolean isCallback) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.bindSocialInfo(isCallback);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bindSocialInfo(final boolean isCallback)").build());

		}
	}

	/**
	 * First of three login overloads. This one passes no account type, the next passes one, and
	 * the Map variant also passes extra key/value parameters.
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void login() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.login();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: login()").build());
		}
	}

	@ApiAnnotation(clazz = "CGAccount")
	public void login(final CGAccountType accountType) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.login(accountType);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: login(final CGAccountType accountType)").build());
		}
	}

	public void loginWithPGSPrior() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.loginWithPGSPrior();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: loginWithPGSPrior()").build());
		}
	}
	/**
	 * The result can arrive only through callback. If the presenter is missing, only the error log
	 * is written and the callback is never invoked, so a caller waiting on it must not assume it
	 * will fire.
	 */
	public void verifyLoginAccountSocialBinding(final CGAccountType accountType,final CGCallback callback) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.verifyLoginAccountSocialBinding(accountType,callback);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: verifyLoginAccountSocialBinding()").build());
		}
	}

	/**
	 * Arguments go to the presenter in the same order (phoneNum, prefix, pwd). Nothing is trimmed
	 * or validated here, so null or empty strings pass straight through.
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void loginMobile(String phoneNum,String prefix,String pwd) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.loginMobile(phoneNum,prefix, pwd);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: loginMobile(String phoneNumber, String csc, String password)").build());

		}
	}

	public void login(final CGAccountType accountType, final Map<String, String> parameters) {
		// This debug entry is logged before the null check, so it appears even when the presenter
		// is missing and the error log follows it.
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
				.logLevel(CGLog.LogLevel.d).logs( LOG_TAG +".login:").build());
		if (cgAccountInterface != null) {
			this.cgAccountInterface.login(accountType,parameters);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null:login(final CGAccountType accountType, Map<String, String> parameters) ").build());
		}
	}


	/**
	 * Register, email and password
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void register(String email, String pwd) {
		// No email or password validation happens at this layer; the pair is forwarded as given.
		if (cgAccountInterface != null) {
			this.cgAccountInterface.register(email, pwd);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null:register(String email, String password)").build());

		}
	}

	/**
	 *Register using Cellphone
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void registerMobile(final MobileLoginBean mobileLoginBean) {
		// The bean is forwarded by reference; this class neither reads nor copies its fields.
		if (cgAccountInterface != null) {
			this.cgAccountInterface.registerMobile(mobileLoginBean);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null:registerMobile(final MobileLoginBean mobileLoginBean)").build());

		}
	}

	@ApiAnnotation(clazz = "CGAccount")
	public void createNewExpressAccount() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.createNewExpressAccount();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null:createNewExpressAccount()").build());

		}
	}


	/**
	 * Delegate declares onLogout with no arguments. This method itself reports nothing back except
	 * the error log when there is no presenter.
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void logout() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.logout();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null:logout()").build());

		}
	}

	@ApiAnnotation(clazz = "CGAccount")
	public void bind() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.bind();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bind() ").build());

		}
	}


	/**
	 * bind is overloaded like login: no argument, an account type, or a type plus a parameter map.
	 * Each overload maps one-to-one onto the presenter method with the same parameter list.
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void bind(final CGAccountType accountType) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.bind(accountType);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bind(CGAccountType accountType) ").build());

		}
	}


	@ApiAnnotation(clazz = "CGAccount")
	public void bindMobile(final MobileLoginBean bean) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.bindMobile(bean);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bindMobile(final MobileLoginBean bean)").build());

		}
	}


	@ApiAnnotation(clazz = "CGAccount")
	public void bind(final CGAccountType accountType, final Map<String, String> parameters) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.bind(accountType,parameters);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bindMobile(final CGAccountType accountType, Map<String, String> parameters)").build());

		}
	}


	/**
	 * try bind an account with social account, else use it to login
	 */

	@ApiAnnotation(clazz = "CGAccount")
	public void tryBindElseLogin(final CGAccountType accountType) {
		// This is the only call in the class that tags its report as a rum log type and sets a
		// methodName. The message is built by string concatenation, so a null accountType is
		// logged as "tryBindElseLogin:null" and still forwarded.
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
				.logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin").logs("tryBindElseLogin:" + accountType).build());
		if (cgAccountInterface != null) {
			this.cgAccountInterface.tryBindElseLogin(accountType);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: tryBindElseLogin(final CGAccountType accountType)").build());

		}
	}

	/**
	 * try bind an account with cgid, else use it to login
	 */

	@ApiAnnotation(clazz = "CGAccount")
	public void tryBindElseLoginCgid(final String cgId, final String bindType) {
		// Both strings are forwarded without checks; this facade does not interpret bindType.
		if (cgAccountInterface != null) {
			this.cgAccountInterface.tryBindElseLoginCgid(cgId,bindType);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: tryBindElseLoginCgid(String uid, String accessToken)").build());

		}
	}

	@ApiAnnotation(clazz = "CGAccount")
	public void bindOrLoginWithConfirm(final CGAccountType accountType) {
		if (cgAccountInterface != null) {
			// Delegate declares onBindOrLoginWithConfirm(String), and confirmLogin below forwards
			// a boolean to the same presenter. Any pairing between the two is handled by the
			// presenter, not here.
			this.cgAccountInterface.bindOrLoginWithConfirm(accountType);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bindOrLoginWithConfirm(final CGAccountType accountType)").build());

		}
	}

	@ApiAnnotation(clazz = "CGAccount")
	public void sendSmsCode(String phoneNumber,String csc,String type) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.sendSmsCode(phoneNumber,csc,type);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: sendSmsCode(phoneNumber,csc,type)").build());

		}
	}

	/**
	 *Gets a list of country calling codes
	 *
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void countryCallingCode() {
		// There is no callback parameter. Delegate declares onCountryCallingCodeSuccess and
		// onCountryCallingCodeError, and the CountryCallingCodeListener interface below has the
		// same success/error shape.
		if (cgAccountInterface != null) {
			this.cgAccountInterface.countryCallingCode();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: countryCallingCode()").build());

		}
	}
	/**
	 * reset password by mail.
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void resetPassword(String email) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.resetPassword(email);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: changePassword(oldPassword,newPassword)").build());

		}
	}

	@ApiAnnotation(clazz = "CGAccount")
	public void resetMobilePassword(MobileLoginBean mobileLoginBean) {
		if (cgAccountInterface != null) {
			// Like registerMobile, the bean is passed by reference without inspection.
			this.cgAccountInterface.resetMobilePassword(mobileLoginBean);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: resetMobilePassword(mobileLoginBean)").build());

		}
	}

	/**
	 * show user center
	 */
	@ApiAnnotation(clazz = "CGAccount")
	public void showUserCenter(){
		if (cgAccountInterface != null) {
			this.cgAccountInterface.showUserCenter();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: showUserCenter()").build());

		}
	}

	/**
	 * When there is no presenter, the caller gets false after the error log. A missing presenter
	 * is therefore indistinguishable from a logged-out user at this call.
	 */
	public boolean isUserLoggedIn() {
		if (cgAccountInterface != null) {
			return this.cgAccountInterface.isUserLoggedIn();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: isUserLoggedIn()").build());

		}
		// Reached only from the else branch, because the if branch returns directly.
		return false;
	}

	/**
	 * Returns null when there is no presenter, so callers must handle a null session. The declared
	 * type is CGSessionBase, the same type Delegate's login and bind callbacks carry.
	 */
	public CGSessionBase getSession() {
		if (cgAccountInterface != null) {
			return this.cgAccountInterface.getSession();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: getSession()").build());

		}
		return null;
	}

	@Override
	public void onStart() {
		// The lifecycle overrides from here to onDestroy forward each host callback to the
		// presenter, and they follow the same null-check-then-log pattern as the API methods.
		if (cgAccountInterface != null) {
			this.cgAccountInterface.onStart();
		}
		else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: onStart()").build());

		}
	}

	@Override
	public void onResume() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.onResume();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: onResume()").build());

		}
	}

	@Override
	public void onPause() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.onPause();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: onPause()").build());

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// BaseModule's handling runs first and unconditionally, so it still happens when the
		// presenter is missing; only the forwarding is guarded.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (cgAccountInterface != null) {
			this.cgAccountInterface.onRequestPermissionsResult(requestCode, permissions,grantResults);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: onRequestPermissionsResult(requestCode,permissions,grantResults)").build());

		}
	}

	@Override
	public void onStop() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.onStop();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: onStop()").build());

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.onActivityResult(requestCode, resultCode, data);
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: onActivityResult()").build());

		}
	}

	@Override
	public void onDestroy() {
		if (cgAccountInterface != null) {
			this.cgAccountInterface.onDestroy();
		}else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: onDestroy()").build());

		}
	}

	public void confirmLogin(boolean confirm) {
		// Like login with parameters, the debug entry is written before the presenter check.
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
				.logLevel(CGLog.LogLevel.d).logs( LOG_TAG + ".confirmLogin:").build());
		if (cgAccountInterface != null) {
			this.cgAccountInterface.confirmLogin(confirm);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: showUserCenter()").build());
		}
	}

	public void authorizeVipMallUser(AuthorizeVipMallUserBean authorizeVipMallUserBean) {
		// Goes straight to the CGVipMallManager singleton: no cgAccountInterface check and no log
		// line here. It therefore does not depend on which presenter was loaded.
		CGVipMallManager.getInstance().authorizeVipMallUser(authorizeVipMallUserBean);
	}
	public void showClearLoginStatusAllDevices(final ClearLoginStatusAllDevicesCallback callback) {
		// The null check runs inside the Runnable, so the field is read when the UI-thread task
		// executes, not at call time. With no presenter, callback is never invoked.
		CGMainThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (cgAccountInterface != null) {
					cgAccountInterface.showClearLoginStatusAllDevices(callback);
				} else {
					LogUtil.terminal(
							new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
									.module(CGNormalReportLog.ACCOUNT_MODULE)
									.logLevel(CGLog.LogLevel.e)
									.logs(
											"cgAccountInterface is null: showClearLoginStatusAllDevices()")
									.build());
				}
			}
		});
	}
	/**
	 * A single-method callback that receives only a CGError, with no success payload.
	 */
	public interface ClearLoginStatusAllDevicesCallback {
		void onResult(CGError error);
	}

	public void setAccountInfoCallback(AccountInfoCallback callback){
		// Both the debug and error lines of this method use the getAccountInfo label, so in the
		// logs this call looks the same as getAccountInfo below.
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
				.logLevel(CGLog.LogLevel.d).logs( LOG_TAG + ".getAccountInfo:").build());
		if (cgAccountInterface != null) {
			this.cgAccountInterface.setAccountInfoCallback(callback);
		}
		else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: getAccountInfo()").build());

		}
	}

	/**
	 * Unlike setAccountInfoCallback, this hands the callback over with a specific request. With no
	 * presenter, the callback is never called.
	 */
	public void getAccountInfo(AccountInfoCallback callback){
		LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
				.logLevel(CGLog.LogLevel.d).logs( LOG_TAG + ".getAccountInfo:").build());
		if (cgAccountInterface != null) {
			this.cgAccountInterface.getAccountInfo(callback);
		}
		else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: getAccountInfo()").build());

		}
	}

	/**
	 * 저장된 계정 정보를 반환합니다.
	 *
	 * @return 캐시된 계정 정보
	 */
	public CGAccountInfo getCachedAccountInfo() {
		// Reads AccountInfoHolder directly instead of asking the presenter. It neither logs nor
		// checks cgAccountInterface, and whatever the holder returns, including null, is passed
		// back unchanged.
		return AccountInfoHolder.get();
	}

	/**
	 * Email bind/login 인증번호 전송
	 * @param email 이메일 주소
	 * @param emailSendType 전송 유형
	 * @param callback 결과 콜백
	 */
	public void requestBindOrLoginEmailVerificationCode(String email, int emailSendType,
			CGResultCallback<Void> callback) {
		if (cgAccountInterface != null) {
			// emailSendType is forwarded as a raw int; no range is enforced at this layer. With no
			// presenter, callback is never called.
			cgAccountInterface.requestBindOrLoginEmailVerificationCode(email, emailSendType, callback);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: requestBindOrLoginEmailVerificationCode()").build());
		}
	}

	/**
	 * Email bind/login 이메일 코드로 로그인/바인딩
	 * @param email 이메일 주소
	 * @param code 인증번호
	 */
	public void bindOrLoginWithEmailCode(String email, String code) {
		if (cgAccountInterface != null) {
			// There is no callback parameter. Delegate's
			// onBindOrLoginWithAgainConfirmEmail(String) is the shown hook that carries an email
			// back.
			cgAccountInterface.bindOrLoginWithEmailCode(email, code);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bindOrLoginWithEmailCode()").build());
		}
	}

	/**
	 * Email bind/login 2차 확인
	 * @param email 이메일 주소
	 * @param code 인증번호
	 */
	public void bindOrLoginWithAgainConfirmLoginEmailCode(String email, String code) {
		if (cgAccountInterface != null) {
			// Takes the same (email, code) pair as bindOrLoginWithEmailCode but forwards to a
			// separate presenter method; which one applies is decided by the caller.
			cgAccountInterface.bindOrLoginWithAgainConfirmLoginEmailCode(email, code);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bindOrLoginWithAgainConfirmLoginEmailCode()").build());
		}
	}

	/**
	 * Email bind/login 재확인
	 * @param isConfirm 확인 여부
	 */
	public void emailAgainConfirmLogin(boolean isConfirm) {
		if (cgAccountInterface != null) {
			// Only a boolean is forwarded; no email or code travels with it.
			cgAccountInterface.emailAgainConfirmLogin(isConfirm);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: emailAgainConfirmLogin()").build());
		}
	}

	/**
	 * Email login 인증번호 전송
	 * @param email 이메일 주소
	 * @param emailSendType 전송 유형
	 * @param callback 결과 콜백
	 */
	public void requestLoginEmailVerificationCode(String email, int emailSendType,
			CGResultCallback<Void> callback) {
		if (cgAccountInterface != null) {
			// Same shape as the bind-or-login request above, but it forwards to the login-only
			// presenter method.
			cgAccountInterface.requestLoginEmailVerificationCode(email, emailSendType, callback);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: requestLoginEmailVerificationCode()").build());
		}
	}

	/**
	 * Email login 이메일 코드로 로그인
	 * @param email 이메일 주소
	 * @param code 인증번호
	 */
	public void loginWithEmailCode(String email, String code) {
		if (cgAccountInterface != null) {
			cgAccountInterface.loginWithEmailCode(email, code);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: loginWithEmailCode()").build());
		}
	}

	/**
	 * Email bind 인증번호 전송
	 * @param email 이메일 주소
	 * @param emailSendType 전송 유형
	 * @param callback 결과 콜백
	 */
	public void requestBindEmailVerificationCode(String email, int emailSendType,
			CGResultCallback<Void> callback) {
		if (cgAccountInterface != null) {
			// Same shape again, forwarded to the bind-only presenter method. The three request
			// methods differ only in which presenter method they reach.
			cgAccountInterface.requestBindEmailVerificationCode(email, emailSendType, callback);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: requestBindEmailVerificationCode()").build());
		}
	}

	/**
	 * Email bind 이메일 코드로 바인딩
	 * @param email 이메일 주소
	 * @param code 인증번호
	 */
	public void bindWithEmailCode(String email, String code) {
		if (cgAccountInterface != null) {
			cgAccountInterface.bindWithEmailCode(email, code);
		} else {
			LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
					.logLevel(CGLog.LogLevel.e).logs("cgAccountInterface is null: bindWithEmailCode()").build());
		}
	}

	/**
	 * Both the info and the error arrive in one call. Implementations have to decide from the
	 * arguments which case they received.
	 */
	public interface AccountInfoCallback {
		void onAccountInfoCallback(CGAccountInfo accountInfo, CGError error);
	}

	/**
	 * Protected and not referenced by any shown method. Its success case carries CGLoginSession,
	 * whereas Delegate uses CGSessionBase.
	 */
	protected interface tryBind {
		void tryBindSuccess(final CGLoginSession session);
		void tryBindError(CGError cgError);
	}

	/**
	 * This interface and the three listeners after it share one shape: an onError taking CGError
	 * and an onSuccess taking the result value.
	 */
	public interface ResetMobilePasswordListener {
		void onError(CGError error);
		void onSuccess(String phoneNum);
	}

	public interface SendSmsCodeListener {
		void onError(CGError error);
		void onSuccess(String phoneNumber);
	}

	public interface CountryCallingCodeListener {
		void onError(CGError error);
		void onSuccess(List<CountryCallingCodeBean> countryLists);
	}

	/**
	 * The success value is a Set, so each account type appears at most once.
	 */
	public interface OnGetAccountTypesListener {
		void onError(CGError error);
		void onSuccess(Set<CGAccountType> accountTypes);
	}

	/**
	 * Declares 24 abstract methods and no defaults. Every implementation must override all of
	 * them, and adding a method breaks every existing implementor.
	 */
	public interface Delegate {
		void onLoginSuccess(CGSessionBase accountInfo);
		void onLoginError(CGError error);

		void onBindAccountSuccess(CGSessionBase accountInfo);
		void onBindAccountError(CGError error);

		void onBindOrLoginSuccess(boolean isBinded, CGSessionBase accountInfo);
		void onBindOrLoginError(CGError error);
		void onBindOrLoginWithConfirm(final String accountInfo);

		void onBindOrLoginWithAgainConfirmEmail(String email);

		void onBindSocialInfo(boolean isCallback, final JSONArray jsonArray);

		/**
		 * The longest callback here: a status plus the account type, a bound flag, and two
		 * identifying strings, all delivered in one call.
		 */
		void onSwitchPGSAccountStatus(CGSwitchAccountStatus status, CGAccountType accountType, boolean isBinded, String cgId, String identifier);

		void onLogout();


		void onSendSmsCodeSuccess(String phoneNumber);
		void onSendSmsCodeError(CGError error);

		void onCountryCallingCodeSuccess(final List<CountryCallingCodeBean> countryLists);
		void onCountryCallingCodeError(CGError error);

		void onResetPasswordPending(String accountIdentifier);
		void onResetPasswordError(CGError error);

		void onResetMobilePasswordSuccess(String phoneNum);
		void onResetMobilePasswordError(CGError error);

		void onNeedVIPMAllAuthorization();
		void onAuthorizeVipMallUserCallback(CGError err);

		void onCloseUserCenter();

		/**
		 * Carries three strings in one call, with no CGError counterpart declared for it.
		 */
		void onCgIdAutoLogin(final String cgId, final String token, final  String idCode);

		void onUserCenterOpenFailed();

	}
}
