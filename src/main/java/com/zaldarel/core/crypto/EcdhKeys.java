/*
 * Creates ECDH key pairs for a named curve and computes the raw shared secret from a local private
 * key and a peer public key. curveName maps a numeric curve id to the name generateKeyPair
 * expects. computeSecret is then called with one side's private key and the other side's public
 * key.
 */
package com.zaldarel.core.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;

/**
 * Utility for Elliptic Curve Diffie-Hellman key handling.
 */
public class EcdhKeys {
    
    /**
    * Take an integer, return the curve name string recognized by standard Java.
    * Returns null if the curve id isn't supported.
    * 2=prime256v1
    * 1=secp384r1
    *
    * @param curve The curve.
    * @return The (string) name of the curve.
    */
   public static final String curveName(int curve){
      // Stays null for any id other than 1 or 2, so callers must check the result before passing
      // it on, because ECGenParameterSpec rejects a null name with NullPointerException.
      String curveName = null;
      switch (curve) {
          case 2: curveName = "prime256v1"; break;
          case 1: curveName = "secp384r1"; break;
      }
      
      return curveName;
   }

    /**
    * Generate an Elliptic Curve Diffie-Hellman key pair.
    * 
    * @param curve The curve name.
    * @return The KeyPair.
    */
    public static KeyPair generateKeyPair(String curve) throws 
        NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH");
        ECGenParameterSpec curveSpec = new ECGenParameterSpec(curve);
        SecureRandom rand = new SecureRandom();
        // A fresh SecureRandom on each call supplies the randomness for the new private key.
        generator.initialize(curveSpec, rand);
        return generator.generateKeyPair();
    }

    /**
    * Get the shared secret, given our private key and the other side's public 
    * key.
    * 
    * @param privateKey The private key.
    * @param publicKey The public key.
    * @return The array containing the secret.
    */
    public static byte[] computeSecret(PrivateKey privateKey, PublicKey publicKey) throws 
        NoSuchAlgorithmException, InvalidKeyException {

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        // lastPhase is true because two-party agreement needs only this one phase before
        // generateSecret.
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }

}
