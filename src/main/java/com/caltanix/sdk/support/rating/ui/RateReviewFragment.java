/*
 * Builds and shows the rating prompt as an AlertDialog rather than an actual fragment.
 * Construction reads the URL, theme and feature flags from extras on the hosting activity's
 * intent, where CGRatingHelper writes them, and builds the dialog once; showDialog and dismiss
 * only toggle that same dialog. Each button reports the choice to the listener captured from
 * CGRatingHelper at construction. The feedback button reaches the support helpers by class name
 * through reflection. Further helpers derive a language code and user metadata from the current
 * game settings and user.
 */
package com.caltanix.sdk.support.rating.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RateReviewFragment {
    private static final String TAG = "RateReviewFragment";

    /**
     * Codes passed to sendActionNotification to choose which listener callback fires.
     */
    private static final int ACTION_RATE  = 101;
    private static final int ACTION_FEEDBACK = 102;
    private static final int ACTION_CLOSE = 103;
    boolean rateEnabled;
    boolean helpEnabled;
    boolean smarthelpEnabled;
    Context mContext;
    AlertDialog mDialog;
    CGRatingHelper.OnAlertToRateListener mListener;
    String customTheme;

    String mUrl;

    /**
     * The context must be an Activity, because onCreateDialog casts it to read the intent extras.
     */
    public RateReviewFragment(Context activity) {
        mContext = activity;
        mListener = CGRatingHelper.getInstance().getRateListener();
        onCreateDialog();
    }

    public void showDialog() {
        // Shows only when the dialog is not already showing, so repeated calls do not stack
        // windows.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void onCreateDialog() {
        Activity activity = (Activity) mContext;
        // With no extras, every flag stays false and the URL and theme stay null, so only the
        // close button is added.
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getBoolean returns false for a missing key, so an absent flag hides its
            // button.
            mUrl = bundle.getString("url");
            customTheme = bundle.getString("theme");
            helpEnabled = bundle.getBoolean("helpEnabled");
            smarthelpEnabled = bundle.getBoolean(CGRatingHelper.SMART_HELP_ENABLED);
            rateEnabled = bundle.getBoolean("rateEnabled");
        }
        mDialog = initAlertDialog(activity);
    }

    /**
     * Reports the same way as the close button, for callers that close the prompt themselves.
     */
    public void cancel() {
        sendActionEvent("later");
        sendActionNotification(ACTION_CLOSE);
    }

    private AlertDialog initAlertDialog(Context context) {
        AlertDialog.Builder customBuilder;
        if (customTheme != null) {
            // The theme name is resolved to a style id, and any id of 0 or below falls back to the
            // default dialog style.
            int style = ResourceUtils.getStyleId(context, customTheme);
            if (style > 0) {
                customBuilder = new AlertDialog.Builder(context, style);
            } else {
                customBuilder = new AlertDialog.Builder(context);
            }
        } else {
            customBuilder = new AlertDialog.Builder(context);
        }

        customBuilder.setMessage(ResourceUtils.getStringId(context, "cg__rate_desc"));
        // The title and buttons are set on the created dialog rather than on the builder.
        mDialog = customBuilder.create();
        mDialog.setTitle(ResourceUtils.getStringId(context, "cg__rate_title"));
        mDialog.setCanceledOnTouchOutside(false);
        // Present only when CGRatingHelper found the running package equal to the configured one.
        if (rateEnabled) {
            mDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_appstore")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a URL the listener is still told about the rate choice, but
                            // no store page opens.
                            if (TextUtils.isEmpty(mUrl)) {
                                sendActionNotification(ACTION_RATE);
                                return;
                            }
                            mUrl = mUrl.trim();
                            if (!TextUtils.isEmpty(mUrl)) {
                                gotoRateApp(mUrl);
                            }
                            sendActionEvent("reviewed");
                            sendActionNotification(ACTION_RATE);
                        }
                    });
        }
        // Shown when either support module is enabled; when both are, the smarthelp branch below
        // wins.
        if (helpEnabled || smarthelpEnabled) {
            mDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_feedback")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendActionEvent("feedback");
                            sendActionNotification(ACTION_FEEDBACK);

                            // Reflection failures, including Errors, are caught and only printed;
                            // the listener has already been notified by this point.
                            try {
                                if (smarthelpEnabled) {
                                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.support.smarthelp.CGSmarthelpHelper",
                                            "showHelpView", new Class[]{CGShowHelpViewInterface.CGSmartHelpViewType.class}, new Object[]{CGShowHelpViewInterface.CGSmartHelpViewType.Conversation});
                                } else {
                                    Object helper = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper",
                                            "getInstance", null);
                                    if (helper != null) {
                                        ReflectionUtils.invokeInstanceMethod(helper, "showConversation", new Class[0]);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (Error e2) {
                                e2.fillInStackTrace();
                            }
                        }
                    });
        }

        // The close button is always added, whatever the flags.
        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                context.getResources().getString(ResourceUtils.getStringId(context, "cg__rate_close")),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendActionEvent("later");
                        sendActionNotification(ACTION_CLOSE);
                    }
                });

        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }


    void gotoRateApp(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url.trim()));
            // Starts the store page only when some installed app can handle the intent.
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
            }
        }
    }

    void sendActionEvent(String event) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "periodic");
        data.put("response", event);
    }

    /**
     * A null listener or an unknown code makes this do nothing.
     */
    void sendActionNotification(int action) {
        if (mListener != null) {
            switch (action) {
                case ACTION_RATE:
                    mListener.onRateAction("go to rate");
                    break;
                case ACTION_FEEDBACK:
                    mListener.onFeedbackAction("go to feedback");
                    break;
                case ACTION_CLOSE:
                    mListener.onCloseUIAction("close rate");
                    break;
                default:
                    break;
            }
        }
    }

    public String getGameLang() {
        // A custom game language takes precedence; otherwise the OS locale tag is used.
        String language = LanguageResourceUtils.getGameLanguageCode(); // Use custom language if defined.

        try {
            String tag = language;
            if (tag == null) {
                tag = Locale.getDefault().toLanguageTag(); // os language
            }

            // Map Chinese variants to zh-Hans / zh-Hant.
            if (tag.equals("zh_CN") || tag.equals("zh-CN") || tag.contains("zh-Hans")) {

                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.SimplifiedChinese);
                return "zh-Hans";
            } else if (tag.equals("zh_TW") || tag.equals("zh-TW") || tag.contains("zh-Hant")) {
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.TraditionalChinese);
                return "zh-Hant";
            }
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        // Other cases return the custom code unchanged, or only the OS language part, e.g. a
        // "fr-FR" locale gives "fr".
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
        return language;

    }

    /**
     * For example, a paid user with VIP level 3 gives the tags "Paid User" and "vip3"; a free user
     * without a VIP level gives an empty array.
     */
    private String[] getTagsData() {
        List<String> list = new ArrayList<>();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        if (userInfo.isPaidUser()) {
            list.add("Paid User");
        }
        if (userInfo.getVipLevel() != null) {
            list.add("vip" + userInfo.getVipLevel());
        }

        return list.toArray(new String[list.size()]);
    }

    private HashMap<String, Object> getHelpshiftMetadata() {
        HashMap<String, Object> metadata = new HashMap<>();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        // The game id is given an "id" prefix, while user fields are stored as returned and may be
        // null.
        metadata.put("Game ID", "id" + ContextConstantUtils.getGameId());
        metadata.put("Funplus ID", userInfo.getUid());
        metadata.put("Game Server ID", userInfo.getGameServerId());
        metadata.put("Game User ID", userInfo.getGameUserId());
        metadata.put("Game User Name", userInfo.getGameUserName());
        metadata.put("Game User VIP Level", userInfo.getVipLevel());
        metadata.put("Game User Level", userInfo.getLevel());
        metadata.put("tags", getTagsData());
        return metadata;
    }
}
