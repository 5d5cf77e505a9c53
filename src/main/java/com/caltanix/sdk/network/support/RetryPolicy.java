package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.NetworkError;

/**
 * Determines whether a failed request should be retried and how long to wait.
 */
public interface RetryPolicy {
    /**
     * Whether the error should trigger a retry.
     *
     * @param error        the error that occurred
     * @param attemptIndex 0-based attempt index. attemptIndex=0 is the first retry (after the initial attempt).
     */
    boolean shouldRetry(NetworkError error, int attemptIndex);

    /**
     * Delay in seconds before the next retry attempt.
     *
     * @param attemptIndex 0-based attempt index. attemptIndex=0 is the first retry delay.
     */
    double retryDelaySecondsForAttempt(int attemptIndex);

    /**
     * Maximum number of retry attempts. Total attempts = 1 + maxRetryCount.
     */
    int getMaxRetryCount();
}
