/*
 * Unchecked exception for a failed risk assessment. It can be built empty, with a cause or with a
 * message.
 */
package com.amazon.ihm.fence;

public class RiskAssessmentFailedException extends RuntimeException {
    public RiskAssessmentFailedException() {
    }

    public RiskAssessmentFailedException(final Throwable cause) {
        super(cause);
    }

    public RiskAssessmentFailedException(final String s) {
        super(s);
    }
}
