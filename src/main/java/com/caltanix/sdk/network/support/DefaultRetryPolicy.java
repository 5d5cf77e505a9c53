/*
 * Decides whether a failed request is retried and how long to wait first. shouldRetry applies an
 * attempt cap, then accepts no-network and unknown errors and HTTP errors whose code is in the
 * configured set. retryDelaySecondsForAttempt doubles a base delay per attempt, adds up to half a
 * second of random jitter, and clamps the result to a maximum.
 */
package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.NetworkError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Default retry rules. Retries transient failures (no network, unknown,
 * 5xx, 408) with exponential backoff + jitter.
 */
public final class DefaultRetryPolicy implements RetryPolicy {

    private final int maxRetryCount;
    private final double baseDelaySeconds;
    private final double maxDelaySeconds;
    private final Set<Integer> retryableHttpCodes;
    private final Random random = new Random();

    public DefaultRetryPolicy(int maxRetryCount,
                              double baseDelaySeconds,
                              double maxDelaySeconds,
                              Set<Integer> retryableHttpCodes) {
        this.maxRetryCount = maxRetryCount;
        this.baseDelaySeconds = baseDelaySeconds;
        this.maxDelaySeconds = maxDelaySeconds;
        this.retryableHttpCodes = retryableHttpCodes;
    }

    public DefaultRetryPolicy() {
        this(3, 1.0, 30.0, new HashSet<>(Arrays.asList(408, 500, 502, 503, 504)));
    }

    @Override public int getMaxRetryCount() { return maxRetryCount; }

    @Override
    public boolean shouldRetry(NetworkError error, int attempt) {
        // The cap is checked before the error kind. With the default of 3, any attempt of 3 or
        // more returns false whatever the error.
        if (attempt >= maxRetryCount) return false;
        switch (error.getKind()) {
            case noNetwork:
            case unknown:
                return true;
            case http:
                return retryableHttpCodes.contains(error.getCode());
            default:
                return false;
        }
    }

    @Override
    public double retryDelaySecondsForAttempt(int attempt) {
        // Example with base 1.0: attempt 3 gives 8 s plus jitter in [0, 0.5). Attempt 5 gives 32
        // s, which is clamped to 30. The jitter is added before the clamp, so the maximum is never
        // exceeded.
        double expo = baseDelaySeconds * Math.pow(2.0, attempt);
        double jitter = random.nextDouble() * 0.5;
        return Math.min(expo + jitter, maxDelaySeconds);
    }
}
