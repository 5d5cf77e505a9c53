/*
 * Defines the base type that SDK modules extend. Subclasses must implement initialize and may
 * override any of the callback hooks, each of which does nothing by default. CGDataControl keeps
 * instances in its enabled-module registry, looks them up by name, and reaches their public
 * methods by reflection through callApi. Each instance keeps two pieces of state: whether it has
 * been initialized, and a configuration object.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseModule implements Proguard {

    /**
     * Changes only through setModuleInitialized; nothing here sets it after initialize, so a
     * subclass or caller has to.
     */
    protected boolean moduleInitialized;
    /**
     * Stays null unless a subclass assigns it, because initialize receives its configuration as a
     * parameter instead.
     */
    protected JSONObject moduleConfig;

    /**
     * Removes a fixed literal from the simple class name and lowercases the rest with the default
     * locale, so a class named CGTga yields "cgtga".
     */
    public String getModuleName() {
        return this.getClass().getSimpleName().replaceAll("Century Game", "")
                .toLowerCase(Locale.getDefault());
    }

    public JSONObject getModuleConfig() {
        return this.moduleConfig;
    }

    public boolean isModuleInitialized() {
        return this.moduleInitialized;
    }

    public void setModuleInitialized(boolean moduleInitialized) {
        this.moduleInitialized = moduleInitialized;
    }

    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * CGDataControl calls this at login with the configuration stored for this module; if it
     * throws, the module is left out of the enabled registry.
     */
    public abstract void initialize(@NonNull JSONObject parameter) throws Exception;

    public void onNewUser(@NonNull String uid) {
        return;
    }

    public void onUserLogin(@NonNull String uid) {
        return;
    }

    public void onAccountInfoUpdatedAfterLogin(@NonNull JSONObject params) {
        return;
    }

    public void onSocialLogin(@NonNull String type, @NonNull CGCallback callback) {
    }

    public void onSocialUserUpdate(@NonNull String type, @NonNull CGCallback callback) {
    }


    public void onUserLogout() {
        return;
    }

    public void onUserInfoUpdate(@NonNull UserInfo user) {
        return;
    }

    public void onPayment(@NonNull String orderId, @NonNull String product,
                          @NonNull String currency, @NonNull JSONObject paymentInfo, @NonNull JSONObject orderExtraData) {
        return;
    }

    public void onSessionStart() {
        return;
    }

    public void onSesseionEnd() {
        return;
    }

    public void onGameLanguageChange(@NonNull SystemUtil.CGLanguage language) {
        return;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        return;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return;
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void onStart() {
        return;
    }

    public void onResume() {
        return;
    }

    public void onPause() {
        return;
    }

    public void onStop() {
        return;
    }

    public void onDestroy() {
        return;
    }

    public void onTraceData(String type, @NonNull JSONObject data, int dataSource) {
        return;
    }

    public void netWorkConnection(boolean isConnected){
        return;
    }

    public void logCommonEvent(String type, Map<String, String> Params) {
        return;
    }

    /**
     * CGDataControl.isModuleHelperEnabled asks this; by default every helper is reported as
     * disabled.
     */
    public boolean isHelperEnabled(@NonNull String helperName) {
        return false;
    }
}
