/*
 * Downloads a URL with a GET request and returns the body decoded as UTF-8, optionally through an
 * HTTP proxy and with extra request headers. The two shorter fetch methods delegate to
 * fetchViaProxy with an empty header set and no proxy. For HTTPS, a system property switches in a
 * socket factory from SslSocketFactoryLoader. Any status but 200 raises an exception, and the
 * stream and connection are released in finally.
 */
package com.zaldarel.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetcher {

    public static String fetch(URL address) throws Exception {
        return fetchWithHeaders(address, new Properties());
    }

    public static String fetchWithHeaders(URL address, Properties headers) throws Exception {
        return fetchViaProxy(address, null, -1, headers);
    }

    public static String fetchViaProxy(URL address, String host, int port, Properties headers) throws Exception {
        HttpURLConnection c = null;

        InputStream is = null;
        try {
            // A proxy is used only when both a host and a positive port are given;
            // fetchWithHeaders passes null and -1 to connect directly.
            URLConnection rawConnection = ((host != null && port > 0) 
            		? address.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port))) 
            				: address.openConnection());
            if (address.getProtocol().equalsIgnoreCase("http")) {
                c = (HttpURLConnection) rawConnection;
            } else if (address.getProtocol().equalsIgnoreCase("https")) {
                c = (HttpsURLConnection) rawConnection;
                // The custom factory is installed only when the property is exactly the string
                // "true"; otherwise the platform default applies.
                if ("true".equals(System.getProperty("bouncy.castle.setup"))) {
                    ((HttpsURLConnection) c).setSSLSocketFactory(SslSocketFactoryLoader.loadSocketFactory(address));
                }
            } else {
                c = null;
            }
            
            // Timeouts are in milliseconds, so each wait is bounded to 15 seconds.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod("GET");
            for (Map.Entry<Object, Object> header : headers.entrySet()) {
                // Keys and values are cast to String, so a Properties entry holding another object
                // type fails with ClassCastException.
                c.setRequestProperty((String) header.getKey(), (String) header.getValue());
            }
            c.connect();
            int status = c.getResponseCode();

            switch (status) {
                case 200:
                    break;
                default: 
                    throw new Exception("Response code: " + c.getResponseCode());
            }
            
            is = c.getInputStream();
            int length = c.getContentLength();

            int MAX_BUFFER_SIZE = 1024;
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            ByteArrayOutputStream oStream = new ByteArrayOutputStream();

            // Reads in 1 KB pieces until read returns -1, holding the whole body in memory.
            while (true) {
                int read = is.read(buffer);
                if (read == -1){
                    break;
                }
                if (read > 0) {
                    oStream.write(buffer, 0, read);
                }
            }

            return oStream.toString("UTF-8");
            
        } finally {
            // A close failure is only printed, so disconnect below still runs.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace(); 
                }
            }
            
            if (c != null) {
                c.disconnect();
            }
        }
    }

    public static List<InetAddress> getLocalAddresses() throws SocketException {
        List<InetAddress> list = new LinkedList<InetAddress>();
        for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress inetAddress : Collections.list(netIf.getInetAddresses()) ) {
                // Each address is also printed to standard output as it is collected from every
                // interface.
                System.out.println("Network interface: " + inetAddress.toString());
                list.add(inetAddress);
            }
        }
        return list;
    }
}
