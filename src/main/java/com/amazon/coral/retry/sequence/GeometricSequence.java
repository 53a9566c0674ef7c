package com.amazon.coral.retry.sequence;

import com.amazon.coral.retry.util.SequenceIndexValidator;

/**
 * A Sequence that starts at an initial value and is multiplied by a ratio at each index:
 * initial, initial * ratio, initial * ratio^2, ...
 */
public class GeometricSequence implements Sequence {
    private final double initialValue;
    private final double ratio;

    /**
     * @param initialValue the value at index 1; must be > 0.
     * @param ratio the factor between two neighbouring values; must be > 0.
     */
    public GeometricSequence(double initialValue, double ratio) {
        if (!(initialValue > 0.0)) {
            throw new IllegalArgumentException("The initial value must be > 0.");
        }
        if (!(ratio > 0.0)) {
            throw new IllegalArgumentException("The ratio must be > 0.");
        }
        this.initialValue = initialValue;
        this.ratio = ratio;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double get(int attempt) {
        SequenceIndexValidator.validate(attempt);
        // With 1000 and 2: 1000 at index 1, 2000 at index 2, 4000 at index 3.
        return initialValue * Math.pow(ratio, attempt - 1);
    }
}
