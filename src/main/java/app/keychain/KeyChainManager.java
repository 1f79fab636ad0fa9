package app.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.konylabs.android.KonyApplication;
import com.konylabs.android.KonyMain;
import com.konylabs.vm.LuaTable;
import com.konylabs.vmintf.KonyJSVM;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

/**
 * Provides secure (encrypted) storage facility on top of Android Keystore
 */
public class KeyChainManager {

	private static KeyStore keyStore = null;
	private static KeyStore.PrivateKeyEntry privateKeyEntry = null;
	private static PrivateKey privateKey = null;
	private static PublicKey publicKey = null;
	private static SharedPreferences preferences = null;

	private static final String TAG = "KonyKeyChainManager";
	private static final String ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore";
	
	private static final String RSA_PKCS1_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	public static final String RSA_OAEP_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";	
	private static final String PRIVATE_KEY_ALIAS_PREFIX = "keystore_privatekey_alias";

	public static final String SECURE_DATA_KEY = "securedata";
	public static final String IDENTIFIER_KEY = "identifier";
	public static final String ENCRYPTION_PADDING_TYPE_KEY = "encryptionPaddingType";

	// Error codes for <Saving data into the keychain>
	public static final int ERROR_UNKNOWN = -50;
	private static final int ERROR_VALUE_TOO_LONG = -25311;
	private static final int ERROR_WRITE_FAILED = -36;
	public static final int ERROR_CANCELLED = -4;
	// Error codes for <Removing data from the keychain>
	private static final int ERROR_NOT_FOUND = -25300;
	// Success code
	private static final int SUCCESS = 0;

	// The maximum length of the value which can be stored into the keychain
	private static final int MAX_VALUE_BYTES = 245;

	private static final int ENCRYPT_MODE = Cipher.ENCRYPT_MODE;
	private static final int DECRYPT_MODE = Cipher.DECRYPT_MODE;

	/**
	 * Saves (encrypted) data into the keychain.
	 * 
	 * @param identifier
	 * @param secureData
	 * @param encryptionPaddingType
	 * @return The return value can be:
	 *         <code>ERROR_VALUE_TOO_LONG</code> if <code>secureData</code> is
	 *         too long. Maximum length can be
	 *         accessed by using <code>MAX_VALUE_BYTES</code>, <code>ERROR_WRITE_FAILED</code> if the method fails, <code>SUCCESS</code> (<code>0</code>) on success.
	 */
	public static int saveSecureData(String identifier, String secureData,
			int encryptionPaddingType) {
		// The length check runs before any key or preference is touched, so an over-long value
		// never creates a key pair or an alias entry.
		if (secureData.getBytes(Charset.forName("UTF-8")).length > MAX_VALUE_BYTES) {
			return ERROR_VALUE_TOO_LONG;
		}
		int returnValue = ERROR_WRITE_FAILED;
		String encryptedData = encrypt(secureData, encryptionPaddingType);
		if (encryptedData != null) {
			SharedPreferences.Editor editor = getPreferences().edit();
			// Stored form is "_" + padding type + Base64 ciphertext; for example, type 2 gives
			// "_2..." fetchSecureData reads exactly one character after "_", so only single-digit
			// padding types round-trip.
			editor.putString(identifier, "_" + encryptionPaddingType
					+ encryptedData);
			returnValue = (editor.commit()) ? SUCCESS: ERROR_WRITE_FAILED;
		}
		return returnValue;
	}

