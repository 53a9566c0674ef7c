/*
 * Request pairing a required public signing key with a recognition token.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class CheckKeyInput {

    private final String publicSigningKey;
    private String recognitionToken;

    public CheckKeyInput(String publicSigningKey, String recognitionToken) {
        // checkNotNull throws NullPointerException at construction for a null key; the token is
        // not checked and may be null.
        this.publicSigningKey = Preconditions.checkNotNull(publicSigningKey);
        this.recognitionToken = recognitionToken;

    }

    public String getPublicSigningKey() {
        return publicSigningKey;
    }

    public String getRecognitionToken() {
        return recognitionToken;
    }

    @Override
    public String toString() {
        // Only the recognition token is printed; the signing key is left out of the text.
        return MoreObjects.toStringHelper("Input")
                .add("recognitionToken", getRecognitionToken())
                .toString();
    }
}
