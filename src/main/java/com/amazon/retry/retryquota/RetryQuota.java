package com.amazon.retry.retryquota;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;

/**
 * Perform retry quota check based on a token bucket algorithm.
 */
public class RetryQuota {
    // Max retry quota
    private long maxTokenCount;
    // Number of available tokens.
    private volatile long numberOfTokens;
    // How many success request to be refilled
    private double successRequestRefillRate;

    /**
     * Serialises allowRetry, so draining successCount and updating numberOfTokens happen as one
     * step per call.
     */
    private final Object accessLock = new Object();

    /**
     * Creates a RetryQuota object.
     *
     * @param maxTokenCount           the max quota number.
     * @param initialQuota            the percentage (0 - 1) of init retry quota.
     * @param successRequestRefillRate the number of successful requests that refill one token.
     */
    public RetryQuota(long maxTokenCount, double initialQuota, long successRequestRefillRate) {
        Preconditions.checkArgument(maxTokenCount >= 1, "maxRetryCount should not less than 1");
        Preconditions.checkArgument(initialQuota >= 0, "initialQuota should be between [0 1]");
        Preconditions.checkArgument(initialQuota <= 1, "initialQuota should be between [0 1]");
        Preconditions.checkArgument(successRequestRefillRate >= 1, "successRequesstRefillRate should not be less than 1");

        this.maxTokenCount = maxTokenCount;
        // Truncates toward zero. For example, max 10 with initialQuota 0.25 starts at 2 tokens,
        // not 2.5.
        this.numberOfTokens = (long) (this.maxTokenCount * initialQuota);
        this.successRequestRefillRate = successRequestRefillRate;
    }

    /**
     * Reserve token from retry quota for retry.
     *
     * @param successCount the number of continuous successful request.
     * @return the tokens available before this reservation and the amount refilled.
     * Available tokens are 0 if there is no quota. Caller should not retry the request if there is no remaining count.
     */
    public TokenBucketCapacity allowRetry(AtomicLong successCount) {

        synchronized (accessLock) {
            // Keeps only the successes not yet turned into tokens. With refill rate 5 and a count
            // of 12, the count becomes 2, previousCount is 12 and refillQuota is 2.
            double previousCount = successCount.getAndUpdate(new LongUnaryOperator() {
                @Override
                public long applyAsLong(long operand) {
                    return (long)(operand % successRequestRefillRate);
                }
            });

            long refillQuota;
            try {
                refillQuota = (long) (previousCount / successRequestRefillRate);
            } catch (final Throwable t) {
                throw new IllegalMonitorStateException();
            }

            //refill tokens
            if (numberOfTokens + refillQuota > maxTokenCount) {
                // Caps the bucket at maxTokenCount. Successes beyond the cap are lost, because
                // successCount was already reduced above.
                refillQuota = maxTokenCount - numberOfTokens;
            }
            long currentTokens = numberOfTokens + refillQuota;

            // currentTokens counts the token this call takes, so a bucket of 1 reports 1, grants
            // the retry and leaves 0. An empty bucket stays at 0 and reports 0.
            numberOfTokens = (currentTokens > 0) ? (currentTokens - 1) : 0;
            return new TokenBucketCapacity(currentTokens, refillQuota);
        }
    }
}