	/**
	 * Fetch (encrypted) data from the keychain.
	 * 
	 * @param identifier
	 * @return A table holding <code>IDENTIFIER_KEY</code> and
	 *         <code>SECURE_DATA_KEY</code> if the data could be decrypted,
	 *         an empty table otherwise.
	 */
	public static LuaTable fetchSecureData(String identifier) {
		LuaTable secureData = new LuaTable();
		String encryptedData = getPreferences().getString(identifier, null);
		// The two transformation strings differ, so this default is always 1 (PKCS1). It applies
		// to values stored without the "_" prefix.
		int encryptionPaddingType = RSA_PKCS1_TRANSFORMATION
				.equalsIgnoreCase(RSA_OAEP_TRANSFORMATION) ? 2 : 1;
		// Stored values are prefixed with "_" and the single-digit padding type
		if (encryptedData!= null && encryptedData.startsWith("_")) {
			// A non-digit in the second position throws NumberFormatException here, which this
			// method does not catch.
			encryptionPaddingType = Integer.parseInt(encryptedData.substring(1, 2));
			encryptedData = encryptedData.substring(2);
		}
		// A missing identifier gives null here, decrypt returns null, and the caller gets an empty
		// table.
		String data = decrypt(encryptedData, encryptionPaddingType);
		if (data != null) {
			secureData.setTable(IDENTIFIER_KEY, identifier);
			secureData.setTable(SECURE_DATA_KEY, data);
		}
		return secureData;
	}

