package com.caltanix.sdk.utils;

import android.content.Context;

import com.android.volley.Request;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.networkutils.CreateOkHttpClient;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The request queue for data uploads (BI, RUM), kept apart from the launch and passport queues so
 * that uploads never hold up those requests.
 */
public class DateReqestNetworkUtils implements Proguard {

    /**
     * The client is made once, on the first add, and kept for the life of the process; it is only
     * touched under the class lock of add.
     */
    private static CreateOkHttpClient client;

    private DateReqestNetworkUtils() {
    }

    /**
     * Queues a request; the queue is made on the first call, with the common timeouts.
     *
     * @param request the request
     * @param <T>     its response type
     */
    public static synchronized <T> void add(Request<T> request) {
        if (client == null) {
            Context context = ContextConstantUtils.getActiveContext();
            if (context == null) {
                // Without an active context the current activity is used to make the queue.
                context = ContextConstantUtils.getCurrentActivity();
            }
            client = new CreateOkHttpClient(context, 0);
        }
        client.add(request);
    }
}
