package com.amazon.ihm.richard.key;

import android.graphics.Bitmap;

/**
 * An output of {@link GenerateQRCodeLoader}.  It bundles the generated bitmap with the key result on which
 * it was based.
 */
public class GenerateQRCodeLoaderOutput {

    /**
     * All fields are read from the KeyManagerOutput once, in the constructor.
     */
    private final KeyResult keyResult;
    private boolean keyResultCached;
    private final Bitmap bitmap;
    private final String recognitionToken;
    /**
     * This stays null if setRequestTimestamp was never called on the source KeyManagerOutput.
     */
    private final Long requestTimestamp;

    public GenerateQRCodeLoaderOutput(final KeyManagerOutput keyManagerOutput, final Bitmap bitmap) {
        this.keyResult = keyManagerOutput.getResult();
        this.keyResultCached = keyManagerOutput.isResultCached();
        this.bitmap = bitmap;
        // The token is copied even when entry is denied, so it may be set while the bitmap is
        // null.
        this.recognitionToken = keyManagerOutput.getResult().getRecognitionToken();
        // Calling setRequestTimestamp on the KeyManagerOutput later does not change this value.
        this.requestTimestamp = keyManagerOutput.getRequestTimestamp();
    }

    /**
     * @return bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
    /**
     * @return recognition token
     */
    public String getRecognitionToken() {
        return recognitionToken;
    }

    /**
     * @return the key result on which the bitmap was based
     */
    public KeyResult getKeyResult() {
        return keyResult;
    }

    public boolean isKeyResultCached() {
        return keyResultCached;
    }

    /**
     * @return The check key request timestamp that was used to generate the QR code.
     */
    public Long getRequestTimestamp() {
        return requestTimestamp;
    }
}
