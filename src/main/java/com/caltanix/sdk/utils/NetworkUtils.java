package com.caltanix.sdk.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.OkHttpStack;
import com.caltanix.sdk.internal.TimeoutDns;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * The SDK's shared Volley queue for ordinary requests, on OkHttp (DNS lookups capped at
 * {@value #DNS_TIME_OUT_S} s). It is built on the first request from the active context (or the
 * current activity). Launch-time and passport requests have their own queues
 * ({@code LaunchTimeoutNetworkUtils}, {@code PassportTimeoutNetworkUtils}).
 */
public class NetworkUtils {

    /**
     * DNS lookup limit in seconds.
     */
    public static final int DNS_TIME_OUT_S = 10;

    /**
     * Timeout of one attempt under the common retry policy, in ms.
     */
    public static final int DEFAULT_TIMEOUT_MS = 20000;

    /**
     * Retries under the common retry policy.
     */
    public static final int DEFAULT_MAX_RETRIES = 3;

    private static final String TAG = "NetworkUtils";
    private static final int CACHE_BYTES = 1024 * 1024;

    /**
     * Built once, under the lock of getQueue(), and never replaced afterwards.
     */
    private static RequestQueue requestQueue;

    private NetworkUtils() {
    }

    private static synchronized RequestQueue getQueue() {
        if (requestQueue == null) {
            Context context = ContextConstantUtils.getActiveContext();
            if (context == null) {
                // Fallback when there is no active context; either context only supplies the cache
                // directory.
                context = ContextConstantUtils.getCurrentActivity();
            }
            if (context == null) {
                // Nothing is cached on this path, so a later request tries again to build the
                // queue once a context exists. Requests made before then are dropped.
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, "no context, request dropped");
                return null;
            }
            OkHttpClient client = new OkHttpClient.Builder()
                    .dns(new TimeoutDns(Dns.SYSTEM, DNS_TIME_OUT_S, TimeUnit.SECONDS))
                    .build();
            // Processor count plus one, but at least 4 threads: 2 cores give 4 threads, 8 cores
            // give 9.
            int threads = Math.max(Runtime.getRuntime().availableProcessors() + 1, 4);
            requestQueue = new RequestQueue(new DiskBasedCache(context.getCacheDir(), CACHE_BYTES),
                    new BasicNetwork(new OkHttpStack(client)), threads);
            // The queue only dispatches after start(); without this call, added requests would
            // wait forever.
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Queues the request under the common retry policy ({@value #DEFAULT_TIMEOUT_MS} ms per
     * attempt, {@value #DEFAULT_MAX_RETRIES} retries, backoff 1), replacing any policy set on it.
     *
     * @param request the request
     */
    public static <T> void add(Request<T> request) {
        // Under Volley's DefaultRetryPolicy a multiplier of 1 doubles the timeout on each retry.
        // That gives four attempts at 20, 40, 80 and 160 s.
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, 1f));
        addRequestWithRetryPolicy(request);
    }

    /**
     * Queues the request with the retry policy already set on it.
     *
     * @param request the request
     */
    public static <T> void addRequestWithRetryPolicy(Request<T> request) {
        RequestQueue queue = getQueue();
        // Without a queue the request is dropped without calling its error listener; only
        // getQueue() logs it.
        if (queue != null) {
            queue.add(request);
        }
    }
}
