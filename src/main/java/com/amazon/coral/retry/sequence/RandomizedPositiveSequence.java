package com.amazon.coral.retry.sequence;

import com.amazon.coral.retry.util.SequenceIndexValidator;

/**
 * A decorating Sequence such that the sequence item is multiplied by a randomization factor.
 * Bounds: The factor is in [(1-rf), (1+rf)]
 * Negative values of the underlying sequence are passed through to signify a STOP event.
 */
public class RandomizedPositiveSequence implements Sequence {
    private final Sequence baseSequence;

    private final double randomizationFactor;

    /**
     * Creates a new RandomizedPositiveSequence from an underlying `baseSequence`
     *
     * @param randomizationFactor The factorNumber in [0,1)
     * @param baseSequence a Sequence which the underlying sequence is built on.
     */
    public RandomizedPositiveSequence(double randomizationFactor, Sequence baseSequence) {
        if (randomizationFactor < 0.0 || randomizationFactor >= 1.0) {
            throw new IllegalArgumentException("Randomization factor must be in [0,1).");
        }
        this.baseSequence = baseSequence;
        this.randomizationFactor =  randomizationFactor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double get(int attempt) {
        SequenceIndexValidator.validate(attempt);
        double base = baseSequence.get(attempt);
        // Negative values mean stop and bypass jitter, so a stop is never turned into a delay.
        if (base < 0.0) {
            return base;
        }
        if (randomizationFactor == 0.0) {
            return base;
        }

        double delta = randomizationFactor * base;
        double minInterval = base - delta;

        double randomNumber = Math.random();
        // Uniform in [base - delta, base + delta). For example, base 100 with factor 0.1 gives 90
        // to just under 110. The value returned is the jittered delay itself.
        double multiplicationFactor = minInterval + randomNumber * (base + delta - minInterval);

        return multiplicationFactor;
    }
}
