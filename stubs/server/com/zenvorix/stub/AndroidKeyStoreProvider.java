// Stand-in for the device's Android key store, which is a part of the phone (the app's host) and
// is missing under Robolectric: a JCA provider named "AndroidKeyStore" with the two services the
// app asks it for, the KeyStore and the AES KeyGenerator (init'ed with a KeyGenParameterSpec).
// Keys stay in memory; the ciphers that use them come from the JDK's own providers. A new
// biometric enrolled on the device (enrolBiometric) invalidates the keys made to be invalidated
// by it: a cipher then refuses them with KeyPermanentlyInvalidatedException, as on a phone. The
// host registers it (StartApp, the tests), never the app.
package com.zenvorix.stub;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {

    /** The device's keys by alias. */
    private static final Map<String, SecretKey> KEYS = new HashMap<>();
    /** The aliases of the keys that a new biometric enrolment invalidates. */
    private static final Set<String> INVALIDATED_BY_ENROLMENT = new HashSet<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * The ciphers for the key store's own keys, ahead of every other provider as on the device;
     * only invalidated keys come here, the JDK's ciphers take the others.
     */
    public static class CipherProvider extends Provider {

        public CipherProvider() {
            super("AndroidKeyStoreBCWorkaround", "1.0", "Ciphers of the Android key store stand-in");
            put("Cipher.AES/GCM/NoPadding", InvalidatedCipher.class.getName());
            put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", InvalidatedKey.class.getName());
        }
    }

    /**
     * Registers a new, empty key store, as on a fresh device. An earlier one is removed first:
     * each Robolectric sandbox loads its own copy of the android classes (KeyGenParameterSpec),
     * so the provider must come from the sandbox that uses it.
     */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStoreBCWorkaround");
        KEYS.clear();
        INVALIDATED_BY_ENROLMENT.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.insertProviderAt(new CipherProvider(), 1);
    }

    /** The user enrols a new fingerprint or face: the keys made to be invalidated by it are. */
    public static void enrolBiometric() {
        for (String alias : INVALIDATED_BY_ENROLMENT) {
            if (KEYS.containsKey(alias)) {
                KEYS.put(alias, new InvalidatedKey());
            }
        }
    }

    /** A key that new biometrics invalidated; it has no key material that a cipher could use. */
    public static class InvalidatedKey implements SecretKey {

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** The cipher that an invalidated key reaches: it refuses the key, as the device does. */
    public static class InvalidatedCipher extends CipherSpi {

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            throw new IllegalStateException("never initialised");
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            throw new IllegalStateException("never initialised");
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            throw new IllegalStateException("never initialised");
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
            throw new IllegalStateException("never initialised");
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            throw new IllegalStateException("never initialised");
        }
    }

    public static class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the keys are already in memory.
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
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
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        // The app keeps only secret keys here, so the certificate side stays empty.
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The device's key store can import secret keys (setEntry with a KeyProtection); this
            // one refuses every import.
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates here");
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
            throw new UnsupportedOperationException("the key store is not exported");
        }
    }

    /** Makes an AES key under the spec's alias and keeps it in the store, as the device does. */
    public static class AesGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("the key store needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("the key store needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The device's default AES size is 128 bits when the spec names none.
            byte[] bytes = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 16];
            random.nextBytes(bytes);
            // Unlike the device's keys, which never expose their material and give null from
            // getEncoded, this key carries its bytes so the JDK's AES can use it. Only the alias,
            // size and enrolment flag of the spec count: purposes, block modes and user
            // authentication, which the device enforces, are not checked here.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            if (spec.isInvalidatedByBiometricEnrollment()) {
                INVALIDATED_BY_ENROLMENT.add(spec.getKeystoreAlias());
            } else {
                INVALIDATED_BY_ENROLMENT.remove(spec.getKeystoreAlias());
            }
            return key;
        }
    }
}
