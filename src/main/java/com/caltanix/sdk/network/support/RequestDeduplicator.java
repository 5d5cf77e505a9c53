/*
 * Shares one run of the work among concurrent callers that use the same key. putIfAbsent on the
 * inflight map picks one caller, whose FutureTask runs on a cached thread pool. Every caller, the
 * winner included, blocks on that task and gets its result or its unwrapped exception. The task
 * removes its key when it ends, so a later call with that key starts new work.
 */
package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.engine.EngineResponse;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Coalesces concurrent identical requests. Callers with the same key
 * share the same in-flight {@link FutureTask}; when it completes all waiting
 * threads receive the same result.
 */
public final class RequestDeduplicator {

    private static final RequestDeduplicator INSTANCE = new RequestDeduplicator();

    public static RequestDeduplicator getInstance() { return INSTANCE; }

    private final ConcurrentHashMap<String, FutureTask<EngineResponse>> inflight = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private RequestDeduplicator() {}

    public EngineResponse deduplicate(String key, Callable<EngineResponse> work) throws Exception {
        // A task is built on every call, but only one that wins the putIfAbsent is ever run. The
        // others are dropped unrun.
        FutureTask<EngineResponse> future = new FutureTask<>(new Callable<EngineResponse>() {
            @Override
            public EngineResponse call() throws Exception {
                try {
                    return work.call();
                } finally {
                    // Removal in finally happens on both success and failure, so results are never
                    // cached past completion.
                    inflight.remove(key);
                }
            }
        });

        // putIfAbsent is atomic, so exactly one caller per key installs its task while it is in
        // flight.
        FutureTask<EngineResponse> existing = inflight.putIfAbsent(key, future);
        if (existing != null) {
            future = existing;
        }

        if (existing == null) {
            // Only the installing caller schedules the task. The work runs on a pool thread while
            // the caller waits in get.
            executor.execute(future);
        }

        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Only this waiter gives up. It restores its interrupt flag and throws a cancelled
            // error, while the shared task keeps running for the other waiters.
            throw NetworkError.cancelled();
        } catch (ExecutionException e) {
            // Unwrapping means callers see the work's own exception. A null or non-Exception,
            // non-Error cause rethrows the ExecutionException itself.
            Throwable cause = e.getCause();
            if (cause instanceof NetworkError) {
                throw (NetworkError) cause;
            } else if (cause instanceof Exception) {
                throw (Exception) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw e;
            }
        }
    }

    /**
     * Cancelling with interruption makes the waiting callers' get throw CancellationException,
     * which the catches above do not handle.
     */
    public void cancelAll() {
        for (FutureTask<EngineResponse> f : inflight.values()) {
            f.cancel(true);
        }
        inflight.clear();
    }
}
