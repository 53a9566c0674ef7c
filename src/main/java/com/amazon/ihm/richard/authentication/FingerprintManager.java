package com.amazon.ihm.richard.authentication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.ActivityCompat;

import com.amazon.ihm.richard.util.AndroidUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles ensuring fingerprint hardware is present and configured for use in
 * authentication.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintManager implements FingerprintManagerInterface {
    /**
     * Alias of the AES key in AndroidKeyStore. Both generateFingerprintKey and cipherInit look the
     * key up by this exact string, so changing it leaves any key stored under the old alias unused
     * and makes the code generate a new one.
     */
    static final String FINGERPRINT_KEY_NAME = "com.amazon.ihm.ricard.fingerprint.keys";

    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintManager.class);

    private final Context context;
    private final android.hardware.fingerprint.FingerprintManager fingerprintManager;
    private final KeyguardManager keyguardManager;
    /**
     * Assigned on every generateFingerprintKey call. cipherInit refuses to run while this is still
     * null, so key generation must come first.
     */
    private KeyStore keyStore;

    /**
     * constructor for FingerprintManager
     *
     * @param context the context of the mainActivity
     */
    public FingerprintManager(Context context) {
        this.context = context;
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        this.fingerprintManager = (android.hardware.fingerprint.FingerprintManager) context
                .getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * Lets tests inject the two system services. Either service may be null, and every check below
     * treats a null service as "not available".
     */
    @VisibleForTesting
    FingerprintManager(Context context, final KeyguardManager keyguardManager,
                               final android.hardware.fingerprint.FingerprintManager fingerprintManager) {
        this.context = context;
        this.keyguardManager = keyguardManager;
        this.fingerprintManager = fingerprintManager;
    }

    /**
    * check if fingerprint is allowed access for this user
    *
    * @return true if user allowed fingerprint access
    */
    public boolean isFingerprintAllowed() {
        // Only the runtime permission is checked here. Hardware and enrollment are checked by
        // isFingerprintSupported and isFingerprintSetup.
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
    * check if fingerprint is supported on device
    *
    * @return true if fingerprint hardware is found
    */
    public boolean isFingerprintSupported() {
        try {
            return (fingerprintManager != null) && fingerprintManager.isHardwareDetected();
        } catch (SecurityException e) {
            // fingerprintManager.isHardwareDetected() throws this exception when
            // fingerprint permissions not granted
            return false;
        }
    }

    /**
     * If the Device has fingerprint hardware and the user has enrolled fingerprints
     * then this returns true. Note however this does not mean that the user has
     * setup this specific app to accept fingerprint authentication.
     *
     * @return boolean whether fingerprint is setup or not
     */
    public boolean isFingerprintSetup() {
        try {
            // The null checks must stay ahead of the calls they guard. Every condition must hold:
            // a secure lock screen, detected hardware and at least one enrolled fingerprint.
            return keyguardManager != null && fingerprintManager != null
                    && keyguardManager.isKeyguardSecure() && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            // fingerprintManager.isHardwareDetected() throws this exception when
            // fingerprint permissions not granted
            return false;
        }
    }

    /**
     * return a new CryptoObject
     *
     * @return a new CryptoObject
     */
    private android.hardware.fingerprint.FingerprintManager.CryptoObject getFingerprintCryptoObject() {
        // if fingerprint is not supported return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // A null result from here on makes authenticateFingerprint report a crypto error to
            // the handler instead of starting a scan.
            return null;
        }
        // if key generation failed return null
        if (!generateFingerprintKey(false)) {
            return null;
        }
        // A stored key that can no longer be used, such as one invalidated after enrolled
        // fingerprints change, surfaces as an InvalidKeyException and makes cipherInit return
        // null. Only one forced regeneration is tried.
        Cipher cipher = cipherInit();
        // if cypher could not be retrieved - attempt to regenerate keys and try again
        if (cipher == null) {
            // The result is not checked. A failed regeneration shows up as a second null cipher
            // below.
            generateFingerprintKey(true);
            cipher = cipherInit();
        }
        // if cypher could not be retrieved again - give up
        if (cipher == null) {
            return null;
        }
        return new android.hardware.fingerprint.FingerprintManager.CryptoObject(cipher);
    }

    /**
     * generates the FingerPrint key for this user.
     *
     * @param forceRegenerate force regeneration of new key - use this if previously generated key is no longer valid
     * @return true if key exists or was created, false otherwise
     */
    private boolean generateFingerprintKey(boolean forceRegenerate) {
        /* @SuppressLint annotation is to allow this as it is only called if API level is at least M */
        @SuppressLint("NewApi") KeyGenerator keyGenerator;
        try {
            // Reassigns the shared field on each call. cipherInit reads the instance set here.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            AndroidUtils.dCheck(LOGGER, "Failed to retrieve AndroidKeyStore", e);
            return false;
        }
        try {
            keyGenerator =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            AndroidUtils.dCheck(LOGGER, "Failed to get KeyGenerator for AndroidKeyStore", e);
            return false;
        }
        try {
            // AndroidKeyStore must be loaded with a null parameter before any lookup.
            keyStore.load(null);
            try {
                // AndroidKeyStore entries take no password. A missing alias returns null, which
                // falls through to generation.
                Key key = keyStore.getKey(FINGERPRINT_KEY_NAME, null);
                // if key is valid and not forced to regenerate - simply return the key
                if (!forceRegenerate && key != null) {
                    return true;
                }
            } catch (KeyStoreException | UnrecoverableKeyException e) {
                // if there is an error getting the key - log it and continue on to regeneration
                LOGGER.error("Error with existing key - will attempt to regenerate.", e);
            }
            // Generating under the same alias replaces the existing entry. The spec must match the
            // transformation in cipherInit (AES, CBC, PKCS7); changing only one side makes
            // cipher.init fail. Requiring user authentication means the key can only be used after
            // a successful authentication.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    FINGERPRINT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            AndroidUtils.dCheck(LOGGER, "Failed to get generate keys for Fingerprint authentication.", e);
            return false;
        }
        return true;
    }

    /**
     * Initialize the Cipher instance
     *
     * @return the initialized Cipher, or null on failure
     */
    @Nullable
    private Cipher cipherInit() {
        if (keyStore == null) {
            AndroidUtils.dCheck(LOGGER, "Run generateFingerprintKey before calling cipherInit().");
            return null;
        }
        Cipher cipher;
        try {
            // Built from the same constants as the key spec, for example "AES/CBC/PKCS7Padding".
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            AndroidUtils.dCheck(LOGGER, "Failed to get cipher for Fingerprint authentication.", e);
            return null;
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(FINGERPRINT_KEY_NAME, null);
            // Encrypt mode needs no IV from the caller. An unusable key fails here and becomes a
            // null return, which triggers the single regeneration.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            LOGGER.error("Error configuring cipher for Fingerprint authentication.", e);
            return null;
        }
        return cipher;
    }

    /**
     * authenticates the fingerprint scan.
     *
     * @param handler the FingerprintHandler that manages this authentication
     */
    @RequiresPermission(Manifest.permission.USE_FINGERPRINT)
    public void authenticateFingerprint(FingerprintActivity.FingerprintHandler handler) {
        if (fingerprintManager == null) {
            // Should never hit this - but defensively check that
            // we actually have a fingerprint manager.
            AndroidUtils.dCheck(LOGGER, "Attempting to auth with fingerprint when it isn't supported.");
            return;
        }
        // A freshly initialised cipher is built for every authentication attempt.
        android.hardware.fingerprint.FingerprintManager.CryptoObject cryptoObject = getFingerprintCryptoObject();
        if (cryptoObject == null) {
            LOGGER.debug("Failed to generate crypto for fingerprint. Sending failure.");
            // Error code 0 with a fixed message, so the handler always gets an outcome instead of
            // a silent return.
            handler.onAuthenticationError(0, "Fingerprint crypto failure.");
            return;
        }
        handler.authenticate(fingerprintManager, cryptoObject);
    }
}
