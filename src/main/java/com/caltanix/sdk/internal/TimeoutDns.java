package com.caltanix.sdk.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

/**
 * An OkHttp {@link Dns} that bounds the time of a lookup: the delegate runs on a helper thread,
 * and a lookup that takes longer than the limit fails with {@link UnknownHostException}, so the
 * call fails instead of hanging on a slow resolver.
 */
public class TimeoutDns implements Dns {

    /**
     * Idle threads are reused. The threads are daemons, so a lookup that never returns cannot keep
     * the process alive.
     */
    private static final ExecutorService LOOKUP_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "cg-dns-lookup");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Dns delegate;
    private final long timeoutMs;

    /**
     * @param delegate the resolver that does the lookup, e.g. {@link Dns#SYSTEM}
     * @param timeout  the limit; 0 or less means no limit
     * @param unit     unit of {@code timeout}
     */
    public TimeoutDns(Dns delegate, long timeout, TimeUnit unit) {
        // A null delegate means the system resolver is used.
        this.delegate = delegate != null ? delegate : Dns.SYSTEM;
        // Example: 5 SECONDS gives 5000. 500 MICROSECONDS truncates to 0, which means no limit.
        this.timeoutMs = unit.toMillis(timeout);
    }

    /**
     * Resolves {@code hostname} through the delegate within the limit.
     */
    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        if (timeoutMs <= 0) {
            return delegate.lookup(hostname);
        }
        Future<List<InetAddress>> future = LOOKUP_POOL.submit(() -> delegate.lookup(hostname));
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The caller stops waiting here. The helper thread is interrupted, and a lookup that
            // ignores interrupts finishes unseen.
            future.cancel(true);
            UnknownHostException failure = new UnknownHostException("DNS lookup of " + hostname + " timed out after " + timeoutMs + " ms");
            failure.initCause(e);
            throw failure;
        } catch (InterruptedException e) {
            future.cancel(true);
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            UnknownHostException failure = new UnknownHostException("DNS lookup of " + hostname + " interrupted");
            failure.initCause(e);
            throw failure;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An UnknownHostException from the delegate passes through unchanged. Any other
            // failure is wrapped so that lookup only throws the type it declares.
            if (cause instanceof UnknownHostException) {
                throw (UnknownHostException) cause;
            }
            UnknownHostException failure = new UnknownHostException("DNS lookup of " + hostname + " failed: " + cause);
            failure.initCause(cause);
            throw failure;
        }
    }
}
