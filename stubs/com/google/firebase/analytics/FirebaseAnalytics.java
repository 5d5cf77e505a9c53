// Stand-in for Firebase Analytics (com.google.firebase.analytics, not served here). Nothing leaves
// this machine: it keeps the events, user properties, user id, consent and collection switch it
// is given so a test can read them back, and gives an app instance id made on this machine.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's analytics: one instance per process.
 */
public final class FirebaseAnalytics {

    /** The kinds of consent. */
    public enum ConsentType {
        /** Storage of advertising data. */
        AD_STORAGE,
        /** Sending user data for advertising. */
        AD_USER_DATA,
        /** Personalized advertising. */
        AD_PERSONALIZATION,
        /** Storage of analytics data. */
        ANALYTICS_STORAGE
    }

    /** Consent given or not. */
    public enum ConsentStatus {
        /** Given. */
        GRANTED,
        /** Not given. */
        DENIED
    }

    /** One logged event. */
    public static final class Event {
        /** The event name. */
        public final String name;
        /** Its parameters (a copy). */
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private String userId;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /**
     * @param context any context of the app
     * @return the process's instance
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Sets the given consent kinds; kinds left out keep their status. */
    public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        if (consentSettings != null) {
            consent.putAll(consentSettings);
        }
    }

    /** Turns collection on or off; while off, events are not kept. */
    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** @return a task with the app instance id, or with null while collection is off */
    public synchronized Task<String> getAppInstanceId() {
        return Tasks.forResult(collectionEnabled ? appInstanceId : null);
    }

    /** Sets the user id; null clears it. */
    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** Sets a user property; a null value removes it. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            // Values of any length are kept here; Firebase accepts user property values of at most
            // 36 characters.
            userProperties.put(name, value);
        }
    }

    /** Keeps an event while collection is on. */
    public synchronized void logEvent(String name, Bundle params) {
        // Event names are not checked here, unlike Firebase, which rejects invalid or reserved
        // ones.
        if (collectionEnabled && name != null) {
            events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    // ----- read back by tests -----

    /** @return the kept events, oldest first */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** @return the user properties */
    public synchronized Map<String, String> getUserProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(userProperties));
    }

    /** @return the user id, or null */
    public synchronized String getUserId() {
        return userId;
    }

    /** @return the consent status of each kind that was set */
    public synchronized Map<ConsentType, ConsentStatus> getConsent() {
        return Collections.unmodifiableMap(new EnumMap<>(consent));
    }

    /** @return whether collection is on */
    public synchronized boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
