// Stand-in for the sign-in library's RetryLogic (com.amazon.identity.auth.device.framework, not served by any registry): decides whether a web service call is retried, and keeps the hosts under backoff.
package com.amazon.identity.auth.device.framework;

import com.amazon.identity.auth.device.AuthConfig;
import com.amazon.identity.auth.device.BackoffInfo;
import com.amazon.identity.auth.device.Logger2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A subclass looks at each attempt's response and says whether to try again. A host that asked
 * callers to wait (Retry-After) is under backoff until that time has passed; the backoff is kept
 * per host and port for the whole process.
 */
public abstract class RetryLogic {
    private static final String TAG = "RetryLogic";
    private static final Map<String, BackoffInfo> BACKOFF = new ConcurrentHashMap<String, BackoffInfo>();

    /**
     * @param attempt 0 for the first attempt, then 1, 2, ...
     */
    public abstract Result evaluate(HttpURLConnection connection, int attempt, AuthConfig config);

    /**
     * Server errors (5xx) are worth another attempt.
     */
    public boolean isRetryableResponseCode(final int responseCode) {
        return responseCode >= 500 && responseCode <= 599;
    }

    public static boolean shouldBackoff(final URL url) {
        return getBackoffInfo(url) != null;
    }

    /**
     * The backoff the URL's host is under, or null when there is none (any more).
     */
    public static BackoffInfo getBackoffInfo(final URL url) {
        final String key = url.getAuthority();
        final BackoffInfo backoffInfo = BACKOFF.get(key);
        if (backoffInfo != null && !backoffInfo.isActive()) {
            BACKOFF.remove(key, backoffInfo);
            return null;
        }
        return backoffInfo;
    }

    /**
     * Puts the URL's host under the backoff, replacing an earlier one.
     */
    public static void backoff(final URL url, final BackoffInfo backoffInfo) {
        Logger2.warn(TAG, "Backing off %s: %s", url.getAuthority(), backoffInfo);
        BACKOFF.put(url.getAuthority(), backoffInfo);
    }

    /**
     * Counts the retries of a call that got its answer after more than one attempt.
     *
     * @param attempts the number of attempts made
     */
    public static void recordRetryMetrics(final int attempts, final URL url, final AuthConfig config) {
        if (attempts > 1) {
            final String metric = String.format(Locale.US, "Retries:%d:%s", attempts - 1, url.getHost());
            Logger2.recordMetric(TAG, config, "Answered after " + attempts + " attempts: " + url, metric);
        }
    }

    /**
     * Why an attempt failed on the server side.
     */
    public enum RetryErrorMessageFromServerSide {
        /** The host is under backoff: no further attempt now. */
        BackoffError,
        /** The server answered with an error worth another attempt. */
        ServerInternalError
    }

    /**
     * The verdict on one attempt: no error (the answer stands), a server-side error, or the
     * exception that ended the attempt.
     */
    public static class Result {
        private final RetryErrorMessageFromServerSide serverError;
        private final IOException exception;

        public Result() {
            this(null, null);
        }

        public Result(final RetryErrorMessageFromServerSide serverError) {
            this(serverError, null);
        }

        public Result(final IOException exception) {
            this(null, exception);
        }

        private Result(final RetryErrorMessageFromServerSide serverError, final IOException exception) {
            this.serverError = serverError;
            this.exception = exception;
        }

        public boolean isError() {
            return serverError != null || exception != null;
        }

        public RetryErrorMessageFromServerSide getServerError() {
            return serverError;
        }

        public IOException getException() {
            return exception;
        }
    }
}
