/*
 * Encrypts or decrypts whole 16-byte blocks with AES in ECB mode and no padding, using the key's
 * ASCII bytes as the key.
 */
package com.torrorix.keydiyentry.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES-128/ECB/NoPadding with a 16-character key; data lengths are multiples of 16. */
public class AesUtil {
	public static byte[] encryptBytes(byte[] data, String key) {
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptBytes(byte[] data, String key) {
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] run(int mode, byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key.getBytes(Charset.forName("US-ASCII")), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A key that isn't 16, 24 or 32 bytes long, or data whose length isn't a multiple of
			// 16, ends here as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
