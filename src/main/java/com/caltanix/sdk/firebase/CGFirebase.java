/*
 * Runs as a singleton module that loads Firebase sub-helpers named in its configuration and relays
 * Android lifecycle and activity-result callbacks to each loaded helper. initialize reads the
 * "adapters" array and resolves each name to a helper singleton by reflection. It then initializes
 * that helper with the config object stored under the same lowercase name and keeps it in
 * firebaseHelpers under that name. The lifecycle methods reach only helpers registered this way,
 * so before initialize they do nothing.
 */
package com.caltanix.sdk.firebase;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGFirebase extends BaseModule {
    private static final String LOG_TAG = "CGFirebase";
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(),"%s.%s", "8.1.2.0", 0);
    private static final CGFirebase instance = new CGFirebase();
    private static CGLogUtil mLogUtil = new CGLogUtil("firebase", LOG_TAG);

    /**
     * Filled only by initialize, and only with helpers whose own initialize returned without
     * throwing; a repeated adapter name replaces the earlier entry.
     */
    private Map<String, BaseFirebaseHelper> firebaseHelpers = new HashMap<>();

    private CGFirebase() {
    }

    public static CGFirebase getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject jObj) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(),"Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // A missing adapters array throws out of initialize before any helper loads, whereas
        // errors for a single adapter are caught inside the loop.
        JSONArray firebaseArray = jObj.getJSONArray("adapters");
        for (int i = 0; i < firebaseArray.length(); i++) {
            try {
                String helperHeadLower = firebaseArray.getString(i).toLowerCase(Locale.ROOT);
                JSONObject helperJson = jObj.getJSONObject(helperHeadLower);
                BaseFirebaseHelper temp = getHelper(helperHeadLower);
                temp.initialize(helperJson);
                firebaseHelpers.put(helperHeadLower, temp);
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                        .logs(String.format("firebase [%s] Module initialize failed", firebaseArray.getString(i).toLowerCase(Locale.getDefault()))).build());
            }
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + firebaseHelpers.keySet()).build());
        // The module counts as initialized only when at least one helper loaded; with zero
        // helpers, moduleInitialized keeps its prior value.
        if (firebaseHelpers.size() > 0) {
            moduleInitialized = true;
        }
    }

    private BaseFirebaseHelper getHelper(String helperHead) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // For example, "crashlytics" resolves to
        // com.caltanix.sdk.firebase.crashlytics.CGCrashlyticsHelper; an empty name throws at
        // charAt(0).
        String helperClz = String.format(Locale.getDefault(),"com.caltanix.sdk.firebase.%s.CG%c%sHelper", helperHead.toLowerCase(Locale.getDefault()),
                Character.toUpperCase(helperHead.toLowerCase(Locale.getDefault()).charAt(0)), helperHead.toLowerCase(Locale.getDefault()).substring(1));
        // Calls the class's static getInstance with no arguments; a class that is not a
        // BaseFirebaseHelper fails at the cast, and initialize catches that.
        return (BaseFirebaseHelper)ReflectionUtils.invokeStaticMethod(helperClz, "getInstance", null);
    }

    @Override
    public void onStart() {
        // Iterates in HashMap order, which is not necessarily the order the adapters array listed.
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onStop();
        }
    }

    @Override
    public void onPause() {
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : firebaseHelpers.keySet()) {
            firebaseHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }
}
