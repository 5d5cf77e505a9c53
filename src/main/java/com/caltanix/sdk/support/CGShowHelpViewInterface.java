/*
 * Contract for a customer-support help view. A caller initializes it from JSON config, registers a
 * ShowSmartHelpCallback, then asks for the unread count or opens the FAQ or conversation view. The
 * remaining methods relay activity results, login state, language and network changes, and
 * teardown.
 */
package com.caltanix.sdk.support;

import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public interface CGShowHelpViewInterface {
    enum CGSmartHelpViewType {
        FAQ, Conversation
    }
    /**
     * Each callback carries a CGError next to its result, so the implementation reports failures
     * through the same method as successes.
     */
    public interface ShowSmartHelpCallback{
        void onReceiveCSMessage(int unreadMessageCount, CGError error);
        void onShowHelpViewCallback(CGError error);
        void onCloseCSView(CGError error);
    }
    void initialize(JSONObject config);
    void setDelegate(ShowSmartHelpCallback callback);
    void requestUnreadMessageCount();
    void setCustomTags(JsonObject tags);
    void showHelpView(CGSmartHelpViewType viewType);

    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onUserLogout();
    void onUserLogin(String userId);
    void onGameLanguageChange(SystemUtil.CGLanguage language);
    void destroy();
    void netWorkConnection(boolean connection);
}
