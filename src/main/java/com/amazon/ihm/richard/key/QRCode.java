/*
 * Builds a signed binary payload and draws it as an Aztec barcode bitmap. render gets the payload
 * from getSignedQRCode, which writes these parts in order: a version byte, a 4-byte seconds
 * timestamp taken from the clock manager's estimated server time, the 16 bytes of the recognition
 * token UUID, and an ECDSA signature over all of the preceding bytes. The key pair comes from
 * SigningKeyStore. If signing fails with an invalid key, the key manager is asked to reset the
 * public key before the error propagates.
 */
package com.amazon.ihm.richard.key;

import android.graphics.Bitmap;
import android.os.StrictMode;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.datetime.DeviceClockManager;
import com.google.common.base.Throwables;
import com.google.common.primitives.Ints;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRCode {
    private static final Logger LOGGER = LoggerFactory.getLogger(QRCode.class);

    /**
     * Must be a textual UUID, because appendRecognitionToken parses it with UUID.fromString, which
     * throws IllegalArgumentException for any other form and so makes render fail.
     */
    private final String recognitionToken;
    private final SigningKeyStore signingKeyStore;
    private final KeyManager keyManager;
    private final DeviceClockManager deviceClockManager;

    public QRCode(String recognitionToken,
                  SigningKeyStore signingKeyStore,
                  KeyManager keyManager,
                  DeviceClockManager deviceClockManager) {
        this.recognitionToken = recognitionToken;
        this.signingKeyStore = signingKeyStore;
        this.keyManager = keyManager;
        this.deviceClockManager = deviceClockManager;
    }

    /**
     * size is passed to the writer as both width and height, and the bitmap takes its dimensions
     * from the returned matrix. WriterException from encoding goes to the caller, while payload
     * failures surface as unchecked exceptions.
     */
    public Bitmap render(int size, MetricEvent metricEvent) throws WriterException {
        StrictMode.noteSlowCall("Generating an image should not be done on main thread.");

        // The timer is stopped in the finally block, so QRCodeGeneration is recorded even when
        // signing or encoding throws.
        metricEvent.startTimer("QRCodeGeneration");
        try {
            LOGGER.debug("Creating {}x{} QR code", size, size);
            String contents = getSignedQRCode();
            AztecWriter writer = new AztecWriter();
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix result = writer.encode(contents, BarcodeFormat.AZTEC, size, size, hints);
            int width = result.getWidth();
            int height = result.getHeight();
            // Holds one ARGB int per module in row-major order; setPixels below reads it with a
            // stride of width.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black and unset modules opaque white; for example,
                    // in a 3-wide matrix the module at x=1, y=2 lands at index 2*3+1=7.
                    pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            // RGB_565 has no alpha channel, which is enough because every pixel written is fully
            // opaque.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } finally {
            metricEvent.stopTimer("QRCodeGeneration");
        }
    }

    /*
    Contents: version byte, timestamp in seconds, recognition token UUID, ECDSA signature of the preceding bytes.
     */
    private String getSignedQRCode() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // The order matters, because appendSignature signs whatever is already in the stream
            // and so must run last; the signed prefix is 1+4+16 = 21 bytes.
            appendVersion(byteArrayOutputStream);
            appendTimestamp(byteArrayOutputStream, deviceClockManager.getEstimatedServerTime());
            appendRecognitionToken(byteArrayOutputStream, recognitionToken);
            appendSignature(byteArrayOutputStream);

            // ISO-8859-1 maps each byte 0-255 to exactly one char, so the binary payload,
            // signature included, becomes a string without loss.
            return byteArrayOutputStream.toString("ISO-8859-1");
        } catch (IOException e) {
            // Throwables.propagate wraps the checked IOException in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    }

    // Version number encoded to 1 byte.
    void appendVersion(final ByteArrayOutputStream byteArrayOutputStream) throws IOException {
        byteArrayOutputStream.write(Integer.valueOf(1).byteValue());
    }

    void appendTimestamp(final ByteArrayOutputStream byteArrayOutputStream,
                         final DateTime time) throws IOException {
        // Truncates rather than rounds; for example, 5,999 ms becomes 5 s.
        long timestamp = TimeUnit.MILLISECONDS.toSeconds(time.getMillis());
        // The field is 4 bytes, so only values that fit in a signed int are written.
        if (timestamp > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Timestamp must not exceed " + Integer.MAX_VALUE);
        }
        // Ints.toByteArray is big-endian, so 5 s becomes 00 00 00 05.
        byteArrayOutputStream.write(Ints.toByteArray((int) timestamp));
    }

    void appendRecognitionToken(final ByteArrayOutputStream byteArrayOutputStream,
                                final String recognitionToken) throws IOException {
        UUID uuid = UUID.fromString(recognitionToken);
        // writeLong is big-endian, so the token takes 16 bytes, with the most significant half
        // first.
        DataOutputStream dataOut = new DataOutputStream(byteArrayOutputStream);
        dataOut.writeLong(uuid.getMostSignificantBits());
        dataOut.writeLong(uuid.getLeastSignificantBits());
        // Closing the DataOutputStream also closes the ByteArrayOutputStream, which has no effect
        // on that class, so appendSignature can still read and append afterwards.
        dataOut.close();
    }

    void appendSignature(final ByteArrayOutputStream byteArrayOutputStream) throws IOException {
        // Fails before any crypto work, since no key pair can be obtained.
        if (signingKeyStore == null) {
            throw new IllegalStateException("Cannot sign QR code without a keystore");
        }
        try {
            // SHA-256 matches the only digest the hardware-backed key in SigningKeyStore is
            // created for.
            Signature ecdsa = Signature.getInstance("SHA256withECDSA");
            KeyPair keyPair = signingKeyStore.getKeyPair();
            ecdsa.initSign(keyPair.getPrivate());
            // toByteArray returns the version, timestamp and token written so far, which are
            // exactly the bytes the signature covers.
            ecdsa.update(byteArrayOutputStream.toByteArray());
            // Append binary signature to QR code
            byteArrayOutputStream.write(ecdsa.sign());
        } catch (InvalidKeyException e) {
            try {
                //Attempt to reset the key at this point.
                LOGGER.error("Received exception {} when attempting to create key, attempting to reset public key", e);
                // The reset is best effort, and the original InvalidKeyException is thrown below
                // either way.
                keyManager.resetPublicKey(false);
            } catch (SigningKeyStoreException ex) {
                // Ignored, since we were already handling an InvalidKeyException, which is rethrown below.
            }
            // Rethrown unchecked, so render fails instead of producing an unsigned code.
            throw Throwables.propagate(e);
        } catch (NoSuchAlgorithmException | SignatureException | SigningKeyStoreException e) {
            // Crash
            throw Throwables.propagate(e);
        }
    }
}
