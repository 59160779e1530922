/*
 * Expands a secret into any number of pseudorandom bytes with an HMAC whose algorithm comes from
 * the crypto.mac.algorithm system property. derive puts the label bytes in front of the seed, and
 * deriveBytes sizes the output array. hmacIterate then fills that array block by block, each block
 * being one MAC output.
 */
package com.zaldarel.core.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import com.zaldarel.codec.ByteArrays;

/**
 * HMAC based pseudo random function.
 */
public class Prf {

    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    public static final String MAC_ALGORITHM = System.getProperty("crypto.mac.algorithm", "HmacSHA256");

    /**
     * Fills result with HMAC output chained over the seed.
     *
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws ShortBufferException
     */
    private static void hmacIterate(byte[] secret, int secretOffset, int secretLength, byte[] seed, byte[] result)
            throws InvalidKeyException,
            NoSuchAlgorithmException, ShortBufferException {
        Mac hmac = Mac.getInstance(MAC_ALGORITHM);
        hmac.init(new SecretKeySpec(secret, secretOffset, secretLength, MAC_ALGORITHM));
        int macSize = hmac.getMacLength();

        // A(0) = seed
        // A(i) = HMAC_hash ( secret, A(i-1) + seed )
        byte[] A = seed;
        byte[] macFeed = new byte[macSize];
        byte[] chain = new byte[macSize];

        // repeat until the desired number of bytes have been generated
        for(int i = 0; i < result.length; i+= macSize) {
            // A(i-1)
            hmac.update(A, 0, A.length);
            hmac.doFinal(macFeed, 0);
            // In this code A(i) is the MAC of A(i-1) alone; the seed only enters the output block
            // below. update has already consumed A before doFinal overwrites macFeed, so A and
            // macFeed can share one buffer.
            A = macFeed; // A is now A(i)

            // HMAC_hash (secret, A(i) + seed)
            hmac.update(A, 0, A.length);
            hmac.update(seed, 0, seed.length);
            hmac.doFinal(chain, 0);

            int bytesRemaining = result.length - i; // the last block may be partly copied
            // Example with HmacSHA256, whose MAC is 32 bytes, and 48 requested bytes: i=0 copies
            // 32 bytes, i=32 copies min(32, 16)=16, and the loop ends at i=64. A zero-length
            // result skips the loop entirely.
            System.arraycopy(chain, 0, result, i, Math.min(macSize, bytesRemaining));
        }

    }

    /**
     * Derives numBytes bytes from the secret, the label and the seed.
     *
     * @return key block
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws ShortBufferException
     */
    public static byte[] derive(byte[] secret, String label, byte[] seed, int numBytes)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException
    {
        // label.getBytes() encodes the label with the platform default charset.
        return deriveBytes(secret, ByteArrays.concat(label.getBytes(), seed), numBytes);
    }

    /**
     * Derives numBytes bytes from the whole secret and the combined seed.
     *
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws ShortBufferException
     */
    private static byte[] deriveBytes(byte[] secret, byte[] combined, int numBytes)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {

        byte[] keyBlock = new byte[numBytes];
        hmacIterate(secret, 0, secret.length, combined, keyBlock);
        return keyBlock;
    }

}
