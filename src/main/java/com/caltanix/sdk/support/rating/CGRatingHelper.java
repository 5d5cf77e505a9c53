/*
 * Singleton support module that prompts a player to rate the app in three ways: a custom rating
 * dialog, a direct jump to the Google Play store listing, or the Google Play in-app review flow.
 * initialize must run first. It stores the expected package name, creates the ReviewManager and
 * asynchronously requests a ReviewInfo, and each public entry point logs and returns until it has
 * run. showRateAlert hands its settings to RateReviewFragment by writing extras onto the current
 * activity's intent, which the fragment reads when it is constructed. The rate listener and the
 * dialog theme are static, and the fragment fetches the listener through getRateListener.
 */
package com.caltanix.sdk.support.rating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.support.CGSupport;
import com.caltanix.sdk.support.rating.ui.RateReviewFragment;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGRatingHelper extends BaseSupportHelper {
    private static final String LOG_TAG = CGRatingHelper.class.getSimpleName();
    /**
     * Formats as the fixed base version followed by ".0"; it is only written to the log by
     * initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.2.0.1", Integer.valueOf(0));
    /**
     * Extra key shared with RateReviewFragment, which reads this flag back from the activity's
     * intent.
     */
    public static final String SMART_HELP_ENABLED = "smart_help_enabled";

    /**
     * Set only at the end of initialize; showRateAlert, gotoRating and inAppReview all check it
     * before doing anything.
     */
    private boolean ismoduleInitialized = false;
    /**
     * Cached dialog wrapper, reused by later showRateAlert calls until setRateTheme or onDestroy
     * clears it.
     */
    private RateReviewFragment mFragment;
    /**
     * RateReviewFragment copies this value in its constructor, so a listener registered after a
     * fragment is built reaches only fragments built later.
     */
    private static OnAlertToRateListener rateListener = null;

    private static String mRatingTheme = null;
    /**
     * Callers append a package name directly to this prefix to form the store listing address.
     */
    private static String RATE_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * Read from the "pkgname" config key; startRateFragment turns on the rate button only when the
     * running app's package name equals it.
     */
    private String mPkgName;

    private static final CGRatingHelper instance = new CGRatingHelper();

    public static CGRatingHelper getInstance() {
        return instance;
    }

    /**
     * Cached result of the "helpshift" enabled check: once true it is kept, while false is checked
     * again on every showRateAlert.
     */
    private boolean helpEnabled;

    private CGRatingHelper() {
    }

    @Override
    public void initialize(JSONObject subModuleConfig) throws Exception {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                        .build()
        );
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("caltanix rating init!")
                        .build()
        );
        mPkgName = subModuleConfig.getString("pkgname");
        mInAppReviewManager = ReviewManagerFactory.create(ContextConstantUtils.getActiveContext());
        // The request completes asynchronously, and mReviewInfo stays null until it succeeds, so
        // an early inAppReview call logs and returns.
        Task<ReviewInfo> request = mInAppReviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            try{
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("request.addOnCompleteListener success")
                                    .build()
                    );
                    // This ReviewInfo is reused by every later inAppReview call.
                    mReviewInfo = task.getResult();
                } else {
                    // There was some problem, continue regardless of the result.
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, "initialize")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("flow.addOnCompleteListener failed")
                                    .build()
                    );
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        });
        // Set as soon as the review request has started, not when it completes.
        ismoduleInitialized = true;
    }

    /**
     * 注册评分监听接口
     *
     * @param listener 传入接口参数
     **/
    public void registerRateListener(OnAlertToRateListener listener) {
        rateListener = listener;
    }

    /**
     * @return 监听接口
     */
    public OnAlertToRateListener getRateListener() {
        return rateListener;
    }

    /**
     * 设置弹窗样式
     *
     * @param customTheme 样式名
     */
    public void setRateTheme(String customTheme) {
        // The theme is read only when a fragment is built, so clearing the cached one makes the
        // next showRateAlert build a new dialog with this theme.
        mRatingTheme = customTheme;
        if (mFragment != null) {
            mFragment = null;
        }
    }

    /**
     * Show the rating dialog
     *
     * @param appid:   Android package name
     */
    public void showRateAlert(String appid) {
        if (!ismoduleInitialized) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, "showRateAlert")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("[caltanix error]: rating module isn`t inited")
                            .build()
            );
            return;
        }

        if (!helpEnabled) {
            helpEnabled = CGSupport.getInstance().isHelperEnabled("helpshift");
        }
        // Plain concatenation, e.g. "com.example.game" is appended directly to the store prefix
        // with no encoding or checks.
        String url = RATE_URL + appid;
        startRateFragment(url);
    }

    /**
     * Go to the store page for rating
     *
     * @param appid :   Android package name
     */
    public void gotoRating(String appid) {
        if (!ismoduleInitialized) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, "gotoRating")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("[caltanix error]: rating module isn`t inited")
                            .build()
            );
            return;
        }

        String url = RATE_URL + appid;
        // gotoRateApp starts the store page only if some app can handle the URL; the "reviewed"
        // event is recorded either way.
        gotoRateApp(url.trim());
        sendActionEvent("reviewed");
    }

    // InApp Review

    private ReviewManager mInAppReviewManager;
    /**
     * The review manager is set synchronously in initialize, while the review info is set only
     * when the asynchronous request succeeds.
     */
    private ReviewInfo mReviewInfo;


    /**
     * InApp Review like Google Play
     *
     * @param activity :   Android activity
     */
    public void inAppReview(Activity activity) {
        if (!ismoduleInitialized) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("[caltanix error]: rating module isn`t inited")
                            .build()
            );
            return;
        }

        if (mInAppReviewManager == null) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("[caltanix error]: rating mInAppReviewManager isn null")
                            .build()
            );
            return;
        }
        if (mReviewInfo == null) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("[caltanix error]: rating mReviewInfo isn null")
                            .build()
            );
            return;
        }
        // The flow is launched on the activity's UI thread, and the completion listener logs the
        // same message whatever the task's result.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Task<Void> flow = mInAppReviewManager.launchReviewFlow(activity, mReviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // Logged whatever the result of the flow.
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, "inAppReview")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("flow.addOnCompleteListener success")
                                    .build()
                    );
                });
            }
        });

    }

    private void startRateFragment(String url) {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This intent is only used to check that some app can open the URL; it is never
                // started here.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (!TextUtils.isEmpty(url)) {
                    intent.setData(Uri.parse(url.trim()));
                }

                // Extras are written onto the activity's own intent, which is how
                // RateReviewFragment receives them, and they stay there for later calls.
                currentActivity.getIntent().putExtra("helpEnabled", helpEnabled);
                currentActivity.getIntent().putExtra(SMART_HELP_ENABLED, CGSupport.getInstance().isHelperEnabled("smarthelp"));
                // When the URL is empty or nothing can open it, no dialog is shown and nothing is
                // logged.
                if (!TextUtils.isEmpty(url) && intent.resolveActivity(currentActivity.getPackageManager()) != null) {
                    currentActivity.getIntent().putExtra("url", url);
                    if (mRatingTheme != null) {
                        currentActivity.getIntent().putExtra("theme", mRatingTheme);
                    }
                    if (currentActivity.getPackageName().equals(mPkgName)) {
                        currentActivity.getIntent().putExtra("rateEnabled", true);
                    }
                    // A reused fragment keeps the extras it read when it was built; only a new
                    // fragment reads the updated ones.
                    if (mFragment == null) {
                        mFragment = new RateReviewFragment(currentActivity);
                    }
                    mFragment.showDialog();
                }
            }
        });
    }

    /**
     * Does nothing when the URL is empty or no installed app can handle it.
     */
    void gotoRateApp(String url) {
        if (!TextUtils.isEmpty(url)) {
            Activity currentActivity = ContextConstantUtils.getCurrentActivity();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
                currentActivity.startActivity(intent);
            }
        }
    }

    void sendActionEvent(String event) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "periodic");
        data.put("response", event);
    }

    /**
     * The fragment is kept after dismissal, so the next showRateAlert can show the same dialog
     * again.
     */
    @Override
    public void onStop() {
        if (mFragment != null) {
            mFragment.dismiss();
        }
    }

    /**
     * Dropping the reference makes the next showRateAlert build a fresh fragment from the current
     * intent extras.
     */
    @Override
    public void onDestroy() {
        if (mFragment != null) {
            mFragment = null;
        }
    }

    /**
     * RateReviewFragment calls these with the fixed strings "go to rate", "go to feedback" and
     * "close rate" when the matching button is pressed.
     */
    public interface OnAlertToRateListener {
        void onRateAction(String action);   //goto rate
        void onFeedbackAction(String action);   //goto feedback
        void onCloseUIAction(String action);    //close rate
    }
}
