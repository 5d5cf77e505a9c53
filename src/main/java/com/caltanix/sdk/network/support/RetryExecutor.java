/*
 * Runs a callable with optional retries, surfacing every failure as a NetworkError. Without a
 * policy it runs once; otherwise, after each NetworkError, the policy decides whether to go on and
 * how long to wait, and each retry is logged and reported to the client before the sleep.
 */
package com.caltanix.sdk.network.support;

import com.caltanix.sdk.network.client.HttpMethod;
import com.caltanix.sdk.network.client.NetworkClient;
import com.caltanix.sdk.network.client.NetworkError;

import java.util.concurrent.Callable;

/**
 * Executes a request with retry logic according to a {@link RetryPolicy}.
 */
public final class RetryExecutor {

    private RetryExecutor() {
    }

    /**
     * Execute {@code executable} with retry support.
     *
     * @param <T> The result type.
     */
    public static <T> T execute(
            RetryPolicy retryPolicy,
            NetworkClient client,
            String apiName,
            String requestId,
            HttpMethod method,
            Callable<T> executable) throws NetworkError {

        if (retryPolicy == null) {
            try {
                return executable.call();
            } catch (NetworkError e) {
                throw e;
            } catch (Exception e) {
                throw NetworkError.unknown(e);
            }
        }

        NetworkError lastError = null;

        // With maxRetryCount 2, attempt runs 0, 1, 2: at most three calls, and each index is
        // passed to shouldRetry and to the delay lookup.
        for (int attempt = 0; attempt <= retryPolicy.getMaxRetryCount(); attempt++) {
            try {
                return executable.call();
            } catch (NetworkError error) {
                lastError = error;

                if (!retryPolicy.shouldRetry(error, attempt)) {
                    throw error;
                }

                double delaySec = retryPolicy.retryDelaySecondsForAttempt(attempt);
                NetworkLogger.getInstance().logRetry(apiName, attempt + 1, delaySec);
                client.notifyRetryInternal(new RequestEvent(apiName, requestId, method), attempt + 1, delaySec);

                try {
                    // A 1.5 s delay sleeps 1500 ms; an interrupt restores the thread's flag and
                    // stops retrying with a cancelled error.
                    Thread.sleep((long) (delaySec * 1000));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw NetworkError.cancelled();
                }
            } catch (Exception e) {
                throw NetworkError.unknown(e);
            }
        }

        // Reached when the final attempt's error was still judged retryable; a negative max count
        // skips the loop and gives the generic error.
        if (lastError != null) throw lastError;
        throw new NetworkError(NetworkError.Kind.unknown, 0, "All retries exhausted", "", null);
    }
}
