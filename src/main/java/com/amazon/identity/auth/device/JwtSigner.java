package com.amazon.identity.auth.device;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the provided data in a JWT-like form.
 *
 */

public abstract class JwtSigner {
    private static final String TAG = "com.amazon.identity.auth.device.jk";

    private static JwtSignerFactory signerFactory;

    /**
     * Builds a token of three base64url-encoded segments separated by periods:
     * a header holding the type, the payload and the signature.
     * @param defaultType defaultType header default value
     * @param payload The message to sign
     * @return The signed token.
     */
    public final String sign(final String defaultType, final JSONObject payload) {
        // A header holding only the type field.
        final JSONObject dummyHeader = new JSONObject();
        try {
            // A signer-specific type takes precedence over the caller's default.
            dummyHeader.put("typ", getType() != null ? getType() : defaultType);
        } catch (JSONException e) {
            // This is not expected under no circumstances
            throw new RuntimeException(e);
        }

        final String base64Header = encodeSegment(dummyHeader);
        final String base64JSON = encodeSegment(payload);

        // The header and payload segments joined by '.', which the signature segment follows.
        final String claimToken = base64Header + '.' + base64JSON;

        final byte[] signature;
        try {
            signature = computeSignature(claimToken.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // We should always have UTF-8 encoding
            throw new RuntimeException(e);
        }

        // 11 is Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
        return claimToken + '.' + Base64.encodeToString(signature, 11);
    }

    abstract boolean isSupported();

    /**
     * Computes the signature.
     * @param data The UTF-8 bytes of the header and payload segments joined by '.'
     * @return The signature
     */
    abstract byte[] computeSignature(byte[] data);
    /**
     * Returns the type for the header.  If
     * null, the caller's default type is used.
     * @return null or the type
     */
    abstract String getType();

    /**
     * Encodes the JSON text as UTF-8 and then as URL-safe base64 without wrapping or padding.
     */
    static String encodeSegment(final JSONObject segment) {
        try {
            final byte[] segmentJSON = segment.toString().getBytes("UTF-8");
            return Base64.encodeToString(segmentJSON, 11);
        } catch (UnsupportedEncodingException e) {
            // We should always have UTF-8 encoding
            throw new RuntimeException(e);
        }
    }


    /**********************************************************************************************
     * Factory methods
     **********************************************************************************************/


    /**
     * Returns a signer created by the configured factory.
     *
     * @return a JwtSigner, or null if no factory is set
     */
    public static synchronized JwtSigner getInstance() {
        // A new signer is made on every call. Null is returned and logged when no factory is set.
        if (signerFactory != null) {
            return signerFactory.createSigner();
        }

        Logger2.error(TAG, "Jwt Signer Factory is null");
        return null;
    }
}
