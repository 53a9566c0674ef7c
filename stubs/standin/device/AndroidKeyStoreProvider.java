// Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: keys made in software and kept in memory by alias.
package standin.device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Serves KeyStore "AndroidKeyStore", KeyPairGenerator EC and KeyGenerator AES under that provider name.
 * A generated key is stored under the alias of its KeyGenParameterSpec; an EC pair's public key comes
 * back through a self-describing certificate, as the platform's store gives it.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", 1.0, "Stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", EcPairGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the provider with an empty store, as on a new device. */
    public static void install() {
        KEYS.clear();
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** The first provider of the service other than this one, which makes the keys in software. */
    private static Provider softwareProvider(String service) throws NoSuchAlgorithmException {
        for (Provider provider : Security.getProviders(service)) {
            if (!(provider instanceof AndroidKeyStoreProvider)) {
                return provider;
            }
        }
        throw new NoSuchAlgorithmException("No software provider of " + service);
    }

    public static final class EcPairGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private final KeyPairGenerator software;

        public EcPairGenerator() throws NoSuchAlgorithmException {
            software = KeyPairGenerator.getInstance("EC", softwareProvider("KeyPairGenerator.EC"));
        }

        /**
         * The platform's generator rejects a bare key size without a KeyGenParameterSpec, while
         * here the size goes to the software generator and no alias is set.
         */
        @Override
        public void initialize(int keySize, SecureRandom random) {
            software.initialize(keySize, random);
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Only the alias and curve come from the spec. The platform's generator also picks the
            // curve from the spec's key size and binds its purposes, digests and authentication
            // rules to the key, which this stub ignores. The software keys also expose their
            // encoded bytes, unlike the platform's private keys.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
            software.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"), random);
        }

        @Override
        public KeyPair generateKeyPair() {
            KeyPair pair = software.generateKeyPair();
            KEYS.put(alias, pair);
            return pair;
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private final KeyGenerator software;

        public AesGenerator() throws NoSuchAlgorithmException {
            software = KeyGenerator.getInstance("AES", softwareProvider("KeyGenerator.AES"));
        }

        @Override
        protected void engineInit(SecureRandom random) {
            software.init(256, random);
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            software.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256, random);
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            software.init(keySize, random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            SecretKey key = software.generateKey();
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object key = KEYS.get(alias);
            return key instanceof KeyPair ? ((KeyPair) key).getPrivate() : (Key) key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object key = KEYS.get(alias);
            return key instanceof KeyPair ? new KeyCertificate(((KeyPair) key).getPublic()) : null;
        }

        /**
         * This gives the time of the call, not the time the key was made as the platform store
         * does.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        /**
         * The platform store accepts imported private and secret keys here, while this stub holds
         * only keys its own generators made.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generators");
        }

        /**
         * The platform store also keeps trusted certificate entries, which this stub refuses, so
         * no alias here is ever a certificate entry.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Keys are made by the generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The store is in memory");
        }

        /**
         * This accepts and ignores any stream, whereas the platform store takes only a null one.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object key = KEYS.get(alias);
            if (key instanceof KeyPair) {
                return new KeyStore.PrivateKeyEntry(((KeyPair) key).getPrivate(),
                        new Certificate[] {new KeyCertificate(((KeyPair) key).getPublic())});
            }
            return key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key) : null;
        }
    }

    /** A certificate that only carries a public key, as a key store entry needs one. */
    private static final class KeyCertificate extends X509Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public void checkValidity() {
        }

        @Override
        public void checkValidity(Date date) {
        }

        @Override
        public int getVersion() {
            return 3;
        }

        @Override
        public BigInteger getSerialNumber() {
            return BigInteger.ONE;
        }

        @Override
        public Principal getIssuerDN() {
            return () -> "CN=AndroidKeyStore";
        }

        @Override
        public Principal getSubjectDN() {
            return getIssuerDN();
        }

        @Override
        public Date getNotBefore() {
            return new Date(0);
        }

        @Override
        public Date getNotAfter() {
            return new Date(Long.MAX_VALUE);
        }

        @Override
        public byte[] getTBSCertificate() {
            return new byte[0];
        }

        @Override
        public byte[] getSignature() {
            return new byte[0];
        }

        @Override
        public String getSigAlgName() {
            return "NONE";
        }

        @Override
        public String getSigAlgOID() {
            return "0.0";
        }

        @Override
        public byte[] getSigAlgParams() {
            return null;
        }

        @Override
        public boolean[] getIssuerUniqueID() {
            return null;
        }

        @Override
        public boolean[] getSubjectUniqueID() {
            return null;
        }

        @Override
        public boolean[] getKeyUsage() {
            return null;
        }

        @Override
        public int getBasicConstraints() {
            return -1;
        }

        /**
         * This returns the public key's encoding rather than a certificate's DER, and verify below
         * accepts any key. The platform gives a self-signed certificate built from the spec's
         * subject, serial and validity dates.
         */
        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "Key certificate of " + publicKey;
        }

        @Override
        public boolean hasUnsupportedCriticalExtension() {
            return false;
        }

        @Override
        public Set<String> getCriticalExtensionOIDs() {
            return Collections.emptySet();
        }

        @Override
        public Set<String> getNonCriticalExtensionOIDs() {
            return Collections.emptySet();
        }

        @Override
        public byte[] getExtensionValue(String oid) {
            return null;
        }
    }
}
