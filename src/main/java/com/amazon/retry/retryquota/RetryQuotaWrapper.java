package com.amazon.retry.retryquota;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Pairs one RetryQuota with its own success counter. Recorded successes become tokens only on the
 * next allowRetry call.
 */
public class RetryQuotaWrapper {
    // Retry quota backing this wrapper.
    private RetryQuota retryQuota;
    // The number of success request for a host.
    private AtomicLong successCount;

    public RetryQuotaWrapper(long maxRetryCount, double initQuota, long successRequestRefillRate) {
        retryQuota = new RetryQuota(maxRetryCount, initQuota, successRequestRefillRate);
        successCount = new AtomicLong();
    }

    /**
     * Record one success for a host.
     */
    public void recordSuccess() {
        successCount.incrementAndGet();
    }

    /**
     * Get success count.
     * @return number of success count.
     */
    long getSuccessCount() {
        return successCount.get();
    }

    /**
     * Record several successes for a host at once.
     * @param amount the number of successes to add.
     */
    public void recordSuccess(long amount) {
        successCount.addAndGet(amount);
    }

    public boolean allowRetry() {
        // Each call takes a token when one is available, even if the caller ignores the result.
        return retryQuota.allowRetry(successCount).tokenGranted();
    }

    public TokenBucketCapacity allowRetryAndGetCapacity() {
        return retryQuota.allowRetry(successCount);
    }
}
