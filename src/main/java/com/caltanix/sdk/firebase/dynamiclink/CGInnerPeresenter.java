/*
 * Builds short dynamic links from the stored config, fetches the launch payload and shares links
 * to the messenger package, reporting every outcome to the delegate held in this object.
 * initialize fills the config fields and sets the initialized flag that requestPayload checks.
 * buildShortDynamicLink and the public shareToMessenger both run through postDeeplinkAndShare,
 * which needs a logged-in user id and a valid CGSLFirebaseConfig before it asks CGShortLinkManager
 * for a link. Payloads arrive asynchronously through OnPayLoadResult once setDelegate has
 * registered this object as a monitor. The last Firebase payload is cached in a static field so
 * that a delegate set later still receives it.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGSLFirebaseConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.safedk.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CGInnerPeresenter implements ICGPayLoadResultHandler, IPeresenter {
	/**
	 * Used both for the install check and as the target package of the share intent.
	 */
	public static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";

	/**
	 * domain and baseUrl start as null and stay so until initialize finds their keys;
	 * buildShortDynamicLink refuses to run without both.
	 */
	private String domain;
	private String baseUrl;
	private String bundleId = "";
	private String appStoreId = "";
	private String deeplink = "";

	private CGDynamiclinkHelper.Delegate delegate;

	/**
	 * Static, so it is shared by every instance; it holds the last Firebase-type payload and is
	 * replayed in setDelegate.
	 */
	private static String payloadCache = "";
	private boolean ismoduleInitialized = false;

	protected CGInnerPeresenter(){

	}

	/**
	 * Each key is optional, and a missing key leaves the field's earlier value in place; a
	 * JSONException from reading a value propagates before ismoduleInitialized is set.
	 */
	@Override
	public boolean initialize(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("domain")) {
			domain = jsonObject.getString("domain");
		}
		if (jsonObject.has("baselink")) {
			baseUrl = jsonObject.getString("baselink");
		}
		if(jsonObject.has("ios_bundle_id")){
			bundleId = jsonObject.getString("ios_bundle_id");
		}
		if(jsonObject.has("app_store_id")){
			appStoreId = jsonObject.getString("app_store_id");
		}
		if(jsonObject.has("deeplink")){
			deeplink = jsonObject.getString("deeplink");
		}
		ismoduleInitialized = true;
		return true;
	}

	@Override
	public void buildShortDynamicLink(String payload) {
		// Only baseUrl and domain are checked here; whether the other fields are acceptable is
		// decided by the config check in postDeeplinkAndShare.
		if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(domain)) {
			// The encoded link only goes into the log; postDeeplinkAndShare receives the raw
			// payload and builds its own config from it.
			String link = getPayloadUrl(payload);
			LogUtil.terminal(new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, "")
					.methodName("buildShortDynamicLink")
					.logLevel(CGLog.LogLevel.d)
					.logs(String.format("final build params domain: %s, link: %s, bundleId: %s, appstoreid: %s",domain,link,bundleId,appStoreId))
					.build());
			postDeeplinkAndShare(payload, domain, appStoreId, baseUrl, deeplink, bundleId, new ShareToMessageCallback() {
				@Override
				public void onShareToMessageSuccess(String shortLink) {
					if(delegate != null) {
						delegate.onBuildShortLinkSuccess(shortLink);
					}

				}

				@Override
				public void onShareToMessageFail(CGError error) {
					if (delegate != null) {
						delegate.onBuildShortLinkFail(error);
					}
				}
			});
		} else {
			if (delegate != null) {
				// Reported at once on the calling thread, unlike the asynchronous results of a
				// successful request.
				delegate.onBuildShortLinkFail(CGError.DynamicLinkBuildFail);
			}
			LogUtil.terminal(new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, "")
					.methodName("buildShortDynamicLink")
					.logLevel(CGLog.LogLevel.e)
					.logs("baseUrl or domain is null ")
					.build());
		}
	}

	@Override
	public void setDelegate(CGDynamiclinkHelper.Delegate delegate) {
		this.delegate = delegate;
		// Registers this object as the Firebase payload monitor again on every call, including
		// when the delegate is null.
		CGShortLinkMonitorPayloadConfig config = new CGShortLinkMonitorPayloadConfig.Builder().type(CGBuildShortLinkType.CGBuildShortLinkTypeFirebase).build();
		CGShortLinkManager.getInstance().setDelegateMonitorPayloadWithConfig(config, this);
		// Replays a payload cached from an earlier OnPayLoadResult, so a delegate set after the
		// payload arrived still receives it.
		if (delegate != null && !TextUtils.isEmpty(payloadCache)) {
			delegate.onRequestPayloadSuccess(payloadCache);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		Log.e(CGDynamiclinkHelper.LOG_TAG, "requestCode" + requestCode + "resultCode" + resultCode);
		// 991 is the request code that shareToMessenger passes when it starts the share activity.
		if (requestCode == 991) {
			if (delegate != null) {
				delegate.onShareToMessengerUnknow();
			}
		}

	}

	/**
	 * Appends the URL-encoded payload to baseUrl, for example baseUrl "B" with payload "a b&c"
	 * gives "B/?payload=a+b%26c". A null or empty payload returns baseUrl unchanged, and if
	 * encoding throws the result ends in "/?payload=" with no value.
	 */
	private String getPayloadUrl(String payload) {
		StringBuilder builder = new StringBuilder(baseUrl);
		if (!TextUtils.isEmpty(payload)) {
			builder.append("/?payload=");
			try {
				builder.append(URLEncoder.encode(payload, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}

	@Override
	public void requestPayload(boolean isActivate) {
		LogUtil.terminal(new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGNormalReportLog.FIREBASE_MODULE)
				.logType(CGLog.LogType.rum)
				.logLevel(CGLog.LogLevel.d)
				.methodName("start_requestPayload")
				.logs(" start requestPayload isActive "+isActivate)
				.build());
		// Without initialization no request is made; the caller gets an empty success only when
		// isActivate is true and a delegate is set.
		if (!ismoduleInitialized) {
			if ((delegate != null) && isActivate) {
				delegate.onRequestPayloadSuccess("");
			}
			return;
		}
		// The answer does not come back from this call; it arrives later in OnPayLoadResult.
		CGShortLinkManager.getInstance().getPayloadWithType(CGBuildShortLinkType.CGBuildShortLinkTypeFirebase);
	}

	@Override
	public void shareToMessenger(String payload) {
		postDeeplinkAndShare(payload, domain, appStoreId, baseUrl, deeplink, bundleId, new ShareToMessageCallback() {
			@Override
			public void onShareToMessageSuccess(String shortLink) {
				// The token is the last path segment, for example "host/abc/T1" gives "T1"; split
				// drops trailing empty strings, so a link ending in "/" yields the segment before
				// it.
				String[] splitOfLink = shortLink.split("/");
				String token = splitOfLink[splitOfLink.length - 1];
				HashMap<String, Object> bi_data = new HashMap<>();
				bi_data.put("token", token);
				bi_data.put("sender_id", ContextConstantUtils.getCurrentUser().getUid());

				CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.redeem_shortLink, bi_data);
				// Calls the private four-argument overload, not this method again, and passes the
				// delegate as it is at this moment.
				shareToMessenger(shortLink, MESSENGER_PACKAGE_NAME, token, delegate);
			}
			@Override
			public void onShareToMessageFail(CGError error) {
				if (delegate != null) {
					delegate.onShareToMessengerFail(error);
				}
			}
		});
	}

	/**
	 * Lets both public entry points reuse postDeeplinkAndShare while mapping its outcome to
	 * different delegate methods.
	 */
	interface ShareToMessageCallback {
		void onShareToMessageSuccess(String shortLink);
		void onShareToMessageFail(CGError error);
	}

	private void postDeeplinkAndShare(String payload, String domain, String appId, String baseUrl, String deeplink, String bundleId, final ShareToMessageCallback callback) {
		// A null user id stops the request with UserNotLoggedIn before any config is built.
		final String uid = ContextConstantUtils.getCurrentUser().getUid();
		if (uid == null) {
			if (callback != null) {
				callback.onShareToMessageFail(CGError.UserNotLoggedIn);
			}
			return;
		}

		// The package name comes from the current activity, and a null payload is sent as an empty
		// string.
		final CGSLFirebaseConfig config = new CGSLFirebaseConfig.Builder(deeplink)
				.androidPackageName(ContextConstantUtils.getCurrentActivity().getPackageName())
				.appStoreId(appId)
				.baseLink(baseUrl)
				.iosBundleId(bundleId)
				.senderId(uid)
				.domain(domain)
				.appId(CGBi.getAppTag())
				.dataVersion(CGBi.getDataVersion())
				.gameId(ContextConstantUtils.getGameId())
				.payload(TextUtils.isEmpty(payload) ? "" : payload)
				.build();

		StringBuilder sb = new StringBuilder();
		// isAvailable writes its reason into sb, and that text is attached to the error as its
		// extra; callback is not null-checked here, and both callers shown pass a non-null
		// callback.
		if (!config.isAvailable(sb)) {

			CGError error = CGError.DynamicLinkBuildFail;
			error.setExtra(sb.toString());
			callback.onShareToMessageFail(error);
			return;
		}

		CGShortLinkManager.getInstance().buildShortLinkWithConfig(config, new ICGBuildShortLinkResultHandler() {
			@Override
			public void OnBuildShortLinkResult(CGError error, String shortlink) {

				// A non-null error goes straight to the fail path; a null error with an empty
				// shortlink fires neither callback.
				if (error != null) {
					callback.onShareToMessageFail(error);
					return;
				}

				if (!TextUtils.isEmpty(shortlink)) {
					LogUtil.terminal(new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGNormalReportLog.SHARE_MODULE)
							.module(CGNormalReportLog.FIREBASE_MODULE)
							.logType(CGLog.LogType.rum)
							.logLevel(CGLog.LogLevel.d)
							.methodName("postDeeplinkAndShare")
							.eTag("postDeeplinkAndShare")
							.eventParams("postDeeplinkAndShare")
							.currentState("success")
							.logs("shortlink:"+shortlink)
							.build());
					if (callback != null) {
						callback.onShareToMessageSuccess(shortlink);
					}
				}
			}
		});
	}

	private void shareToMessenger(String shortLink, String packageName, String token, CGDynamiclinkHelper.Delegate delegate) {
		// When the package is missing, the delegate gets AppNotInStalled and no intent is built.
		if (SystemUtil.isAppInstall(packageName)) {
			//如果包名存在

			Activity curActivity = ContextConstantUtils.getCurrentActivity();
			HashMap<String, Object> bi_data = new HashMap<>();
			bi_data.put("token", token);
			bi_data.put("sender_id", ContextConstantUtils.getCurrentUser().getUid());
			// The share event is reported before the activity starts, so it is sent even when
			// starting the activity throws.
			CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.share_shortlink, bi_data);
			LogUtil.terminal(new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGNormalReportLog.SHARE_MODULE)
					.module(CGNormalReportLog.FIREBASE_MODULE)
					.logType(CGLog.LogType.rum)
					.logLevel(CGLog.LogLevel.e)
					.methodName("shareToMessenger")
					.eTag("shareToMessenger")
					.eventParams("shareToMessenger")
					.currentState("success")
					.logs("shareToMessenger success")
					.build());
			// A plain-text SEND intent that carries the short link and is limited to packageName,
			// so no app chooser is involved.
			Intent shareIntent = new Intent();
			shareIntent.setAction("android.intent.action.SEND");
			shareIntent.putExtra("android.intent.extra.TEXT", shortLink);
			shareIntent.setType("text/plain");
			shareIntent.addFlags(268435456);
			shareIntent.setPackage(packageName);
			// Any exception from starting the activity becomes OpenAppFailed; a successful start
			// reports nothing until onActivityResult.
			try {
				loggedStartActivityForResult( curActivity, shareIntent, 991);
			} catch (Exception e) {
				if (delegate != null) {
					delegate.onShareToMessengerFail(CGError.OpenAppFailed);
				}
				LogUtil.terminal(new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGNormalReportLog.SHARE_MODULE)
						.module(CGNormalReportLog.FIREBASE_MODULE)
						.logType(CGLog.LogType.rum)
						.logLevel(CGLog.LogLevel.d)
						.methodName("shareToMessenger")
						.eTag("shareToMessenger")
						.eventParams("shareToMessenger")
						.currentState("fail")
						.logs("FailedTo startActivityForResult :"+e.getMessage())
						.build());
				return;
			}
		}else{
			if (delegate != null) {
				delegate.onShareToMessengerFail(CGError.AppNotInStalled);
			}
			LogUtil.terminal(new CGNormalReportLog.Builder(CGDynamiclinkHelper.LOG_TAG, CGNormalReportLog.SHARE_MODULE)
					.module(CGNormalReportLog.FIREBASE_MODULE)
					.logType(CGLog.LogType.rum)
					.logLevel(CGLog.LogLevel.d)
					.methodName("shareToMessenger")
					.eTag("shareToMessenger")
					.eventParams("shareToMessenger")
					.currentState("fail")
					.logs("FailedTo isContainPackName is false,dont have messenger")
					.build());
		}
	}

	@Override
	public void OnPayLoadResult(final CGError error, final String payload,final CGBuildShortLinkType type) {
		// Results for other link types are ignored; for Firebase the payload is cached before the
		// delegate check, even when error is non-null, so setDelegate can replay it later.
		if (CGBuildShortLinkType.CGBuildShortLinkTypeFirebase == type) {
			payloadCache = payload;
			if (delegate != null) {
				if (error != null) {
					delegate.onRequestPayloadFail(error);
				} else {
					delegate.onRequestPayloadSuccess(payload);
				}
			} else {
				return;
			}
		}
	}

	public static void loggedStartActivityForResult(Activity activity, Intent intent, int i){
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		// A null intent starts nothing and reports nothing; the log line is written either way.
		if (intent!=null) {
			activity.startActivityForResult(intent, i);
		}
	}
}
