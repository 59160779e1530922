/*
 * Builds TLS socket factories whose trust decisions come from an embedded keystore together with a
 * list of subject-name parts, passed to DnMatchingTrustManager. Three instances with different
 * name lists are created at class load, and each owns its own SSLContext. The connected
 * createSocket variants delegate to that context's factory. The cipher-suite lists are captured
 * from the JVM default factory. If any construction throws, the static block prints the error and
 * the remaining fields stay null.
 */
package com.zaldarel.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TrustSocketFactory extends SSLSocketFactory
{
	private static String[] defaultCipherSuites;
	private static String[] supportedCipherSuites;

	static
	{
		try
		{
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

			defaultCipherSuites = factory.getDefaultCipherSuites();
			supportedCipherSuites = factory.getSupportedCipherSuites();

			serverFactory = new TrustSocketFactory(new String[] { "O=Northwind Labs", "OU=Server", "CN=Server Dispatcher" });  
			relayFactory = new TrustSocketFactory(new String[] { "O=Bluefield Labs", "OU=Relay", "CN=Relay Dispatcher" });
			exitRelayFactory = new TrustSocketFactory(new String[] { "O=Northwind Labs", "OU=Server", "CN=Exit Relay" });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * These fields have no initializers, so the values assigned in the static block above are kept
	 * even though the declarations come later.
	 */
	private static TrustSocketFactory relayFactory;
	private static TrustSocketFactory exitRelayFactory;
	private static TrustSocketFactory serverFactory;


	SSLContext sslContext = null;
	
	private TrustSocketFactory(String[] acceptedPrincipals) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException
	{
		// A null value means the keystore is requested from the default provider.
		final String keystoreProvider = System.getProperty("keystore.provider", null);
		String keystoreDefaultType = KeyStore.getDefaultType();

		// Other default types, such as pkcs12, are replaced with jks so the embedded bytes can be
		// read.
		if (!"jks".equalsIgnoreCase(keystoreDefaultType) && !"bks".equalsIgnoreCase(keystoreDefaultType))
		{
			System.out.println("KeyStore default type is " + keystoreDefaultType + ". Converted to jks.");
			keystoreDefaultType = "jks";
		}

		// Selects which embedded byte array is loaded. Any other value leaves certInput null, and
		// KeyStore.load then initializes an empty store.
		String truststoreVariableName = System.getProperty("truststore.variable.name", "jks");

		System.out.println("KeyStore: " + keystoreDefaultType + " " + keystoreProvider + " " + truststoreVariableName);

		KeyStore trustStore;

		if (keystoreProvider == null) trustStore = KeyStore.getInstance(keystoreDefaultType);
		else trustStore = KeyStore.getInstance(keystoreDefaultType, keystoreProvider);

		ByteArrayInputStream certInput = null;

		if (truststoreVariableName.equalsIgnoreCase("jks"))
		{
			certInput = new ByteArrayInputStream(KeystoreData.keystoreBytes);
		}
		else if (truststoreVariableName.equalsIgnoreCase("bks"))
		{
			certInput = new ByteArrayInputStream(KeystoreData.backupKeystoreBytes);
		}

		trustStore.load(certInput, "123456".toCharArray());            
		TrustManager trustManager = new DnMatchingTrustManager(trustStore, acceptedPrincipals);          

		String version = System.getProperty("java.version");

		// For example, "1.8.0_292" selects "TLS", while "17.0.2" selects "TLSv1.2".
		boolean useTLS = version.startsWith("8.") || version.startsWith("1.8.");

		sslContext = SSLContext.getInstance(useTLS ? "TLS" : "TLSv1.2");

		// Null key managers mean no client certificate is offered, and a null SecureRandom selects
		// the default source.
		sslContext.init(null,  new TrustManager[] { trustManager }, null);		
	}

	public static TrustSocketFactory getRelayFactory()
	{
		return relayFactory;
	}

	@Override
	public Socket createSocket() throws IOException
	{
		SSLSocketFactory sf = sslContext.getSocketFactory();
		return sf.createSocket();		                
	}             

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{ 
		SSLSocketFactory sf = sslContext.getSocketFactory();
		return sf.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
	{
		return null;
	}

	@Override
	public Socket createSocket(InetAddress host, int port)
	{		
		return null; 
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
	{
		return null;
	}           
	
	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket also closes s.
	 */
	@Override 
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{ 
		SSLSocketFactory sf = sslContext.getSocketFactory();
		return sf.createSocket(s, host, port, autoClose);
	}

	/**
	 * Returns the JVM default factory's list captured at class load, not a list read from this
	 * instance's context.
	 */
	@Override 
	public String[] getDefaultCipherSuites()
	{ 
		return defaultCipherSuites; 
	}

	@Override 
	public String[] getSupportedCipherSuites()
	{ 
		return supportedCipherSuites;
	}     
}
