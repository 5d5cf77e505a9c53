// Stand-in for the Adjust attribution SDK's static entry point (com.adjust.sdk:adjust-android 5.x,
// not served here). Nothing leaves this machine: the stand-in keeps what it is given (events, ad
// revenue, sharing settings, push token, deep links), makes an ADID on this machine and keeps it in
// the app's SharedPreferences, gives an attribution built from the config (an organic install, on
// the default tracker if one is set) or the one a test sets, and calls the listeners registered on
// the AdjustConfig on the main thread.
package com.adjust.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Static API of the attribution SDK. Calls made before {@link #initSdk(AdjustConfig)} wait for it;
 * events tracked in offline mode wait until {@link #switchBackToOnlineMode()}.
 */
public final class Adjust {
    private static final String TAG = "Adjust";
    private static final String SDK_VERSION = "android5-local";
    private static final String PREFS = "adjust_local_standin";
    private static final String KEY_ADID = "adid";

    private static AdjustConfig config;
    private static String adid;
    private static AdjustAttribution attribution;
    private static AdjustAttribution testAttribution;
    private static Uri deferredDeeplink;
    private static boolean offline;
    private static boolean resumed;
    private static String pushToken;
    private static final List<Runnable> waitingForInit = new ArrayList<>();
    private static final List<AdjustEvent> waitingForOnline = new ArrayList<>();
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    private static final List<AdjustAdRevenue> trackedAdRevenues = new ArrayList<>();
    private static final List<AdjustThirdPartySharing> thirdPartySharings = new ArrayList<>();
    private static final List<AdjustDeeplink> processedDeeplinks = new ArrayList<>();

    private Adjust() {
    }

    /**
     * Starts the SDK: makes or reads the ADID, tracks the first session, sets the attribution and
     * delivers a deferred deep link a test has set. A second call is ignored.
     */
    public static void initSdk(AdjustConfig adjustConfig) {
        List<Runnable> waiting;
        synchronized (Adjust.class) {
            if (config != null) {
                Log.w(TAG, "initSdk called again; ignored");
                return;
            }
            if (adjustConfig == null) {
                Log.e(TAG, "initSdk without a config");
                return;
            }
            config = adjustConfig;
            adid = readOrMakeAdid(adjustConfig.context);
            waiting = new ArrayList<>(waitingForInit);
            waitingForInit.clear();
        }
        // Succeeds or fails only on whether the app token is empty; nothing is sent, unlike the
        // real SDK.
        trackSession();
        if (!TextUtils.isEmpty(adjustConfig.appToken)) {
            updateAttribution(testAttribution != null ? testAttribution : organicAttribution(adjustConfig));
            deliverDeferredDeeplink();
        }
        for (Runnable runnable : waiting) {
            runnable.run();
        }
        flushOnlineQueue();
    }

    /** Tells the SDK version to the listener. */
    public static void getSdkVersion(OnSdkVersionReadListener listener) {
        // Always this fixed string; the real SDK reports its own version.
        post(() -> listener.onSdkVersionRead(SDK_VERSION));
    }

    /** Tells the ADID to the listener once the SDK is started. */
    public static void getAdid(OnAdidReadListener listener) {
        whenStarted(() -> post(() -> listener.onAdidRead(adid)));
    }

    /** Tells the current attribution to the listener once the SDK is started. */
    public static void getAttribution(OnAttributionReadListener listener) {
        whenStarted(() -> {
            AdjustAttribution current;
            synchronized (Adjust.class) {
                current = attribution;
            }
            post(() -> listener.onAttributionRead(current));
        });
    }

    /** Tracks an event: kept at once, reported to the listeners when started and online. */
    public static void trackEvent(AdjustEvent event) {
        if (event == null) {
            return;
        }
        whenStarted(() -> {
            synchronized (Adjust.class) {
                waitingForOnline.add(event);
            }
            flushOnlineQueue();
        });
    }

    /** Keeps an ad revenue record. */
    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        if (adRevenue == null) {
            return;
        }
        synchronized (Adjust.class) {
            trackedAdRevenues.add(adRevenue);
        }
    }

    /** Keeps a third-party sharing setting. */
    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        if (sharing == null) {
            return;
        }
        synchronized (Adjust.class) {
            thirdPartySharings.add(sharing);
        }
    }

    /** Keeps the push token. */
    public static void setPushToken(String token, Context context) {
        synchronized (Adjust.class) {
            // The context is ignored here; the real SDK uses it to keep a token set before start.
            pushToken = token;
        }
    }

    /** Keeps a deep link the app opened. */
    public static void processDeeplink(AdjustDeeplink deeplink, Context context) {
        if (deeplink == null) {
            return;
        }
        synchronized (Adjust.class) {
            // Only kept; the context is ignored and no reattribution happens, unlike the real SDK.
            processedDeeplinks.add(deeplink);
        }
    }

    /** Holds tracked events back until {@link #switchBackToOnlineMode()}. */
    public static void switchToOfflineMode() {
        synchronized (Adjust.class) {
            // Only tracked events wait here; the real SDK holds back sessions and other packages
            // too.
            offline = true;
        }
    }

    /** Reports the events held back in offline mode. */
    public static void switchBackToOnlineMode() {
        synchronized (Adjust.class) {
            offline = false;
        }
        flushOnlineQueue();
    }

    /** Notes that the app went to the background. */
    public static void onPause() {
        synchronized (Adjust.class) {
            // Only this flag changes, here and in onResume; the real SDK ends and starts session
            // tracking.
            resumed = false;
        }
    }

    /** Notes that the app came to the foreground. */
    public static void onResume() {
        synchronized (Adjust.class) {
            resumed = true;
        }
    }

    // ----- read back and set by tests -----

    /**
     * Sets the attribution (a test's); when the SDK is started the attribution listener hears of
     * it at once, otherwise it is used at start.
     */
    public static void setAttribution(AdjustAttribution newAttribution) {
        boolean started;
        synchronized (Adjust.class) {
            testAttribution = newAttribution;
            started = config != null;
        }
        if (started && newAttribution != null) {
            updateAttribution(newAttribution);
        }
    }

    /**
     * Sets a deferred deep link (a test's); it reaches the listener at start, or at once when the
     * SDK is already started.
     */
    public static void setDeferredDeeplink(Uri deeplink) {
        boolean started;
        synchronized (Adjust.class) {
            deferredDeeplink = deeplink;
            started = config != null;
        }
        if (started) {
            deliverDeferredDeeplink();
        }
    }

    /** @return the events reported as tracked, oldest first */
    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /** @return the ad revenue records, oldest first */
    public static synchronized List<AdjustAdRevenue> getTrackedAdRevenues() {
        return new ArrayList<>(trackedAdRevenues);
    }

    /** @return the third-party sharing settings, oldest first */
    public static synchronized List<AdjustThirdPartySharing> getTrackedThirdPartySharings() {
        return new ArrayList<>(thirdPartySharings);
    }

    /** @return the last push token, or null */
    public static synchronized String getPushToken() {
        return pushToken;
    }

    /** @return the config the SDK was started with, or null */
    public static synchronized AdjustConfig getConfig() {
        return config;
    }

    /** Forgets everything, as if the SDK had never been started (the stored ADID stays). */
    public static synchronized void reset() {
        config = null;
        adid = null;
        attribution = null;
        testAttribution = null;
        deferredDeeplink = null;
        offline = false;
        resumed = false;
        pushToken = null;
        waitingForInit.clear();
        waitingForOnline.clear();
        trackedEvents.clear();
        trackedAdRevenues.clear();
        thirdPartySharings.clear();
        processedDeeplinks.clear();
    }

    // ----- inside -----

    private static void whenStarted(Runnable runnable) {
        synchronized (Adjust.class) {
            if (config == null) {
                waitingForInit.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    private static void trackSession() {
        AdjustConfig current = config;
        JSONObject response = record(current, null);
        if (TextUtils.isEmpty(current.appToken)) {
            put(response, "message", "Missing app token");
            if (current.sessionFailedListener != null) {
                post(() -> current.sessionFailedListener.onSessionTrackingFailed(new AdjustSessionFailure(response)));
            }
            return;
        }
        put(response, "message", "Session tracked");
        if (current.sessionSucceededListener != null) {
            post(() -> current.sessionSucceededListener.onSessionTrackingSucceeded(new AdjustSessionSuccess(response)));
        }
    }

    private static void flushOnlineQueue() {
        List<AdjustEvent> events;
        AdjustConfig current;
        synchronized (Adjust.class) {
            if (config == null || offline) {
                return;
            }
            current = config;
            events = new ArrayList<>(waitingForOnline);
            waitingForOnline.clear();
        }
        for (AdjustEvent event : events) {
            JSONObject response = record(current, event);
            if (TextUtils.isEmpty(event.getEventToken()) || TextUtils.isEmpty(current.appToken)) {
                put(response, "message", TextUtils.isEmpty(current.appToken) ? "Missing app token" : "Missing event token");
                if (current.eventFailedListener != null) {
                    post(() -> current.eventFailedListener.onEventTrackingFailed(new AdjustEventFailure(response)));
                }
                continue;
            }
            synchronized (Adjust.class) {
                trackedEvents.add(event);
            }
            put(response, "message", "Event tracked");
            if (current.eventSucceededListener != null) {
                post(() -> current.eventSucceededListener.onEventTrackingSucceeded(new AdjustEventSuccess(response)));
            }
        }
    }

    private static void updateAttribution(AdjustAttribution newAttribution) {
        AdjustConfig current;
        synchronized (Adjust.class) {
            attribution = newAttribution;
            current = config;
        }
        if (current != null && current.attributionChangedListener != null) {
            post(() -> current.attributionChangedListener.onAttributionChanged(newAttribution));
        }
    }

    private static void deliverDeferredDeeplink() {
        Uri deeplink;
        AdjustConfig current;
        synchronized (Adjust.class) {
            deeplink = deferredDeeplink;
            deferredDeeplink = null;
            current = config;
        }
        if (deeplink == null || current == null) {
            return;
        }
        post(() -> {
            boolean open = current.deferredDeeplinkListener == null
                    || current.deferredDeeplinkListener.launchReceivedDeeplink(deeplink);
            if (open && current.context != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, deeplink);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(current.context.getPackageName());
                    current.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "no activity opens " + deeplink);
                }
            }
        });
    }

    private static AdjustAttribution organicAttribution(AdjustConfig current) {
        AdjustAttribution organic = new AdjustAttribution();
        organic.trackerToken = current.defaultTracker;
        organic.trackerName = "Organic";
        organic.network = "Organic";
        return organic;
    }

    private static String readOrMakeAdid(Context context) {
        SharedPreferences prefs = context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
        String stored = prefs != null ? prefs.getString(KEY_ADID, null) : null;
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        // The real ADID comes from Adjust's servers; here it is a dashless random UUID of 32 hex
        // digits.
        String made = UUID.randomUUID().toString().replace("-", "");
        if (prefs != null) {
            prefs.edit().putString(KEY_ADID, made).apply();
        }
        return made;
    }

    private static JSONObject record(AdjustConfig current, AdjustEvent event) {
        JSONObject json = new JSONObject();
        put(json, "app_token", current.appToken);
        put(json, "environment", current.environment);
        put(json, "adid", adid);
        put(json, "timestamp", System.currentTimeMillis());
        if (event != null) {
            put(json, "event_token", event.getEventToken());
            put(json, "callback_params", new JSONObject(event.getCallbackParameters()));
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "cannot record " + key, e);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
