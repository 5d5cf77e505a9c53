/*
 * Fetches one JSON config document from a CDN and answers per-key lookups from it, making at most
 * one fetch per instance. getField serves a key from memoryCache when present. Otherwise
 * fetchFromCdn, under lock, does one of three things: queues the caller behind a running request,
 * returns the cached document once a request has been made, or starts the first request.
 * requestCdn tries the primary URL and, on error, the backup URL once. completeAll then stores the
 * outcome in memoryCache and releases every queued callback with the result or the error.
 */
package com.caltanix.sdk.cdnconfig;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.networkutils.LaunchTimeoutNetworkUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CdnConfigManager {

    private static final String LOG_TAG = CdnConfigManager.class.getSimpleName();
    /**
     * Inside this class, Callback means this nested interface, which shadows the package-level one
     * with the same two methods.
     */
    public interface Callback<T> {
        void onSuccess(T value);

        void onError(Throwable t);
    }

    /**
     * Marked volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile CdnConfigManager instance;

    // 内存缓存
    private volatile JSONObject memoryCache;

    // 是否已经发起过请求（用于“只请求一次”）
    private final AtomicBoolean hasRequested = new AtomicBoolean(false);

    // 并发合并回调
    private boolean inFlight = false;
    /**
     * Holds callers waiting for the single in-flight request; it is guarded by lock together with
     * inFlight.
     */
    private final List<Callback<JSONObject>> waiters = new ArrayList<>();
    private final Object lock = new Object();

    public static CdnConfigManager getInstance() {
        if (instance == null) {
            synchronized (CdnConfigManager.class) {
                if (instance == null) {
                    instance = new CdnConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 可选：设置内存缓存
     */
    public void setMemoryCache(JSONObject cache) {
        // A document set here is served by getField without a network request, even before the
        // first fetch.
        memoryCache = cache;
    }

    /**
     * 获取指定字段
     */
    public void getField(String key, Callback<String> callback) {
        // 1. 内存命中 → 直接返回
        JSONObject cache = memoryCache;
        // Read into a local first, so has and optString see the same object even if memoryCache is
        // replaced meanwhile.
        if (cache != null && cache.has(key)) {
            callback.onSuccess(cache.optString(key));
            return;
        }

        // 2. 内存没命中 → 请求整份 CDN（只请求一次）
        fetchFromCdn(new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null) {
                    // A fetched document without the key yields null, and a null document, as left
                    // by a failed fetch, also yields null.
                    callback.onSuccess(result.optString(key, null));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * 请求整份 CDN，并设置 memoryCache
     */
    private void fetchFromCdn(Callback<JSONObject> callback) {
        synchronized (lock) {
            // 如果请求中，排队等待
            if (inFlight) {
                waiters.add(callback);
                return;
            }

            // 已经请求过 → 直接返回缓存
            if (hasRequested.get()) {
                // Once hasRequested is set, no new request is made; after a failed fetch
                // memoryCache is null, so later callers get onSuccess(null) rather than an error.
                callback.onSuccess(memoryCache);
                return;
            }

            // 第一次请求
            hasRequested.set(true);
            inFlight = true;
            waiters.add(callback);
        }

        // Only the first caller reaches here, and the request is issued after the lock is
        // released.
        requestCdn(false);
    }

    public String getFPCSCdnUrl(boolean isbackup) {
        return !isbackup? CGUrlConfigHolder.getFpcsDomainUrl() : CGUrlConfigHolder.getFpcsBackupDomainUrl();
    }


    private void requestCdn(boolean isbackup) {
        String url = getFPCSCdnUrl(isbackup);

        HashMap<String, String> params = new HashMap<>();
        params.put(
                "service_name",
                "config_cdn_request"
        );


        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("requestCdn start")
                .build());

        CGJsonRequest request = new CGJsonRequest(
                Request.Method.GET,
                url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        completeAll(response, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("requestCdn error:" + error.getMessage())
                                .build());
                        // A primary failure triggers exactly one attempt on the backup URL; only a
                        // backup failure reaches the waiters as an error.
                        if(!isbackup){//进行一次重试
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs("requestCdn backup:")
                                    .build());
                            requestCdn(true);
                        }else{
                            completeAll(null, error);
                        }
                    }
                }
        );
        NetworkExtendedParameters mNetworkExtendedParameters = new NetworkExtendedParameters();
        mNetworkExtendedParameters.moduleName = CGNormalReportLog.CORE_MODULE;
        request.setNetworkExtendedParameters(mNetworkExtendedParameters);
        // Timeout 2500 ms, 2 retries, multiplier 1.0: each retry adds the current timeout times
        // 1.0, so the three attempts wait 2500, 5000 and 10000 ms.
        request.setRetryPolicy(
                new DefaultRetryPolicy(2500,2,1.0f)
        );
        LaunchTimeoutNetworkUtils.add(request);
    }

    private void completeAll(JSONObject result, Throwable error) {
        List<Callback<JSONObject>> callbacks;
        synchronized (lock) {
            // A failed fetch stores null here, replacing any document set earlier with
            // setMemoryCache.
            memoryCache = result;
            inFlight = false;
            // The waiters are copied and cleared under lock, then called outside it, so a callback
            // that calls getField again is not added to the list being iterated.
            callbacks = new ArrayList<>(waiters);
            waiters.clear();
        }

        for (Callback<JSONObject> cb : callbacks) {
            if (error != null) {
                cb.onError(error);
            } else {
                cb.onSuccess(result);
            }
        }
    }
}
