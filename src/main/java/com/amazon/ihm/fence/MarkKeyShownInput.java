/*
 * Carries the recognition token for a mark-key-shown request and rejects a null token at
 * construction.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class MarkKeyShownInput {
    private String recognitionToken;

    public MarkKeyShownInput(String recognitionToken) {
        // Preconditions.checkNotNull throws NullPointerException for a null token, so
        // getRecognitionToken never returns null.
        this.recognitionToken = Preconditions.checkNotNull(recognitionToken);
    }

    public String getRecognitionToken() {
        return recognitionToken;
    }

    @Override
    public String toString() {
        // The string form is labelled "Input" and includes the token in full.
        return MoreObjects.toStringHelper("Input")
            .add("recognitionToken", getRecognitionToken())
            .toString();
    }
}
