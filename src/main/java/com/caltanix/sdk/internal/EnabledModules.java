/*
 * Keeps the enabled SDK modules in a concurrent map keyed by name and fans each SDK or activity
 * lifecycle event out to them. Almost every method forwards the call to every module, in an
 * iteration order that ConcurrentHashMap does not define. Other threads may add or remove modules
 * during a loop without causing a ConcurrentModificationException. An exception thrown by one
 * module stops the loop, so later modules miss that event; only onAccountInfoUpdatedAfterLogin
 * isolates each module. The two social methods reach just one module, whose key is "social" in any
 * letter case.
 */
package com.caltanix.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EnabledModules extends ConcurrentHashMap<String, BaseModule> implements Proguard {

    public void onNewUser(String userId) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onNewUser(userId);
        }
    }

    public void onUserLogin(String userId) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onUserLogin(userId);
        }
    }

    public void onAccountInfoUpdatedAfterLogin(JSONObject config){
        if (config == null){
            return;
        }
        // Iterates a snapshot of the values, so modules added or removed meanwhile do not affect
        // this pass.
        ArrayList<BaseModule> list = new ArrayList<>(values());
        for (BaseModule module : list) {
            if (module == null){
                continue;
            }
            // A module's failure is logged as an error RUM report, and the loop carries on with
            // the next module.
            try {
                module.onAccountInfoUpdatedAfterLogin(config);
            }catch (Exception e){
                LogUtil.terminal(new CGNormalReportLog.Builder("EnabledModules", "base")
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .logs("onAccountInfoUpdatedAfterLogin error: "+e.getMessage()).build());
            }
        }
    }

    public void onUserLogout() {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onUserLogout();
        }
    }

    public void logCommonEvent(String eventName, Map<String, String> eventInfo) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().logCommonEvent(eventName, eventInfo);
        }
    }

    public void onSocialLogin(String data, CGCallback callback) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            // Key matching lower-cases with the default locale; the first match handles the call
            // and the loop stops, so with no such key the callback is never invoked.
            if (entry.getKey().toLowerCase(Locale.getDefault()).equals("social")) {
                entry.getValue().onSocialLogin(data, callback);
                break;
            }
        }
    }

    public void onSocialUserUpdate(String data, CGCallback callback) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            // Uses the same lookup as onSocialLogin, so the callback is left uncalled when no
            // social module is present.
            if (entry.getKey().toLowerCase(Locale.getDefault()).equals("social")) {
                entry.getValue().onSocialUserUpdate(data, callback);
                break;
            }
        }
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onUserInfoUpdate(userInfo);
        }
    }

    public void onPayment(String transactionAmount, String transactionPrice, String payChannel, JSONObject extraData, JSONObject transactionDetailsData) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onPayment(transactionAmount, transactionPrice, payChannel, extraData, transactionDetailsData);
        }
    }

    public void onSessionStart() {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onSessionStart();
        }
    }

    public void onSessionEnd() {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onSesseionEnd();
        }
    }

    public void onGameLanguageChange(SystemUtil.CGLanguage newLanguage) {
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().onGameLanguageChange(newLanguage);
        }
    }

    public void onTraceData(String key, JSONObject traceData, int level){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onTraceData(key, traceData, level);
        }
    }

    /**
     * The activity lifecycle methods from here on pass their arguments to every module unchanged.
     */
    public void onStart(){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onStart();
        }
    }

    public void onResume(){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onResume();
        }
    }

    public void onPause(){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onPause();
        }
    }

    public void onStop(){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onStop();
        }
    }

    public void onDestroy(){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onInstallReferrerReceiver(Context context, Intent intent){
        for (Entry<String, BaseModule> entry : entrySet()){
            entry.getValue().onInstallReferrerReceiver(context, intent);
        }
    }

    /**
     * Connectivity changes go to each module's netWorkConnection method.
     */
    public void onNetWorkConnect(boolean isConnect){
        for (Entry<String, BaseModule> entry : entrySet()) {
            entry.getValue().netWorkConnection(isConnect);
        }
    }

}
