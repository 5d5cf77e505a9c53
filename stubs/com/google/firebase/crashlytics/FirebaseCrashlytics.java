// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics, a crash-reporting service, not served here),
// which the SDK reaches by name: CGSdk.reportExceptionToCrashlytics records an exception, and a login
// (CGDataControl.logUserLogin) tags the reports with the user id and the SDK version. Nothing leaves this machine:
// it keeps each recorded exception with the user id and custom keys it was tagged with, for the host or a test to
// read back. recordException takes an Exception, as the SDK looks it up.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's crash reporter: one instance per process.
 */
public final class FirebaseCrashlytics {

    /** One recorded exception, with what the reports were tagged with when it came. */
    public static final class Report {
        /** The exception. */
        public final Exception exception;
        /** The user id, or null. */
        public final String userId;
        /** The custom keys (a copy). */
        public final Map<String, String> customKeys;

        Report(Exception exception, String userId, Map<String, String> customKeys) {
            this.exception = exception;
            this.userId = userId;
            this.customKeys = customKeys;
        }

        @Override
        public String toString() {
            return exception + " (user " + userId + ", keys " + customKeys + ")";
        }
    }

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Report> reports = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    /** @return the process's instance */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Keeps a non-fatal exception with the current user id and custom keys. */
    public synchronized void recordException(Exception exception) {
        // A null exception is kept as a report here; Crashlytics ignores a null.
        reports.add(new Report(exception, userId, new LinkedHashMap<>(customKeys)));
    }

    /** Tags the following reports with a user id. */
    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** Tags the following reports with a key and value. */
    public synchronized void setCustomKey(String key, String value) {
        // Any number of keys is kept here; Crashlytics keeps at most 64.
        customKeys.put(key, value);
    }

    // ----- read back by the host and tests -----

    /** @return the recorded exceptions, oldest first */
    public synchronized List<Report> getReports() {
        return new ArrayList<>(reports);
    }
}
