package com.amazon.coral.retry.sequence;

/**
 * A sequence of values indexed by attempt, starting at 1. A negative value signifies a STOP event.
 */
public interface Sequence {

    /**
     * @param attempt the index, starting at 1.
     * @return the value at that index; negative to stop.
     */
    double get(int attempt);
}
