/*
 * Registers a provider named AndroidKeyStore whose RSA generator makes JDK key pairs and files
 * them by alias in one static map that every Store reads. The device keystore keeps keys across
 * restarts, but these last only as long as the process.
 */
package devicekeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's Android Keystore, which Robolectric does not have: a provider named
 * "AndroidKeyStore" with a KeyStore of that type and an RSA KeyPairGenerator that takes the
 * platform's key specs. Key pairs are made by the JDK's RSA generator and kept in memory under
 * their alias for as long as the process runs, shared by every KeyStore instance.
 */
public class AndroidKeyStoreProvider extends Provider {

	private static final Map<String, KeyPair> KEY_PAIRS = new ConcurrentHashMap<String, KeyPair>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyPairGenerator.RSA", Generator.class.getName());
	}

	/** Makes an RSA key pair and keeps it under the alias that the spec names. */
	public static class Generator extends KeyPairGeneratorSpi {

		private String alias = null;
		private int keySize = 2048;

		@Override
		public void initialize(int keySize, SecureRandom random) {
			this.keySize = keySize;
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			int size;
			if (params instanceof KeyGenParameterSpec) {
				// Only the alias and key size are read from the spec. The purposes and paddings
				// that a device keystore enforces are ignored here.
				alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
				size = ((KeyGenParameterSpec) params).getKeySize();
			} else if (params instanceof KeyPairGeneratorSpec) {
				alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
				size = ((KeyPairGeneratorSpec) params).getKeySize();
			} else {
				throw new InvalidAlgorithmParameterException("Unsupported spec: " + params);
			}
			if (size > 0) {
				keySize = size;
			}
		}

		@Override
		public KeyPair generateKeyPair() {
			if (alias == null) {
				throw new IllegalStateException("Not initialized with a key spec");
			}
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(keySize);
				KeyPair keyPair = generator.generateKeyPair();
				KEY_PAIRS.put(alias, keyPair);
				return keyPair;
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The keystore view of the kept key pairs: each alias holds a private key entry. */
	public static class Store extends KeyStoreSpi {

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			KeyPair keyPair = KEY_PAIRS.get(alias);
			return (keyPair == null) ? null : new KeyStore.PrivateKeyEntry(keyPair.getPrivate(),
					engineGetCertificateChain(alias));
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			KeyPair keyPair = KEY_PAIRS.get(alias);
			return (keyPair == null) ? null : keyPair.getPrivate();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate certificate = engineGetCertificate(alias);
			return (certificate == null) ? null : new Certificate[] { certificate };
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyPair keyPair = KEY_PAIRS.get(alias);
			return (keyPair == null) ? null : new PublicKeyCertificate(keyPair.getPublic());
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			// Always null in this stub, while the device keystore gives the date an entry was
			// made.
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEY_PAIRS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEY_PAIRS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEY_PAIRS.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return KEY_PAIRS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEY_PAIRS.containsKey(alias);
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
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}

	/** Hands out a key pair's public key, as the certificate of a device keystore entry does. */
	static class PublicKeyCertificate extends Certificate {

		private final PublicKey publicKey;

		PublicKeyCertificate(PublicKey publicKey) {
			super("X.509");
			this.publicKey = publicKey;
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}

		@Override
		public byte[] getEncoded() {
			return publicKey.getEncoded();
		}

		@Override
		public void verify(PublicKey key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void verify(PublicKey key, String sigProvider) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			return "Stand-in certificate for " + publicKey;
		}
	}
}
