/*
 * Encrypts text with Triple DES (DESede) under a key string of at least 24 characters, returning
 * MIME Base64, and reverses it. create builds the key spec, key factory and cipher once; encrypt
 * and decrypt each regenerate the secret key and re-initialise that shared cipher before use.
 * getInstance lazily builds one shared instance keyed from three Global values joined together.
 */
package com.vellanix.util;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import java.util.Base64;

// DESede 加密算法
public final class DESedeEncrypter {
	private static DESedeEncrypter encrypter = null;
	public static final String DESEDE_SCHEME = "DESede";
	private KeySpec keySpec;
	private SecretKeyFactory keyFactory;
	private Cipher cipher;

	// return instance object .
	public static DESedeEncrypter getInstance() throws Exception {
		if (encrypter == null) {
			// Built on the first call only; later calls get this same object.
			encrypter = new DESedeEncrypter(Global.APP_NAME + Global.APP_VERSION + Global.APP_KEY);
		}
		return encrypter;
	}

	// constructer
	public DESedeEncrypter(String strKey) throws Exception {
		create(strKey);
	}

	public void create(String strKey) throws Exception {
		if (strKey == null) {
			throw new IllegalArgumentException("Encryption key can not be null");
		}
		// Counts trimmed characters, but DESedeKeySpec reads the first 24 bytes of the encoded key
		// and throws if fewer exist.
		if (strKey.trim().length() < 24) {
			throw new IllegalArgumentException("Encryption key should more than than 24 characters");
		}
		keySpec = new DESedeKeySpec(strKey.getBytes(Global.ENCODE));

		keyFactory = SecretKeyFactory.getInstance(DESEDE_SCHEME);
		cipher = Cipher.getInstance(DESEDE_SCHEME);
	}

	// encrypt
	public String encrypt(String str) throws Exception {
		if ((str == null) || (str.trim().length() == 0)) {
			throw new IllegalArgumentException("Unencrypted string was null or empty");
		}
		SecretKey key = keyFactory.generateSecret(keySpec);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] cleartext = str.getBytes(Global.ENCODE);
		byte[] ciphertext = cipher.doFinal(cleartext);
		// The MIME encoder splits output into lines; the MIME decoder used in decrypt skips those
		// breaks.
		return Base64.getMimeEncoder().encodeToString(ciphertext);
	}

	// decrypt
	public String decrypt(String str) throws Exception {
		if ((str == null) || (str.trim().length() <= 0)) {
			throw new IllegalArgumentException("Encrypted string was null or empty");
		}
		SecretKey key = keyFactory.generateSecret(keySpec);
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] ciphertext = Base64.getMimeDecoder().decode(str);
		byte[] cleartext = cipher.doFinal(ciphertext);
		return new String(cleartext, Global.ENCODE);
	}
}
