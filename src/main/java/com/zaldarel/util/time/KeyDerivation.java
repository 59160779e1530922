/*
 * Turns an ECDH exchange into session keys. The shared secret becomes a 48-byte master secret
 * through Prf, and the master is expanded into six 16-byte keys stored in a KeyBlock the caller
 * supplies. To reach the same keys, both sides must pass the same randoms in the same roles, each
 * using its own private key and the peer's public key.
 */
package com.zaldarel.util.time;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.ShortBufferException;

import com.zaldarel.core.crypto.EcdhKeys;
import com.zaldarel.core.crypto.Prf;
import com.zaldarel.codec.ByteArrays;
import com.zaldarel.codec.HexCodec;
import com.zaldarel.core.LogUtil;

public class KeyDerivation {

    private static final boolean includeServerKeyExtension = Boolean
            .parseBoolean(System.getProperty("crypto.ecdhe.handshake.serverhello.includes.extension.key", "false"));

    /**
     * Derives the session keys from the ECDH shared secret and the two random values
     * and stores them in the given key block.
     */
    public static void deriveSessionKeys(PrivateKey privateKey, PublicKey publicKey, byte[] serverRandom, byte[] clientRandom, KeyBlock keys) throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        // Shared secret and session keys.

        // premaster secret
        byte[] premaster = EcdhKeys.computeSecret(privateKey, publicKey);

        if (LogUtil.debugHandshakeEnabled) {
            LogUtil.print("generateExampleSessionKey", "private " + HexCodec.toHex(privateKey.getEncoded()));
            LogUtil.print("generateExampleSessionKey", "public " + HexCodec.toHex(publicKey.getEncoded()));
            LogUtil.print("generateExampleSessionKey", "premaster " + HexCodec.toHex(premaster));
        }

        // master secret
        byte[] master = Prf.derive(premaster, "master secret", ByteArrays.concat(serverRandom, clientRandom), 48);

        if (LogUtil.debugHandshakeEnabled) {
            LogUtil.print("generateExampleSessionKey", "master " + HexCodec.toHex(master));
        }

        // clear premaster
        for(int i = 0; i < premaster.length; i++) {
            // The premaster is zeroed in place once the master exists, which clears the only array
            // computeSecret returned to this method.
            premaster[i] = 0;
        }

        // each following key is seeded with both randoms and the key derived before it
        byte [] clientMacKey = Prf.derive(master, "key expansion", ByteArrays.concat(clientRandom, serverRandom), 16);
        keys.setClientMacKey(clientMacKey);

        // Each later key adds the key derived just before it to its seed, so the six keys must be
        // derived in this order, and changing one changes every key after it. For example,
        // serverEncKey's seed is the client random, then the server random, then clientEncKey.
        byte[] serverMacKey = Prf.derive(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), clientMacKey), 16);
        keys.setServerMacKey(serverMacKey);

        byte[] clientEncKey = Prf.derive(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), serverMacKey), 16);
        keys.setClientWriteKey(clientEncKey);

        byte[] serverEncKey = Prf.derive(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), clientEncKey), 16);
        keys.setServerWriteKey(serverEncKey);

        byte[] clientIV = Prf.derive(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), serverEncKey), 16);
        keys.setClientIv(clientIV);

        byte[] serverIV = Prf.derive(master, "key expansion",
                ByteArrays.concat(ByteArrays.concat(clientRandom, serverRandom), clientIV), 16);
        keys.setServerIv(serverIV);

        if (LogUtil.debugHandshakeEnabled) {
            LogUtil.print("generateExampleSessionKey", keys.toString());
        }

    }

}
