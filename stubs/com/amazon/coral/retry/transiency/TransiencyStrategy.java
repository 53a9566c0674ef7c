// Stand-in for the coral retry library's transiency strategy type (com.amazon.coral.retry.transiency), written from its callers in com.amazon.coral.retry.strategy.
package com.amazon.coral.retry.transiency;

/**
 * Decides whether a failure is transient, that is worth another attempt.
 */
public interface TransiencyStrategy {

    boolean isTransient(Throwable failure);
}
