package com.caltanix.sdk.bi;

import android.text.TextUtils;

import java.util.UUID;

/**
 * Holds the BI session id that BI and RUM events carry. A session starts when the launch activity
 * starts or a user logs in, and ends when it stops or the user logs out.
 */
public class CGSDKBiSession {

    /**
     * Volatile so a session started or cleared on one thread is seen at once by threads building
     * events.
     */
    private static volatile String sessionId;

    private CGSDKBiSession() {
    }

    /**
     * Starts a session.
     *
     * @param id the id to use, e.g. one sent by the account server; empty makes a new random id.
     */
    public static void createSessionId(String id) {
        // A null or empty id both get a fresh random UUID.
        sessionId = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    /**
     * Ends the session; {@link #getSessionId()} returns null until the next one starts.
     */
    public static void clearSessionId() {
        sessionId = null;
    }

    /**
     * @return the current session id, or null outside a session.
     */
    public static String getSessionId() {
        return sessionId;
    }
}
