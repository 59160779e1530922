/*
 * Builds SSL sockets from an SSLContext whose only trust manager comes from
 * DnMatchingTrustManager.createPinnedTrustManagers, so a server passes only if it sends a single
 * RSA certificate whose modulus equals the given key's. The constructor sets up the context once.
 * The createSocket overloads that take a host name, or that wrap an existing socket, hand off to
 * that context's factory and record the result for getSocket. Cipher-suite lists are read once,
 * from the platform default factory, when the class loads.
 */
package com.zaldarel.crypto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class PinnedSSLSocketFactory  extends SSLSocketFactory
{
    private SSLContext sslContext = null;
    /**
     * Holds the socket from the most recent createSocket call that uses the context; each such
     * call overwrites it.
     */
    private Socket socket = null;
    private static String[] defaultCipherSuites = null;
    private static String[] supportedCipherSuites = null;

    static{
        SSLSocketFactory sf = null;
        try{
            sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            defaultCipherSuites = sf.getDefaultCipherSuites();
            supportedCipherSuites = sf.getSupportedCipherSuites();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public PinnedSSLSocketFactory(final PublicKey key) throws KeyManagementException, NoSuchAlgorithmException
    {
        TrustManager[] trustManagers = DnMatchingTrustManager.createPinnedTrustManagers(key);
        String ver = System.getProperty("java.version");
        // Version strings starting with "8." or "1.8." request "TLS"; any other, such as "11.0.2",
        // requests "TLSv1.2".
        sslContext = SSLContext.getInstance( ((ver.startsWith("8.")) || (ver.startsWith("1.8."))?"TLS":"TLSv1.2") );
        // Null key managers and a null random source leave those to the provider defaults; only
        // the trust decision is replaced.
        sslContext.init(null, trustManagers, null);
    }
    public Socket getSocket(){
        return socket;
    }
    @Override public Socket createSocket() throws IOException{
        Socket s = null;
        s = sslContext.getSocketFactory().createSocket();
        socket = s;
        return s;
    }

    @Override public Socket createSocket(String host, int port) throws IOException{
        Socket s = null;
        s = sslContext.getSocketFactory().createSocket(host, port);
        socket = s;
        return s;
    }

    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort){
        return null;
    }

    @Override public Socket createSocket(InetAddress host, int port){
        return null;
    }

    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort){
        return null;
    }
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException{
        socket = sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        return socket;
    }

    @Override public String[] getDefaultCipherSuites(){
        return defaultCipherSuites;
    }

    @Override public String[] getSupportedCipherSuites(){
        return supportedCipherSuites;
    }

}
