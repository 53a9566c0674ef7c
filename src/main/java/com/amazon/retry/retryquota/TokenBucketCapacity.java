package com.amazon.retry.retryquota;

/**
 * The capacity objects indicating
 * 1.how many tokens are still available.
 * 2.how many tokens were refilled after an amount of successful requests.
 *
 */
public final class TokenBucketCapacity {
    /**
     * The count before the reserving call took its token, so it includes the token just granted.
     */
    private final long availableTokens;
    private final long refillAmount;

    public TokenBucketCapacity(final long availableTokens, final long refillAmount) {
        this.availableTokens = availableTokens;
        this.refillAmount = refillAmount;
    }

    public long getAvailableTokens() {
        return this.availableTokens;
    }

    /**
     * 0 means no token was taken and the caller should not retry.
     */
    public boolean tokenGranted() {
        return this.availableTokens > 0;
    }

    public long getRefillAmount() {
        return this.refillAmount;
    }

}
