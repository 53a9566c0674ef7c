package com.amazon.retry.retryquota;

/**
 * Argument checks.
 */
final class Preconditions {

    private Preconditions() {
    }

    /**
     * @throws IllegalArgumentException with the given message if the expression is false
     */
    static void checkArgument(final boolean expression, final String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
