package com.konylabs.vmintf;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the host runtime's KonyJSVM: parseData encrypts (mode 1) or decrypts (mode 0)
 * with AES-GCM under a key that lives as long as the process, as the stand-in keystore's keys do.
 * The host's own key and the meaning of its third argument are not known here.
 */
public class KonyJSVM {

	private static final int IV_BYTES = 12;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKey key = null;

	public static synchronized byte[] parseData(byte[] data, int mode, int kind) {
		try {
			if (key == null) {
				key = KeyGenerator.getInstance("AES").generateKey();
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			if (mode == 1) {
				byte[] iv = new byte[IV_BYTES];
				RANDOM.nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
				byte[] sealed = cipher.doFinal(data);
				byte[] result = Arrays.copyOf(iv, IV_BYTES + sealed.length);
				System.arraycopy(sealed, 0, result, IV_BYTES, sealed.length);
				return result;
			}
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_BYTES));
			return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
