/*
 * Provides one lazily created, process-wide executor for WebView work. With zero core threads and
 * an unbounded queue, ThreadPoolExecutor adds a thread only when none is running, so tasks run one
 * at a time in submission order. After shutdown, the singleton keeps the stopped executor and
 * later execute calls are rejected.
 */
package com.caltanix.sdk.webviewutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CGSWebViewThreadPoolUtils {

    private static CGSWebViewThreadPoolUtils instance;

    private ExecutorService executorService;

    private CGSWebViewThreadPoolUtils() {
        executorService = new ThreadPoolExecutor(0, 5,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * synchronized so concurrent first calls cannot create two pools.
     */
    public synchronized static CGSWebViewThreadPoolUtils getInstance() {
        if (instance == null) {
            instance = new CGSWebViewThreadPoolUtils();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        // Null tasks are ignored instead of being passed to the executor.
        if (runnable != null) {
            executorService.execute(runnable);
        }
    }

    public void shutdown() {
        if (executorService != null) {
            if (!executorService.isShutdown()) {
                // Lets queued tasks finish but accepts no new ones.
                executorService.shutdown();
            }
        }
    }
}
