/*
 * Generates this device's RSA key pair. A missing RSA algorithm is printed and reported as null,
 * so callers must check the result.
 */
package com.zaldarel.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public class ClientFactory {

    /**
     * RSA 2048 key pair of this device (256-byte blocks); null if RSA is unavailable.
     */
    public static KeyPair createKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
