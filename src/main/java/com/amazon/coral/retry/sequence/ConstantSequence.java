package com.amazon.coral.retry.sequence;

import com.amazon.coral.retry.util.SequenceIndexValidator;

/**
 * A Sequence with the same value at every index.
 */
public class ConstantSequence implements Sequence {
    private final double value;

    public ConstantSequence(double value) {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double get(int attempt) {
        SequenceIndexValidator.validate(attempt);
        return value;
    }
}
