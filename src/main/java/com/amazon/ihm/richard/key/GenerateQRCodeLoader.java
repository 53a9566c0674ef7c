/*
 * Runs in the background to produce a QR code bitmap for the current key result. It first asks
 * KeyManager for output and counts signing key store failures on the shared metric event before
 * rethrowing them. Only when the result allows entry does it build a QRCode from the recognition
 * token and render it at the configured dimension. The key output and the bitmap, or null, are
 * returned together.
 */
package com.amazon.ihm.richard.key;

import android.content.Context;
import android.graphics.Bitmap;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.datetime.DeviceClockManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async loader of the QR code bitmap.
 */
public class GenerateQRCodeLoader extends ExceptionHandlingAsyncTaskLoader<GenerateQRCodeLoaderOutput> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GenerateQRCodeLoader.class);

    /**
     * The size passed to QRCode.render when the bitmap is drawn.
     */
    private final int dimension;
    private final KeyManager keyManager;
    private final MetricEvent metricEvent;
    private final SigningKeyStore signingKeyStore;
    private final DeviceClockManager deviceClockManager;

    public GenerateQRCodeLoader(final Context context,
                                final int dimension,
                                final KeyManager keyManager,
                                final MetricEvent metricEvent,
                                final SigningKeyStore signingKeyStore,
                                final DeviceClockManager deviceClockManager) {
        super(context);
        this.dimension = dimension;
        this.keyManager = keyManager;
        this.metricEvent = metricEvent;
        this.signingKeyStore = signingKeyStore;
        this.deviceClockManager = deviceClockManager;
    }

    @Override
    protected GenerateQRCodeLoaderOutput loadInBackgroundInternal() throws Exception {

        KeyManagerOutput keyManagerOutput;

        // The counter is recorded as 0 first so that it appears on the event even when signing
        // succeeds; a failure then adds a 1.
        metricEvent.addCounter("KeystoreSigningFailure", 0);
        try {
            keyManagerOutput = keyManager.getKeyManagerOutputWithCxTimeout(metricEvent);
        } catch (SigningKeyStoreException e) {
            metricEvent.addCounter("KeystoreSigningFailure", 1);
            // The exception is rethrown after counting, so the failure still leaves
            // loadInBackgroundInternal rather than yielding an output.
            throw e;
        }

        // Do not generate the QR code when entry is not allowed; no bitmap is returned in that case.
        if (!keyManagerOutput.getResult().isAllowedEntry()) {
            return new GenerateQRCodeLoaderOutput(keyManagerOutput, null);
        }

        // Create QR code from the recognition token
        String recognitionToken = keyManagerOutput.getResult().getRecognitionToken();
        // QRCode receives the signing key store, key manager and device clock along with the
        // token; the render call below also writes to the same metric event.
        QRCode qr = new QRCode(recognitionToken, signingKeyStore, keyManager, deviceClockManager);
        Bitmap bitmapOutput = qr.render(dimension, metricEvent);

        return new GenerateQRCodeLoaderOutput(keyManagerOutput, bitmapOutput);
    }
}
