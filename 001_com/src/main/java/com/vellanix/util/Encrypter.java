/*
 * Encrypts and decrypts whole streams in memory: each call reads all input, builds a fresh Cipher
 * whose key comes from a SHA-256 digest of the application's name, version and key, and runs one
 * doFinal. Every failure is wrapped in EncryptionException.
 */
package com.vellanix.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts streams with a symmetric algorithm ("DES", "DESede", "AES"), keyed from
 * the application key
 */
public class Encrypter
{
	private String mstrAlgorithm;

	public Encrypter(String strAlgorithm)
	{
		mstrAlgorithm = strAlgorithm;
	}

	private Cipher getCipher(int iMode) throws Exception
	{
		// Key length by algorithm: 8 bytes for DES, 24 for DESede, 16 otherwise; all fit in the
		// 32-byte SHA-256 digest, so the copy below stays in bounds.
		int iKeyLength = mstrAlgorithm.equals("DES") ? 8 : mstrAlgorithm.equals("DESede") ? 24 : 16;
		byte[] btDigest = MessageDigest.getInstance("SHA-256").digest((Global.APP_NAME + Global.APP_VERSION + Global.APP_KEY).getBytes(Global.ENCODE));
		byte[] btKey = new byte[iKeyLength];
		System.arraycopy(btDigest, 0, btKey, 0, iKeyLength);
		Cipher cipher = Cipher.getInstance(mstrAlgorithm);
		cipher.init(iMode, new SecretKeySpec(btKey, mstrAlgorithm));
		return cipher;
	}

	public void doEncrypt(InputStream is, OutputStream os) throws EncryptionException
	{
		try
		{
			// The whole input is held in memory before encryption, and the result is written in
			// one piece and flushed.
			os.write(getCipher(Cipher.ENCRYPT_MODE).doFinal(readAll(is)));
			os.flush();
		}
		catch (Exception e)
		{
			throw new EncryptionException(e);
		}
	}

	public byte[] doDecrypt(InputStream is) throws EncryptionException
	{
		try
		{
			return getCipher(Cipher.DECRYPT_MODE).doFinal(readAll(is));
		}
		catch (Exception e)
		{
			throw new EncryptionException(e);
		}
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FileUtil.copyStream(is, os);
		return os.toByteArray();
	}

	public static class EncryptionException extends Exception
	{
		public EncryptionException(Throwable e)
		{
			// Keeps the cause's message so callers see the underlying error text.
			super(e.getMessage(), e);
		}
	}
}
