/*
 * Implemented by classes SslSocketFactoryLoader instantiates to build an SSL socket factory per
 * URL.
 */
package com.zaldarel.net;

import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public interface SocketFactoryProvider {

    public SSLSocketFactory createSocketFactory(URL url);
}