	/**
	 * Removes item from the keychain.
	 * 
	 * @param identifier
	 * @return The return value can be:
	 *         <code>ERROR_NOT_FOUND</code> if there is
	 *         no item in the keychain
	 *         stored with a key <code>identifier</code>,
	 *         <code>ERROR_WRITE_FAILED</code> if the removal could not be
	 *         committed, <code>SUCCESS</code>
	 *         (<code>0</code>) otherwise.
	 */
	public static int removeSecureData(String identifier) {
		int returnValue = ERROR_NOT_FOUND;
		String encryptedData = getPreferences().getString(identifier, null);
		if (encryptedData != null) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.remove(identifier);
			returnValue = (editor.commit()) ? SUCCESS : ERROR_WRITE_FAILED;
		}
		return returnValue;
	}

	/**
	 * Returns a <code>SharedPreferences</code> instance
	 * 
	 * @return
	 */
	public static SharedPreferences getPreferences() {
		if (preferences == null) {
			// The file name is the decimal hashCode of the package name plus "KonyKeychain".
			// Changing this expression points at a new, empty file and leaves earlier entries and
			// key aliases unreachable.
			String fileName = (KonyMain.getAppContext().getPackageName() + "KonyKeychain")
					.hashCode() + "";
			// Secure data and the alias secrets from loadOrCreateSecret share this file. An
			// identifier equal to an alias key such as "keystore_privatekey_alias_1" replaces that
			// secret.
			preferences = KonyMain.getAppContext().getSharedPreferences(
					fileName, Context.MODE_PRIVATE);
		}
		return preferences;
	}

	/**
	 * Decrypts data with a Private Key
	 * @param base64EncryptedData
	 * @param encryptionPaddingType
	 * @return
	 * The return value can be:
	 * string containing decrypted data, <code>null</code> otherwise.
	 */
	private static String decrypt(String base64EncryptedData,
			int encryptionPaddingType) {
		String decryptedData = null;
		if (base64EncryptedData != null) {
			try {
				Cipher cipher = null;
				switch (encryptionPaddingType) {
				case 2:
					cipher = Cipher.getInstance(RSA_OAEP_TRANSFORMATION);
					// This spec must match the one in encrypt: SHA-256 for OAEP and SHA-1 for
					// MGF1. Ciphertext made with one digest pair does not decrypt with another.
					OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256",
							"MGF1", MGF1ParameterSpec.SHA1,
							PSource.PSpecified.DEFAULT);
					cipher.init(DECRYPT_MODE,
							getPrivateKey2(encryptionPaddingType), spec);
					break;
				case 1:
				default:
					cipher = Cipher.getInstance(RSA_PKCS1_TRANSFORMATION);
					cipher.init(DECRYPT_MODE,
							getPrivateKey2(encryptionPaddingType));
					break;
				}

				CipherInputStream cipherInputStream = new CipherInputStream(
						new ByteArrayInputStream(Base64.decode(
								base64EncryptedData, Base64.DEFAULT)), cipher);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						cipherInputStream);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				// CipherInputStream runs the final RSA step only when the underlying stream is
				// exhausted, so the whole input must be read to end of stream.
				int nextByte = bufferedInputStream.read();
				while (nextByte != -1) {
					byteArrayOutputStream.write(nextByte);
					nextByte = bufferedInputStream.read();
				}

				decryptedData = byteArrayOutputStream.toString("UTF-8");
			} catch (NoSuchAlgorithmException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			} catch (NoSuchPaddingException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			} catch (InvalidKeyException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			} catch (IOException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			} catch (InvalidAlgorithmParameterException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			}
		}
		return decryptedData;
	}

	/**
	 * @param data
	 * @param encryptionPaddingType
	 * @return
	 * The return value can be:
	 * string containing encrypted data, <code>null</code> otherwise.
	 */
	public static String encrypt(String data, int encryptionPaddingType) {
		String encryptedData = null;
		try {
			Cipher cipher = null;
			switch (encryptionPaddingType) {
			case 2:
				cipher = Cipher.getInstance(RSA_OAEP_TRANSFORMATION);
				OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256",
						"MGF1", MGF1ParameterSpec.SHA1,
						PSource.PSpecified.DEFAULT);
				cipher.init(ENCRYPT_MODE,
						getPublicKey2(encryptionPaddingType), spec);
				break;
			case 1:
			default:
				cipher = Cipher.getInstance(RSA_PKCS1_TRANSFORMATION);
				cipher.init(ENCRYPT_MODE, getPublicKey2(encryptionPaddingType));
				break;
			}

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(
					outputStream, cipher);
			cipherOutputStream.write(data.getBytes("UTF-8"));
			// close() performs the final cipher step. For RSA nothing reaches outputStream until
			// then, so toByteArray must come after close.
			cipherOutputStream.close();

			encryptedData = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		} catch (NoSuchPaddingException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		} catch (InvalidKeyException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		} catch (IOException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		} catch (InvalidAlgorithmParameterException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		}
		return encryptedData;
	}

	
	/**
	 * Returns the KeyStore with type AndroidKeyStore
	 * @return keyStore
	 */
	public static KeyStore getKeyStore() {
		if (keyStore == null) {
			try {
				keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER);
				keyStore.load(null);
			} catch (IOException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			} catch (NoSuchAlgorithmException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			} catch (CertificateException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			} catch (KeyStoreException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			}
		}
		return keyStore;
	}

	/**
	 * Returns the PrivateKey from a PrivateKeyEntry
	 * 
	 * @param encryptionPaddingType
	 * @return privateKey
	 */
	public static PrivateKey getPrivateKey2(int encryptionPaddingType) {
		// If getPrivateKeyEntry returns null, this returns null, which Cipher.init in encrypt and
		// decrypt rejects with InvalidKeyException.
		KeyStore.PrivateKeyEntry entry = getPrivateKeyEntry(encryptionPaddingType);
		return (entry != null) ? entry.getPrivateKey() : null;
	}

	/**
	 * Returns the PublicKey from a PrivateKeyEntry
	 * 
	 * @param encryptionPaddingType
	 * @return publicKey
	 */
	public static PublicKey getPublicKey2(int encryptionPaddingType) {
		KeyStore.PrivateKeyEntry entry = getPrivateKeyEntry(encryptionPaddingType);
		return (entry != null) ? entry.getCertificate().getPublicKey() : null;
	}	
	
	/**
	 * Returns the PrivateKeyEntry generated from Keystore
	 *
	 * @param encryptionPaddingType
	 * @return
	 */	
	public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(
			int encryptionPaddingType) {
		KeyStore.PrivateKeyEntry privateKeyEntry = null;
		try {
			// The keystore alias is the random secret from loadOrCreateSecret, not the prefix.
			// Each padding type therefore has its own key pair, and losing the preference entry
			// means a new key that cannot read older data.
			String alias = getKeyAlias(encryptionPaddingType);
			if (!getKeyStore().containsAlias(alias)) {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_RSA,
						ANDROID_KEYSTORE_PROVIDER);
				Calendar start = Calendar.getInstance();
				// Certificate validity runs from 26 hours before now to 30 years ahead.
				start.add(Calendar.HOUR_OF_DAY, -26);
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 30);

				AlgorithmParameterSpec spec = null;
				// On API 18 to 22 one spec without padding limits serves both padding types. On 23
				// and later the key is bound to the single padding the type asks for.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
						&& Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					spec = new KeyPairGeneratorSpec.Builder(
							KonyMain.getAppContext())
							.setAlias(alias)
							.setSubject(new X500Principal("CN=kony"))
							.setSerialNumber(BigInteger.ONE)
							.setStartDate(start.getTime())
							.setEndDate(end.getTime()).build();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					switch (encryptionPaddingType) {
					case 2:
						// Only PURPOSE_DECRYPT is set because encrypt uses the certificate's
						// public key, not the keystore private key.
						spec = new KeyGenParameterSpec.Builder(alias,
								KeyProperties.PURPOSE_DECRYPT)
								.setEncryptionPaddings(
										KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
								.setDigests(KeyProperties.DIGEST_SHA256)
								.build();
						break;
					case 1:
					default:
						spec = new KeyGenParameterSpec.Builder(alias,
								KeyProperties.PURPOSE_DECRYPT)
								.setEncryptionPaddings(
										KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
								.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
								.build();
						break;
					}

				}
				kpg.initialize(spec);
				kpg.generateKeyPair();
			}
			// privateKeyEntry is local, so if an exception is thrown the method returns null, never
			// an entry left by a call for another padding type.
			privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeyStore()
					.getEntry(alias, null);
		} catch (KeyStoreException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		} catch (NoSuchAlgorithmException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		} catch (NoSuchProviderException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		} catch (UnrecoverableEntryException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		} catch (InvalidAlgorithmParameterException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		}
		return privateKeyEntry;
	}

	/**
	 * Returns the key alias
	 * 
	 * @param encryptionPaddingType
	 * @return
	 */
	public static String getKeyAlias(int encryptionPaddingType) {
		String alias = PRIVATE_KEY_ALIAS_PREFIX;
		// Type 0 or negative uses the bare prefix. Type 2, for example, uses
		// "keystore_privatekey_alias_2".
		if (encryptionPaddingType >= 1) {
			alias += "_" + encryptionPaddingType;
		}
		// Returns the stored secret for that preference key, which becomes the keystore alias.
		return loadOrCreateSecret(alias);
	}

	/**
	 * To set and get Key alias: a random value is generated and stored
	 * under <code>key</code> on first use, otherwise the stored one is read back.
	 * 
	 * @param key
	 * @return
	 */
	public static String loadOrCreateSecret(String key) {
		String secret = null;
		if (getPreferences().getString(key, null) == null) {
			SharedPreferences.Editor editor = getPreferences().edit();
			try {
				String newSecret = UUID.randomUUID().toString();
				// The stored form is parseData's output with 1 as the second argument. The read
				// path passes 0, so the two calls must stay paired.
				byte[] encryptedData = KonyJSVM.parseData(newSecret.getBytes("UTF-8"), 1, 2);
				String base64EncodedSecret = Base64.encodeToString(encryptedData,
						Base64.DEFAULT);
				editor.putString(key, base64EncodedSecret);
				editor.commit();
				// The new value is returned directly rather than read back, and the commit result
				// is not checked.
				return newSecret;
			} catch (UnsupportedEncodingException e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
			}
		}
		// If the UTF-8 encoding above fails, nothing was stored, so the lookup here finds no
		// entry.
		byte[] encryptedData = Base64.decode(getPreferences()
				.getString(key, null), Base64.DEFAULT);
		byte[] decryptedData = KonyJSVM.parseData(encryptedData, 0, 2);
		try {
			secret = new String(decryptedData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(2, TAG, Log.getStackTraceString(e));
		}
		return secret;
	}
}
