/*
 * Frames, encrypts and signs packets for the wire, and undoes this on receipt. buildPacket lays
 * out a marker byte, a chunk count and length-prefixed chunks. It AES-encrypts that body under
 * payloadKey with an IV made by encrypting the packet id, prepends the 16-byte packet header, and
 * finally encrypts the first 14 header bytes in place under signatureKey. readPacket reverses
 * this: verifySignature restores the header in place, then decryptPacket decrypts the body. A null
 * key at either layer skips that layer.
 */
package com.zaldarel.crypto;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.List;

import com.zaldarel.net.Packet;

public class MessageCodec
{
	private static final SecureRandom random = new SecureRandom();
	
	public static Packet readPacket(byte[] signatureKey, byte[] signatureIv, byte[] payloadKey, byte[] payloadIv, byte[] data)
	{
		if (verifySignature(signatureKey, signatureIv, data)) return decryptPacket(payloadKey, payloadIv, data);
		else return null;
	}
	
	public static boolean verifySignature(byte[] signatureKey, byte[] signatureIv, byte[] data)
	{
		//If there's no signature, the verification automatically passes, returns true.
		if (signatureKey == null) return true;
		
		//XOR the IV with the data bytes that follow the first signatureIv.length bytes.
		byte[] ivx = new byte[signatureIv.length];
		
		// For a 16-byte IV this mixes in bytes 16 to 31, which are the start of the body. Header
		// encryption never touches them, so the receiver recomputes the same IV the sender used.
		for (int a = 0; a < signatureIv.length; a++) ivx[a] = (byte) (signatureIv[a] ^ data[signatureIv.length + a]);
		
		byte[] encrypted = new byte[16];
		
		System.arraycopy(data, 0, encrypted, 0, encrypted.length);
		
		byte[] decrypted = AesUtil.decryptWithKey(signatureKey, encrypted, ivx);
		
		if (decrypted == null) return false;
		
		// PKCS7 turns the 14 encrypted header bytes into 16, so decryption yields 14 bytes; bytes
		// 14 and 15 are then zeroed.
		System.arraycopy(decrypted, 0, data, 0, decrypted.length);
		
		for (int a = decrypted.length; a < 16; a++) data[a] = 0x0;
		
		return true;
	}
	
	public static byte[] buildPacket(byte[] signatureKey, byte[] signatureIv, byte[] payloadKey, byte[] payloadIv, Packet packet, List<byte[]> chunks)
	{		
		// Example: chunks of 3 and 5 bytes give 2 + (2+3) + (2+5) = 14 bytes. Padding raises this
		// to 16 under payloadKey, so the packet is 16 + 16 = 32 bytes.
		int length = 2;
		
		for (byte[] chunk : chunks) length += 2 + chunk.length;
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		
		buffer.put((byte) 1);
		// The count is stored in one byte and each length in a short, so counts and sizes beyond
		// those ranges are truncated.
		buffer.put((byte) chunks.size());
		
		for (byte[] chunk : chunks)
		{
			buffer.putShort((short) chunk.length);
			buffer.put(chunk);
		}
		
		packet.assignId();
		
		byte[] idIv = null;
		
		if (payloadKey != null)
		{
			ByteBuffer id = ByteBuffer.wrap(new byte[4]);
			// The id is encrypted to form the body IV, and decryptPacket later reads it back from
			// header offset 8.
			id.putInt(packet.getId());
			
			idIv = AesUtil.encryptWithKey(payloadKey, id.array(), payloadIv);
		}
		
		byte[] payload;
		
		if (payloadKey == null) payload = buffer.array();
		else payload = AesUtil.encryptWithKey(payloadKey, buffer.array(), idIv);
		
		length = 16 + payload.length;
		
		packet.setLength((short) length);
		
		buffer = ByteBuffer.allocate(length);
		buffer.put(packet.getData());
		buffer.put(payload);
		
		if (signatureKey != null) encryptInPlace(signatureKey, signatureIv, buffer.array());
		
		return buffer.array();
	}
	
	public static void encryptInPlace(byte[] key, byte[] iv, byte[] payload)
	{
		if (key == null) return;

		byte[] header = new byte[14];
		System.arraycopy(payload, 0, header, 0, header.length);
		
		//XOR the IV with the payload bytes that follow the first iv.length bytes.
		byte[] ivx = new byte[iv.length];
		
		for (int a = 0; a < iv.length; a++) ivx[a] = (byte) (iv[a] ^ payload[iv.length + a]);
			
		byte[] buf = AesUtil.encryptWithKey(key, header, ivx);
		// The 16-byte ciphertext of the 14 header bytes overwrites the whole header area, bytes 0
		// to 15.
		System.arraycopy(buf, 0, payload, 0, buf.length);
	}
	
	public static Packet decryptPacket(byte[] key, byte[] iv, byte[] payload)
	{
		if (key == null) return new Packet(payload);
		
		byte[] header = new byte[14];
		System.arraycopy(payload, 0, header, 0, header.length);
					
		ByteBuffer idBuffer = ByteBuffer.wrap(new byte[4]);
		idBuffer.put(header, 8, 4);
		
		// Derives the same IV as buildPacket by encrypting the cleartext id taken from header
		// bytes 8 to 11.
		byte[] ivx = AesUtil.encryptWithKey(key, idBuffer.array(), iv);
		byte[] body = new byte[payload.length - 16];
		System.arraycopy(payload, 16, body, 0, body.length);
		byte[] decrypted = AesUtil.decryptWithKey(key, body, ivx);
		if (decrypted == null) return null;
		byte[] finalPayload = new byte[decrypted.length + 16];
		System.arraycopy(header, 0, finalPayload, 0, header.length);
		System.arraycopy(decrypted, 0, finalPayload, 16, decrypted.length);
		
		return new Packet(finalPayload);
	}
}
