package com.amazon.ihm.richard.key;

import android.os.SystemClock;

import com.amazon.ihm.fence.CheckKeyOutput;

/**
 * Cached check key result object
 */
public class CachedCheckKeyResult {
    /**
     * Request and response times come from the caller and are stored as given.
     */
    private final long requestTime;
    private final long responseTime;

    // Cache time taken from the elapsed realtime clock, which is not affected by changes to the system time.
    private final long elapsedRealtimeCacheTime;
    private final CheckKeyOutput checkKeyOutput;
    private final Exception exception;

    /**
     * Constructor
     * @param requestTime time the request was submitted
     * @param responseTime time the response was received
     * @param checkKeyOutput the check key result
     * @param exception an exception, if any
     */
    public CachedCheckKeyResult(final long requestTime,
                                final long responseTime,
                                final CheckKeyOutput checkKeyOutput,
                                final Exception exception) {
        this.requestTime = requestTime;
        this.responseTime = responseTime;
        // The cache time is taken when this object is built, not from the request or response
        // times. It counts milliseconds since boot, so compare it only with other
        // SystemClock.elapsedRealtime values.
        this.elapsedRealtimeCacheTime = SystemClock.elapsedRealtime();
        this.checkKeyOutput = checkKeyOutput;
        // Neither the output nor the exception is checked, so either may be null.
        this.exception = exception;
    }

    /**
     * @return request time
     */
    public long getRequestTime() {
        return requestTime;
    }

    /**
     * @return response time
     */
    public long getResponseTime() {
        return responseTime;
    }

    /**
     * @return cache time as elapsed realtime in milliseconds
     */
    public long getElapsedRealtimeCacheTime() {
        return elapsedRealtimeCacheTime;
    }

    /**
     * @return the result from the check key API
     */
    public CheckKeyOutput getCheckKeyOutput() {
        return checkKeyOutput;
    }

    /**
     * @return exception if there was one generated to get result
     */
    public Exception getException() {
        return exception;
    }
}
