/*
 * Holds the signature and secret-key algorithm names, each read once from a system property at
 * class load, with a default.
 */
package com.zaldarel.util.time;

/**
 * Crypto Algorithm names.
 */
public class AlgorithmNames {

    public static final String SIGNATURE_ALGORITHM = System.getProperty("crypto.signature.algorithm", "SHA256withRSA");
    public static final String SECRET_KEY_ALGORITHM = System.getProperty("crypto.secret.key.algorithm", "AES");
}
