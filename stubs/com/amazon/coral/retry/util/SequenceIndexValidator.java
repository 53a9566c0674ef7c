// Stand-in for the coral retry library's SequenceIndexValidator (com.amazon.coral.retry.util), written from its callers in com.amazon.coral.retry.sequence.
package com.amazon.coral.retry.util;

/**
 * Checks the index handed to a sequence: indexes count attempts and start at 1.
 */
public final class SequenceIndexValidator {

    private SequenceIndexValidator() {
    }

    public static void validate(final int attempt) {
        if (attempt < 1) {
            throw new IllegalArgumentException("Sequence index must be >= 1, was " + attempt);
        }
    }
}
