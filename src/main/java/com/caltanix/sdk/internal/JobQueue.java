package com.caltanix.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe FIFO queue of deferred jobs: {@code add} appends, {@code poll} takes the oldest job
 * or returns null when empty, {@code clear} drops them all.
 */
public class JobQueue extends ConcurrentLinkedQueue<JobQueue.Job> {

    /**
     * A deferred piece of work. It is a {@link Runnable}, so it can be posted to a thread as is.
     */
    public interface Job extends Runnable {
        /**
         * Does the work.
         */
        @Override
        void run();
    }

    /**
     * Creates an empty queue.
     */
    public JobQueue() {
        // The queue never runs jobs itself. Whoever polls a job runs it on that caller's own
        // thread.
        super();
    }
}
