/*
 * Loads an SSLSocketFactory by reflection: a system property names a class, with a default name if
 * unset, whose no-argument constructor is made accessible and invoked. The instance is treated as
 * a SocketFactoryProvider and asked for a factory for the given URL.
 */
package com.zaldarel.net;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public class SslSocketFactoryLoader {

    public static SSLSocketFactory loadSocketFactory(URL url)
            throws ClassNotFoundException,
                IllegalAccessException, InstantiationException,
                InvocationTargetException {
        String customSSLSocketFactoryClassName = System
                .getProperty("ZaldarelCustomSSLSocketFactory.implementation.class.name",
                "com.zaldarel.common.net.BouncyCastleSSLSocketFactory");
        Class<?> customSSLSocketFactoryClass = Class.forName(customSSLSocketFactoryClassName);
        Constructor[] constructors = customSSLSocketFactoryClass.getDeclaredConstructors();
        for (int i = 0; i < constructors.length; i++) {
            Constructor constructor = constructors[i];
            // Only a zero-parameter constructor is used, private or not; if the class declares
            // none, the method returns null.
            if (constructor.getGenericParameterTypes().length == 0) {
                constructor.setAccessible(true);
                // A class not implementing SocketFactoryProvider fails here with
                // ClassCastException.
                SocketFactoryProvider customSSLSocketFactory = (SocketFactoryProvider) constructor
                        .newInstance();
                return customSSLSocketFactory.createSocketFactory(url);
            }
        }

        return null;
    }
}
