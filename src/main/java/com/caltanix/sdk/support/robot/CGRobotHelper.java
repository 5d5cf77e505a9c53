/*
 * Singleton support module that reads Messenger settings from an app config, reports whether a
 * Messenger support chat can be opened, and opens it through an m.me link. initialize must run
 * first; until then getMessengerBotState returns -1 and openFbMessengerApp does nothing. Opening
 * gathers the user's uid, nickname, app id and language into JSON, Base64-encodes it as the ref
 * query value, and passes the URL to openWebPage. openWebPage launches a VIEW intent from the
 * current activity and steers it to Chrome when Chrome can resolve the link.
 */
package com.caltanix.sdk.support.robot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGRobotHelper extends BaseSupportHelper {

    private static final String LOG_TAG = "CGRobotHelper";
    /**
     * Created eagerly; all config state lives on this one instance.
     */
    private static final CGRobotHelper instance = new CGRobotHelper();
    /**
     * Codes returned by getMessengerBotState; 1 is the only value that lets openFbMessengerApp
     * continue.
     */
    private static final int MESSENGER_STATE_AVAILABLE   = 1 ;
    private static final int MESSENGER_STATE_UNINSTALLED = 0 ;
    private static final int MESSENGER_STATE_UNAVAILABLE = -1;
    /**
     * Formats to "8.0.0.0.0": the base string plus "." and the integer 0.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.0.0.0", 0);

    private boolean ismoduleInitialized = false;
    private boolean messengerEnable = false;
    /**
     * Keeps 0 when initialize never finds messenger_app_id; messengerPage likewise stays null.
     */
    private int messengerId        ;
    private String messengerPage   ;

    private static CGLogUtil mLogUtil = new CGLogUtil("support", LOG_TAG);

    public static CGRobotHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject appConfig) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // Each key is optional, so a missing key keeps the previous value. A value of the wrong
        // type makes the getter throw JSONException out of initialize.
        if (appConfig.has("messenger_enable")) {
            messengerEnable = appConfig.getBoolean("messenger_enable");
        }
        if (appConfig.has("messenger_app_id")) {
            messengerId = appConfig.getInt("messenger_app_id");
        }
        if (appConfig.has("messenger_page_id")) {
            messengerPage = appConfig.getString("messenger_page_id");
        }
        // Set last, so a config that throws above leaves the module uninitialized and every state
        // query returns -1.
        this.ismoduleInitialized = true;
    }

    @ApiAnnotation(clazz = LOG_TAG)
    public int getMessengerBotState() {
        // Disabled or uninitialized gives -1; only after that is the package com.facebook.orca
        // checked, giving 0 when absent and 1 when present.
        if (this.ismoduleInitialized && messengerEnable) {
            if (!SystemUtil.isAppInstall("com.facebook.orca")) {
                return MESSENGER_STATE_UNINSTALLED;
            } else {
                return MESSENGER_STATE_AVAILABLE;
            }
        }
        return MESSENGER_STATE_UNAVAILABLE;
    }

    /**
     * 打开facebook messanger客服对话
     * @param nickname nickname
     */
    public void openFbMessengerApp(String nickname) {
        // Uses product type 1.
        openFbMessengerApp(nickname, 1);
    }

    /**
     * 打开facebook messanger客服对话
     * @param nickname nickname
     * @param product_type product type, default:1
     */
    @ApiAnnotation(clazz = LOG_TAG)
    public void openFbMessengerApp(String nickname, int product_type) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("fb messenger state: " + getMessengerBotState()).build());
        // Any state other than 1 returns silently without opening anything.
        if (MESSENGER_STATE_AVAILABLE != getMessengerBotState()) {
            return;
        }
        String uid = ContextConstantUtils.getCurrentUser().getUid();
        String lang = LanguageResourceUtils.getGameLanguageCode();
        // The game's language code wins; the device default locale is used only when the game
        // reports none.
        if (null != lang) {
            lang = DeviceUtils.patternRules(lang);
        } else {
            lang = DeviceUtils.formatLanguage(Locale.getDefault());
        }

        // Null or empty nicknames fall back to the game user name; if that is also null, the JSON
        // gets an empty string.
        if (TextUtils.isEmpty(nickname)) {
            nickname = ContextConstantUtils.getCurrentUser().getGameUserName();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("uid", uid);
            params.put("nickname", nickname != null? nickname : "" );
            params.put("appid", messengerId);
            params.put("lang", lang);
            params.put("product_type", product_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("fb messenger params: " + params.toString()).build());
        String ref = params.toString();
        // Base64.DEFAULT wraps output every 76 characters and ends with a newline; stripping them
        // keeps the ref a single unbroken query value.
        String encoderef = Base64.encodeToString(ref.getBytes(), Base64.DEFAULT).replaceAll("\r|\n", "");
        StringBuilder builder = new StringBuilder("https://m.me/");
        builder.append(messengerPage)
                .append("?ref=")
                .append(encoderef);
        this.openWebPage(builder.toString());
    }

    /**
     * Builds the same kind of link from fixed sample values and a literal page placeholder.
     */
    private void openTest() {
        Map<String, String> test = new HashMap<>();
        test.put("uid", "12321");
        test.put("nickname", "James");
        test.put("appid", "84");
        test.put("lang", "en_US");
        test.put("product_type", "1");

        JSONObject game = new JSONObject();
        try {
            game.put("uid", "123456");
            game.put("nickname", "testuser");
            game.put("appid", 84);
            game.put("lang", "zh_CN");
            game.put("product_type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String ref = game.toString();
        String base64 = Base64.encodeToString(ref.getBytes(), Base64.DEFAULT).replaceAll("\r|\n", "");
        String text = "https://m.me/" + "PAGE_ID?ref=" + base64;
        openWebPage(text);
    }


    private void openWebPage(String url) {
        Uri result = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(result);

        Activity activity = ContextConstantUtils.getCurrentActivity();
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("fb messenger url: " + intent.getData().toString()).build());
        // Prefer Chrome when it can handle the link
        ActivityInfo targetActivity = null;
        // MATCH_DEFAULT_ONLY limits results to activities in the default category, the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> resolves = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolve : resolves) {
            if (resolve.activityInfo.packageName.equals("com.android.chrome")) {
                targetActivity = resolve.activityInfo;
                break;
            }
        }
        // Without a Chrome match the intent stays implicit and the system picks the handler.
        if (null != targetActivity) {
            intent.setComponent(new ComponentName(targetActivity.packageName, targetActivity.name));
        }
        activity.startActivity(intent);
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }
}
