package com.amazon.identity.auth.device;

import java.security.NoSuchAlgorithmException;

public final class DigestHelper {
    private static final String TAG = "com.amazon.identity.auth.device.jm";

    private DigestHelper() {
        // No instances necessary
    }
    /**
     * Provides 8 characters of the SHA-256 hex digest of the input string, or null if the input
     * is null or SHA-256 is not available.
     */
    public static String getShortDigest(final String input) {
        if (input == null){
            return null;
        }

        // A SHA-256 hex digest has 64 characters; substring(23, 31) keeps indices 23 to 30, eight
        // characters.
        try {
            return StringHashUtils.sha256Hex(input).substring(23, 31);
        } catch (NoSuchAlgorithmException e) {
            Logger2.error(TAG, "SHA-256 algorithm does not exist.  PANICK!", e);
            return null;
        }
    }
}
