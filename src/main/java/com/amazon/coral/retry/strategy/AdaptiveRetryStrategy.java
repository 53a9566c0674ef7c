/*
 * Throttles retries with a quota kept per RetryContext in a map that every instance shares.
 * onAttemptBegin installs the quota and onSuccess refills it. nextDelayMillis asks it for a token,
 * records the bucket's state as metrics, and returns 0 to retry or -1 to stop.
 */
package com.amazon.coral.retry.strategy;

import com.amazon.coral.retry.CallListener;
import com.amazon.coral.retry.MetricsRecorder;
import com.amazon.coral.retry.RetryContext;
import com.amazon.coral.retry.RetryStrategy;
import com.amazon.retry.retryquota.RetryQuotaWrapper;
import com.amazon.retry.retryquota.TokenBucketCapacity;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a {@link RetryStrategy} that implements the adaptive retry mode. Instead of retrying
 * with exponential backoff and jitter, it uses a retry quota per {@link RetryContext} that is
 * updated throughout the client process to throttle retries: a retry is only allowed while the
 * quota grants a token.
 */
public class AdaptiveRetryStrategy implements CallListener, RetryStrategy<RetryContext> {

    /**
     * Because the map is static, equal contexts share one quota, and the first instance to
     * register a context fixes that quota's parameters.
     */
    private static final ConcurrentHashMap<RetryContext, RetryQuotaWrapper> retryQuotas = new ConcurrentHashMap<>();

    private final long maxRetryCount;

    private final double initialQuota;

    private final long successRequestRefillRate;

    public AdaptiveRetryStrategy(final long maxRetryCount,
                                 final double initialQuota,
                                 final long successRequestRefillRate) {
        this.maxRetryCount = maxRetryCount;
        this.initialQuota = initialQuota;
        this.successRequestRefillRate = successRequestRefillRate;
    }

    @Override
    public void onSuccess(final RetryContext ctx) {
         // Assumes onAttemptBegin already ran for this context; otherwise get returns null and
         // this throws NullPointerException.
         retryQuotas.get(ctx).recordSuccess();
    }

    @Override
    public void onAttemptBegin(final RetryContext ctx) {
        // The containsKey check avoids building a wrapper on every attempt, and putIfAbsent keeps
        // the first one if two threads pass the check together.
        if (!retryQuotas.containsKey(ctx)) {
            retryQuotas.putIfAbsent(ctx, new RetryQuotaWrapper(maxRetryCount, initialQuota, successRequestRefillRate));
        }
    }

    @Override
    public long nextDelayMillis(final long startTimeMillis, final int failedAttempts, final Exception cause, final RetryContext ctx) {
        if (ctx == null) {
            throw new NullPointerException("A RetryContext is required to use AdaptiveRetryStrategy. If using " +
                    "RetryingCallable, pass an instance of com.amazon.coral.retry.RetryContext to the constructor.");
        }

        MetricsRecorder metrics = ctx.getMetricsRecorder();
        metrics.setDimension("CallQualifier", ctx.getCallQualifier());

        // Has the same precondition as onSuccess: the quota must already exist for ctx.
        TokenBucketCapacity tokenBucketCapacity = retryQuotas.get(ctx).allowRetryAndGetCapacity();
        metrics.addMetric("AvailableTokens", tokenBucketCapacity.getAvailableTokens());
        metrics.addMetric("RefillAmount", tokenBucketCapacity.getRefillAmount());

        if (tokenBucketCapacity.tokenGranted()) {
            metrics.addMetric("TokenGranted", 1.0);
            return 0;
        }

        metrics.addMetric("TokenGranted", 0.0);
        // RetryingCompletableFuture treats -1 as stop and fails with the last cause.
        return -1L;
    }
}
