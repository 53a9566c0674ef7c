package com.amazon.coral.retry.sequence;

import com.amazon.coral.retry.util.SequenceIndexValidator;

/**
 * A decorating Sequence that ends after a given number of values: past that length it returns the
 * stop value instead of the underlying sequence's value.
 */
public class LengthBoundedSequence implements Sequence {
    private final int length;
    private final double stopValue;
    private final Sequence baseSequence;

    /**
     * @param length the number of values taken from baseSequence; must be >= 0.
     * @param stopValue the value returned past the length, negative to signify a STOP event.
     * @param baseSequence the underlying sequence.
     */
    public LengthBoundedSequence(int length, double stopValue, Sequence baseSequence) {
        if (length < 0) {
            throw new IllegalArgumentException("The length must be >= 0.");
        }
        if (baseSequence == null) {
            throw new IllegalArgumentException("A base sequence is required.");
        }
        this.length = length;
        this.stopValue = stopValue;
        this.baseSequence = baseSequence;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double get(int attempt) {
        SequenceIndexValidator.validate(attempt);
        // With length 2: indexes 1 and 2 come from the base sequence, 3 and later are the stop value.
        if (attempt > length) {
            return stopValue;
        }
        return baseSequence.get(attempt);
    }
}
