/*
 * Builds serialized trust stores of the CA certificates from CertificateStore once, when the class
 * loads. One is JKS through the default providers, the other BKS through the SpongyCastle
 * provider, and both are stored under the same password.
 */
package com.zaldarel.crypto;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Trust stores holding CertificateStore's CA certificates, password "123456": keystoreBytes as
 * JKS, backupKeystoreBytes as BKS (SpongyCastle). A type that cannot be built stays null.
 */
public class KeystoreData {

    private static final char[] PASSWORD = "123456".toCharArray();

    /**
     * Both fields are computed during class initialization, so a failure shows only as a null
     * array and a printed stack trace.
     */
    static final byte[] keystoreBytes = build("JKS", null);
    static final byte[] backupKeystoreBytes = build("BKS", new org.spongycastle.jce.provider.BouncyCastleProvider());

    private static byte[] build(String type, java.security.Provider provider) {
        try {
            KeyStore ks = provider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
            // Loading from a null stream creates an empty store, which must happen before any
            // entry can be added.
            ks.load(null, PASSWORD);
            int i = 0;
            for (X509Certificate cert : CertificateStore.getCertificates())
                ks.setCertificateEntry("ca" + i++, cert);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, PASSWORD);
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
