package com.zaldarel.crypto;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A X509TrustManager implementation that uses the platform's default TrustManager internally
 * and additionally rejects a single server certificate whose subject DN does not contain
 * all of the required parts.
 */
public final class DnMatchingTrustManager implements X509TrustManager
{
	private X509TrustManager delegate = null;
	private String[] requiredSubjectParts = null;

	public DnMatchingTrustManager(final KeyStore truststore, final String[] requiredSubjectParts) throws KeyStoreException, NoSuchAlgorithmException
	{
		this.requiredSubjectParts = requiredSubjectParts;

		// create a "default" JSSE X509TrustManager.

		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null truststore makes the factory fall back to the platform's default trust store.
		factory.init(truststore);

		final TrustManager[] trustManagers = factory.getTrustManagers();
		if (trustManagers.length == 0)
		{
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		this.delegate = (X509TrustManager) trustManagers[0]; // assume X509TrustManager comes first
	}
    // Trusts only a single server certificate whose RSA modulus equals the pinned key's.
    public static TrustManager[] createPinnedTrustManagers(final PublicKey pinnedKey){
        // The single anonymous manager consults no truststore. The pinned key is the only trust
        // anchor.
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager()
        {
            @Override public void checkServerTrusted(final X509Certificate[] chain, final String authType){
                if(pinnedKey == null)
                    throw new RuntimeException("Public key is not specified!");

                if(!(pinnedKey instanceof RSAPublicKey))
                    throw new RuntimeException("Public key is not BCRSAPublicKey!");

                if(chain == null || chain.length == 0)
                    throw new RuntimeException("Certificates are null!");

                // The server must send only its leaf certificate. Chains of more than one are
                // rejected before any key comparison.
                if(chain.length != 1)
                    throw new RuntimeException("There are multiple certificates!");

                BigInteger pinnedMod = ((RSAPublicKey) pinnedKey).getModulus();

                for(X509Certificate cert : chain)
                {
                    PublicKey certKey = cert.getPublicKey();

                    // Only the modulus is compared. The public exponent plays no part in the
                    // match.
                    if((certKey instanceof RSAPublicKey) && (((RSAPublicKey) certKey).getModulus().equals(pinnedMod)))
                        return;
                }
                    throw new RuntimeException("Certificate is not trusted!");
            }

            @Override public void checkClientTrusted(final X509Certificate[] chain, final String authType){
            }

            @Override public X509Certificate[] getAcceptedIssuers(){
                // An empty array advertises no acceptable issuers to the peer.
                return new X509Certificate[0];
            }
        }};
        return trustManagers;
    }
	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
        this.delegate.checkClientTrusted(chain, authType);
	}

	/**
	 * If a single server certificate is sent, its subject DN must contain all of the required
	 * parts and the certificate must be currently valid. In every case the chain is then also
	 * checked by the default trust manager.
	 */
	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		if (chain != null)
		{
			if (chain.length == 1)
			{
				// Each required part is a plain substring test on this DN string. Order and
				// position within the DN do not matter.
				final String dn = chain[0].getSubjectDN().getName();

				// An empty requiredSubjectParts array accepts every DN. A null one throws
				// NullPointerException here.
				for (final String part : requiredSubjectParts)
				{
					if (!dn.contains(part))
					{
						throw new CertificateException("DN does not match: " + dn);
					}
				}
				// Throws CertificateExpiredException or CertificateNotYetValidException, both
				// subclasses of CertificateException.
				chain[0].checkValidity();
			}
		}
		// This runs for every chain, including null and multi-certificate ones. The DN check can
		// only add a rejection, never replace this one.
		this.delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return this.delegate.getAcceptedIssuers();
	}
}
