/*
 * Wraps AES in CBC mode with PKCS7 padding behind static helpers: the encrypt and decrypt methods,
 * in SecretKey or raw-byte form, all funnel into doCipher. doCipher builds a fresh Cipher per call
 * and returns null instead of throwing when the JCA reports a failure, so every caller has to
 * null-check the result.
 */
package com.zaldarel.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil
{
	/**
	 * Read once at class load from a system property that defaults to true; when it is false,
	 * doCipher prints only the exception message instead of the stack trace.
	 */
	private static boolean printStackTraces = Boolean.parseBoolean(System.getProperty("print.CryptUtil.stack.trace", "true"));
	
	private static final byte[] fixedIv = new byte[] {0x3d, 0x7b, (byte) 0xa6, (byte) 0x8b, 0x09, 0x33, 0x5f, (byte) 0x81, 0x1d, 0x0f, (byte) 0xe0, 0x25, (byte) 0xa6, 0x27, 0x48, (byte) 0xfd};
	private static final byte[] nonce = new byte[12];
	private static SecureRandom random = new SecureRandom();
	
	static {random.nextBytes(nonce);}
	
	public static SecretKey toAesKey(byte[] keyData)
	{
		return new SecretKeySpec(keyData, "AES");
	}
	
	/**
	 * Mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. For AES-CBC the iv must be 16 bytes, or
	 * init fails and null is returned. A null key or null data throws NullPointerException before
	 * any cipher work, unlike crypto failures, which come back as null.
	 */
	private static byte[] doCipher(int mode, SecretKey key, byte[] data, byte[] iv)
	{
		if (key == null || data == null) throw new NullPointerException();
		
		byte[] output = null;
		
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			
			// Rebuilding the spec from the encoded bytes lets any SecretKey whose encoding is a
			// valid AES key length be used.
			byte[] keyBytes = key.getEncoded();
			SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
			cipher.init(mode, spec, new IvParameterSpec(iv), random);
			output = cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			if (printStackTraces) e.printStackTrace();
			else System.out.println(e.getMessage());
		}
		
		return output;
	}
	
	public static byte[] encrypt(SecretKey key, byte[] data, byte[] iv)
	{
		return doCipher(Cipher.ENCRYPT_MODE, key, data, iv);
	}
	
	/**
	 * Always decrypts with the class-wide constant IV rather than one supplied by the caller.
	 */
	public static byte[] decryptWithFixedIv(byte[] key, byte[] data)
	{
		return decrypt(toAesKey(key), data, fixedIv);
	}
	
	public static byte[] encryptWithKey(byte[] key, byte[] data, byte[] iv)
	{
		return encrypt(toAesKey(key), data, iv);
	}
	
	public static byte[] decrypt(SecretKey key, byte[] data, byte[] iv)
	{
		return doCipher(Cipher.DECRYPT_MODE, key, data, iv);
	}
	
	public static byte[] decryptWithKey(byte[] key, byte[] data, byte[] iv)
	{
		return decrypt(toAesKey(key), data, iv);
	}
}
