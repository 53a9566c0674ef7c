package com.amazon.identity.auth.device;

/**
 * A backoff a server asked for: no calls to it before the given time.
 */
public class BackoffInfo {
    private final long mBackoffUntilMillis;

    /**
     * @param backoffUntilMillis the end of the backoff, in System.currentTimeMillis() time
     */
    public BackoffInfo(final long backoffUntilMillis) {
        this.mBackoffUntilMillis = backoffUntilMillis;
    }

    public boolean isActive() {
        return System.currentTimeMillis() < mBackoffUntilMillis;
    }

    @Override
    public String toString() {
        return "backoff until " + mBackoffUntilMillis;
    }
}
