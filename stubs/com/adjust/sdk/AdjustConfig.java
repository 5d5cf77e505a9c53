// Stand-in for the Adjust attribution SDK's AdjustConfig (the real SDK is not served here).
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings handed to {@link Adjust#initSdk(AdjustConfig)}: app token, environment, options
 * and the listeners that the local stand-in calls.
 */
public class AdjustConfig {
    /** The sandbox environment. */
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    final Context context;
    final String appToken;
    final String environment;
    LogLevel logLevel;
    boolean sendingInBackground;
    boolean costDataInAttribution;
    final List<String> urlStrategyDomains = new ArrayList<>();
    boolean useSubdomains;
    boolean dataResidency;
    String fbAppId;
    String defaultTracker;
    OnDeferredDeeplinkResponseListener deferredDeeplinkListener;
    OnEventTrackingSucceededListener eventSucceededListener;
    OnEventTrackingFailedListener eventFailedListener;
    OnSessionTrackingSucceededListener sessionSucceededListener;
    OnSessionTrackingFailedListener sessionFailedListener;
    OnAttributionChangedListener attributionChangedListener;

    /**
     * @param context     any context of the app
     * @param appToken    the app token
     * @param environment {@link #ENVIRONMENT_SANDBOX} or "production"
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        // Stored unchecked; the real config rejects a bad app token or environment.
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    /** Sets the log level. */
    public void setLogLevel(LogLevel logLevel) {
        // Only stored; no log level takes effect here.
        this.logLevel = logLevel;
    }

    /** Lets the SDK send while the app is in the background. */
    public void enableSendingInBackground() {
        sendingInBackground = true;
    }

    /**
     * Sets the domains the SDK sends to.
     *
     * @param domains         the domains, in order of preference
     * @param useSubdomains   whether subdomains are prefixed
     * @param isDataResidency whether the domains are data residency ones
     */
    public void setUrlStrategy(List<String> domains, boolean useSubdomains, boolean isDataResidency) {
        urlStrategyDomains.clear();
        if (domains != null) {
            urlStrategyDomains.addAll(domains);
        }
        this.useSubdomains = useSubdomains;
        this.dataResidency = isDataResidency;
    }

    /** Sets the Facebook app id. */
    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    /** Sets the listener for a deferred deep link. */
    public void setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener listener) {
        this.deferredDeeplinkListener = listener;
    }

    /** Sets the listener for tracked events. */
    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) {
        this.eventSucceededListener = listener;
    }

    /** Sets the listener for events that could not be tracked. */
    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
        this.eventFailedListener = listener;
    }

    /** Sets the listener for tracked sessions. */
    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        this.sessionSucceededListener = listener;
    }

    /** Sets the listener for sessions that could not be tracked. */
    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
        this.sessionFailedListener = listener;
    }

    /** Sets the tracker token an install without other attribution is given. */
    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    /** Asks for cost data in the attribution. */
    public void enableCostDataInAttribution() {
        costDataInAttribution = true;
    }

    /** Sets the listener for a new or changed attribution. */
    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.attributionChangedListener = listener;
    }

    /** @return the app token */
    public String getAppToken() {
        return appToken;
    }

    /** @return the environment */
    public String getEnvironment() {
        return environment;
    }
}
