/*
 * Provides RSA/ECB/PKCS1Padding encryption and decryption that return null on failure.
 * encryptChunked splits the data into two halves, encrypts each with encrypt, and requires the two
 * ciphertexts to total 512 bytes, optionally followed by random filler.
 */
package com.zaldarel.crypto;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import com.zaldarel.core.LogUtil;
import com.zaldarel.net.Packet;

public class RsaUtil
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Encrypt data of 16 to 490 bytes.
	 * The data is split in two halves that are encrypted separately.
	 * 
	 * @param publicKey - the public key to encrypt with.
	 * @param data - to encrypt.
	 * @param padding - whether to append random bytes after the 512 encrypted bytes.
	 * 
	 * @return - encrypted data of at least 512 bytes, or null if the data has an invalid length.
	 */
	public static byte[] encryptChunked(PublicKey publicKey, byte[] data, boolean padding)
	{
		int encryptedLength;

		if (padding)
		{
			// The padded length is drawn uniformly from 512 up to one less than
			// Packet.getMaxSize(1, 128).
			int sz = Packet.getMaxSize(1, 128) - 512;
			encryptedLength = random.nextInt(sz) + 512;
		}
		else encryptedLength = 512;

		// 490 is twice 245, the PKCS1 plaintext limit per half for a 256-byte RSA block.
		if (data.length > 490) return null;
		if (data.length < 16) return null;

		// Example: 101 bytes split into a front of 50 and a back of 51.
		int mid = data.length / 2;

		byte[] front = Packet.allocate(mid);
		byte[] back = Packet.allocate(data.length - mid);

		System.arraycopy(data, 0, front, 0, front.length);
		System.arraycopy(data, front.length, back, 0, back.length);

		byte[] frontEnc = RsaUtil.encrypt(front, publicKey);
		byte[] backEnc = RsaUtil.encrypt(back, publicKey);

		// Each half yields one block the size of the key modulus, so only a 2048-bit key produces
		// 256 + 256 = 512.
		if (frontEnc.length + backEnc.length != 512) return null;

		ByteBuffer buffer = ByteBuffer.allocate(encryptedLength);

		buffer.put(frontEnc);
		buffer.put(backEnc);

		if (encryptedLength > 512)
		{
			byte[] filling = Packet.allocate(encryptedLength - 512);

			random.nextBytes(filling);
			buffer.put(filling);
		}

		return buffer.array();
	}

	public static byte[] decrypt(byte[] encrypted, PrivateKey privateKey)
	{
		byte[] decrypted = null;
		
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			decrypted = cipher.doFinal(encrypted);
		}
		catch (Exception e)
		{
			// Failures are printed only when the LogUtil flag is set; either way the caller gets
			// null.
			if (LogUtil.logAsymmetricDecryptException) e.printStackTrace();
		}
		
		return decrypted;
	}
	
	public static byte[] encrypt(byte[] plain, PublicKey publicKey)
	{
		byte[] encrypted = null;
		
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			encrypted = cipher.doFinal(plain);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return encrypted;
	}
}
