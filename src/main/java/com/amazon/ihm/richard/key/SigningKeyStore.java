/*
 * Keeps the secp256r1 EC key pair that signs QR codes and caches it in memory after first use.
 * getInstance picks the storage: the Android KeyStore on API 23 (M) and later, otherwise two
 * app-private files holding the encoded keys. Both storage implementations create a new pair when
 * none is stored, posting a PublicKeyResetEvent before generating. The instance registers with the
 * EventBus so that a sign-out event clears both the cached pair and the stored one. The instance
 * methods that touch the key are synchronized, so generation, loading and deletion do not overlap
 * on one instance.
 */
package com.amazon.ihm.richard.key;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.amazon.ihm.richard.Events;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the key pair used to sign the QR code on the device. It is stored in the platform key
 * store when available, otherwise on disk.
 */
public class SigningKeyStore {

    /**
     * Chosen once in getInstance; every generate, load and delete goes through it.
     */
    private final SigningKeyStoreImpl impl;
    /**
     * Absent until the first getKeyPair or generateKeyPair call and reset by deleteKeyPair;
     * guarded by the instance lock.
     */
    private Optional<KeyPair> keyPair = Optional.absent();

    public static SigningKeyStore getInstance(
            EventBus eventBus,
            Context applicationContext) {
        final SigningKeyStoreImpl impl;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            impl = new HardwareBackedSigningKeyStoreImpl(eventBus);
        } else {
            // Holds the application context rather than the one passed in, so a short-lived
            // context is not kept alive by the store.
            impl = new SoftwareBackedSigningKeyStoreImpl(applicationContext.getApplicationContext(), eventBus);
        }
        return new SigningKeyStore(impl, eventBus);
    }

    SigningKeyStore(SigningKeyStoreImpl impl, EventBus eventBus) {
        this.impl = impl;
        // Registration is what lets onSignOut receive sign-out events.
        eventBus.register(this);
    }

    /**
     * @return A new key pair for signing QR codes.
     */
    public synchronized KeyPair generateKeyPair() throws SigningKeyStoreException {
        StrictMode.noteSlowCall("KeyPair storage access on main thread");
        // The stored pair is removed before the new one is created, so after a normal return
        // storage holds only the new pair.
        impl.delete();
        // Cached so later getKeyPair calls return this pair without touching storage.
        keyPair = Optional.of(impl.generate());
        return keyPair.get();
    }

    /**
     * @return A valid key pair for signing QR codes. If one is not currently stored, one is generated, persisted, and returned.
     */
    public synchronized KeyPair getKeyPair() throws SigningKeyStoreException {
        StrictMode.noteSlowCall("KeyPair storage access on main thread");
        // Storage is read only on the first call after construction or deletion.
        if (!keyPair.isPresent()) {
            // Both implementations shown generate and persist a pair themselves when none is
            // stored, so on a first run this returns a fresh pair.
            KeyPair loadedKeyPair = impl.load();
            if (loadedKeyPair != null) {
                keyPair = Optional.of(loadedKeyPair);
            } else {
                // Failed to load a key pair. Generate a new one
                keyPair = Optional.of(impl.generate());
            }
        }

        return keyPair.get();
    }

    /**
     * Deletes the stored key pair.
     */
    public synchronized void deleteKeyPair() throws SigningKeyStoreException {
        StrictMode.noteSlowCall("KeyPair storage access on main thread");
        // The cache is cleared first, so even if impl.delete throws, the next getKeyPair goes back
        // to storage instead of reusing the old pair.
        keyPair = Optional.absent();
        impl.delete();
    }

    /**
     * When the user signs out, delete the key pair.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    synchronized public void onSignOut(Events.SignOutEvent event) throws SigningKeyStoreException {
        // Runs on an EventBus background thread and goes through deleteKeyPair, so it takes the
        // same lock and also clears the cache.
        deleteKeyPair();
    }

    /**
     * generate creates and persists a new pair, load returns the stored pair, and delete removes
     * it.
     */
    interface SigningKeyStoreImpl {
        KeyPair generate() throws SigningKeyStoreException;

        KeyPair load() throws SigningKeyStoreException;

        void delete() throws SigningKeyStoreException;
    }

    /**
     * Used only when getInstance sees API 23 or later, where KeyGenParameterSpec and the
     * AndroidKeyStore provider exist.
     */
    @TargetApi(Build.VERSION_CODES.M)
    final static class HardwareBackedSigningKeyStoreImpl implements SigningKeyStoreImpl {
        private static final Logger LOGGER = LoggerFactory.getLogger(HardwareBackedSigningKeyStoreImpl.class);
        /**
         * Alias of the single entry, so generating again under it replaces the previous pair.
         */
        private static final String KEY_ID = "entry";
        private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

        private final EventBus eventBus;

        private HardwareBackedSigningKeyStoreImpl(final EventBus eventBus) {
            this.eventBus = eventBus;
        }

        public KeyPair generate() throws SigningKeyStoreException {
            LOGGER.debug("Generating new KeyPair in KeyStore");
            // Announce that the public key is being reset.
            this.eventBus.post(new Events.PublicKeyResetEvent(true));
            try {
                // The AndroidKeyStore provider creates the key inside the platform key store under
                // KEY_ID, so generating also persists it.
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC", ANDROID_KEY_STORE);
                // Restricts the key to signing with SHA-256 on secp256r1, which matches
                // SHA256withECDSA in QRCode.
                keyGen.initialize(
                        new KeyGenParameterSpec.Builder(KEY_ID, KeyProperties.PURPOSE_SIGN)
                                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .build());
                return keyGen.generateKeyPair();
            } catch (NoSuchAlgorithmException| NoSuchProviderException| InvalidAlgorithmParameterException e) {
                throw new SigningKeyStoreException("Error generating new KeyPair", e);
            }
        }

        public KeyPair load() throws SigningKeyStoreException {
        try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                // The AndroidKeyStore takes no input stream, but it must still be loaded before
                // use.
                keyStore.load(null);
                // Returns null when the alias is absent, which fails the instanceof check below
                // and leads to generation.
                KeyStore.Entry entry = keyStore.getEntry(KEY_ID, null);

                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    LOGGER.debug("Loaded KeyPair from KeyStore");
                    // The public key comes from the entry's certificate, the only place a
                    // PrivateKeyEntry exposes it.
                    return new KeyPair(
                            ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey(),
                            ((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
                } else {
                    // No key exists. Generate one
                    return generate();
                }
            } catch (CertificateException |
                     NoSuchAlgorithmException |
                     UnrecoverableEntryException |
                     KeyStoreException |
                     IOException e) {
                throw new SigningKeyStoreException("Error loading KeyPair from KeyStore", e);
            }
        }

        public void delete() throws SigningKeyStoreException {
            LOGGER.debug("Deleting KeyPair from KeyStore");
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                keyStore.load(null);
                keyStore.deleteEntry(KEY_ID);
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                throw new SigningKeyStoreException("Error deleting KeyPair from KeyStore", e);
            }
        }
    }

    /**
     * Fallback below API 23: entry.pub holds the X.509-encoded public key and entry.key holds the
     * PKCS#8-encoded private key, both in app-private storage.
     */
    static class SoftwareBackedSigningKeyStoreImpl implements SigningKeyStoreImpl {
        private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareBackedSigningKeyStoreImpl.class);

        private final Context context;
        private final EventBus eventBus;

        SoftwareBackedSigningKeyStoreImpl(Context context, EventBus eventBus) {
            this.context = context;
            this.eventBus = eventBus;
        }

        @Override
        public KeyPair generate() throws SigningKeyStoreException {
            LOGGER.debug("Generating new KeyPair on disk");
            // Announce that the public key is being reset.
            this.eventBus.post(new Events.PublicKeyResetEvent(true));
            try {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
                keyGen.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = keyGen.generateKeyPair();
                // The files are written only after generation succeeds, public key first.
                writeBytesToFile("entry.pub", pair.getPublic().getEncoded());
                writeBytesToFile("entry.key", pair.getPrivate().getEncoded());
                return pair;
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | IOException e) {
                throw new SigningKeyStoreException("Unable to generate KeyPair", e);
            }
        }

        @Override
        public KeyPair load() throws SigningKeyStoreException {
            List<String> files = Arrays.asList(context.fileList());
            // If either file is missing, a new pair is generated and both files are overwritten,
            // so a lone file is never loaded.
            if (!files.contains("entry.pub") || !files.contains("entry.key")) {
                return generate();
            }

            LOGGER.debug("Loading KeyPair from disk");
            try {
                KeyFactory factory = KeyFactory.getInstance("EC");
                // These decodings match what getEncoded produced in generate: X.509 for the public
                // key and PKCS#8 for the private key.
                PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(readBytesFromFile("entry.pub")));
                PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(readBytesFromFile("entry.key")));
                return new KeyPair(publicKey, privateKey);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
                throw new SigningKeyStoreException("Unable to load KeyPair from disk", e);
            }
        }

        @Override
        public void delete() {
            LOGGER.debug("Deleting KeyPair from disk");
            // The boolean results are ignored, so deleting absent files is not an error, which is
            // why this delete declares no exception.
            context.deleteFile("entry.pub");
            context.deleteFile("entry.key");
        }

        private void writeBytesToFile(String filename, byte[] bytes) throws IOException {
            FileOutputStream outputStream = null;
            try {
                // MODE_PRIVATE overwrites any existing file and makes it readable only by this
                // app.
                outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                outputStream.write(bytes);
            } finally {
                // outputStream is null only when openFileOutput itself threw; that exception then
                // propagates with nothing to close.
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }

        private byte[] readBytesFromFile(String filename) throws IOException {
            FileInputStream inputStream = null;
            try {
                inputStream = context.openFileInput(filename);
                // Reads the whole file, and the finally block closes the stream even when reading
                // throws.
                return ByteStreams.toByteArray(inputStream);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }
}
