/*
 * A `ThreadPoolExecutor` whose core and maximum sizes grow by four each time sixteen or more tasks
 * are waiting when a new task is submitted, up to a cap taken from the processor count. Tasks
 * enter through `submitRunnable` or `submitCallable`. The futures of callables are kept per
 * submitting thread, so that same thread can later block on them with `obtainTaskResult`.
 * `afterExecute` reads each finished task's future so that its exception gets printed.
 */
package com.caltanix.sdk.utils.ThreadPool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通用线程池类
 * 能够修正核心线程数的线程池，核心线程数量达到上限会稳定不再增加
 * {@see java.util.concurrent.ThreadPoolExecutor}
 */
public class CommonThreadPool extends ThreadPoolExecutor {
    protected static int CORE_THREAD = Runtime.getRuntime().availableProcessors();
    private static final String TAG = "CommonThreadPool";
    private  static final int INCREMENT_CORE_THREAD = 4;
    /**
     * Growth cap of twenty threads per processor; with 8 processors this is 160.
     */
    private static int MAX_CORE_THREAD = CORE_THREAD * 2 * 10;
    private LinkedBlockingQueue<Runnable> myBlockingQueue;
    /**
     * Mirrors the core size last set by `initPoolParams` or `calcPoolSize`.
     */
    private final AtomicInteger mCoreThreadSize = new AtomicInteger(0);
    private final AtomicInteger mBlockingQueueSize = new AtomicInteger(0);
    /**
     * Each submitting thread gets its own list, so futures from other threads are never awaited by
     * `obtainTaskResult`.
     */
    private final ThreadLocal<List<Future<?>>> mThreadLocal = new ThreadLocal<List<Future<?>>>(){
        @Override
        protected ArrayList<Future<?>> initialValue() {
            return new ArrayList<>();
        }
    };

    protected CommonThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        initPoolParams(corePoolSize);
    }

    /**
     * 初始化线程池基础参数
     */
    private void initPoolParams(final int size) {
        mCoreThreadSize.getAndSet(size);
        mBlockingQueueSize.getAndSet(getQueue().size());
    }


    private static final int BLOCK_QUEUE_WAIT_SIZE = 16;

    public  void submitRunnable(Runnable runnable) {
        // Growth is checked before the task is queued, so it reacts to the backlog already
        // waiting.
        calcPoolSize();
        try {
            submit(runnable);
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * submits the task and records its future for {@see #obtainTaskResult} on this thread
     */
    public void submitCallable(Callable<?> callable) {
        calcPoolSize();
        try {
            final Future<?> future = submit(callable);
            synchronized (mThreadLocal) {
                List<Future<?>> list = mThreadLocal.get();
                list.add(future);
                mThreadLocal.set(list);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * waits for the futures recorded by {@see #submitCallable} on this thread
     */
    public void obtainTaskResult() {
        // Only sees futures submitted from the current thread. The list is cleared afterwards even
        // on failure; a failing task is printed and the wait continues for the remaining ones.
        final List<Future<?>> list = mThreadLocal.get();
        try {
            for (Future<?> future : list) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting for the remaining futures; the
                    // list is still cleared by the `finally` block.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }finally {
            mThreadLocal.remove();
        }
    }

    /**
     * queue size continue >= {@link #BLOCK_QUEUE_WAIT_SIZE}
     * 根据预加载的线程池核心线程数，来不断的扩容预加载时的线程数量
     * {@see #initPoolParams(int)}
     */
    private synchronized void calcPoolSize() {
        // Because the check uses <=, the last step can exceed the cap by up to four. Example: core
        // 8 with 16 queued tasks becomes core and maximum 12.
        if (getQueue().size() >= BLOCK_QUEUE_WAIT_SIZE && getCorePoolSize() <= MAX_CORE_THREAD) {
            Log.d(TAG, String.format("calc queue size: %d, core1 size: %d ", getQueue().size(), getCorePoolSize()));
            int customSize = getCorePoolSize() + INCREMENT_CORE_THREAD;
            setCorePoolSize(customSize);
            setMaximumPoolSize(customSize);
            // Enabling core timeout lets the added threads end after the keep-alive time once the
            // backlog is gone.
            if (!allowsCoreThreadTimeOut()) {
                allowCoreThreadTimeOut(true);
            }
            mCoreThreadSize.getAndSet(customSize);
        }
    }


    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return super.shutdownNow();
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        try {
            //surfaces an exception thrown by the task
            Future<?> future = (Future<?>) r;
            // `r` is the future created by `submit`, and it is already complete here, so `get()`
            // returns at once or throws with the task's failure, which is then printed.
            future.get();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
