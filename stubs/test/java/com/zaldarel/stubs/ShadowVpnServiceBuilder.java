/*
 * Stand-in for the TUN device of the Android host, which Robolectric does not have: a shadow of
 * VpnService.Builder. Robolectric's establish() returns null and the Builder's String overloads
 * throw NoSuchMethodError (InetAddress.parseNumericAddress is Android-only); this shadow accepts
 * addresses, routes and DNS servers, and establish() hands the tunnel a working descriptor: one
 * end of a connected UDP socket pair on loopback (one IP packet per datagram, as a TUN device
 * reads and writes them). device() is the other end: a packet written there comes out of the
 * tunnel's input, and what the tunnel writes to its output is read there.
 */
package com.zaldarel.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile DatagramChannel device;

    @RealObject
    private VpnService.Builder builder;

    /**
     * Each add method here ignores its argument and returns the builder without checks, whereas
     * the platform's Builder throws IllegalArgumentException for an invalid address or prefix
     * length.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return builder;
    }

    /**
     * This establish never returns null, whereas the platform's returns null when the application
     * is not prepared; each call opens a new socket pair and replaces device.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel dev = DatagramChannel.open().bind(loopback);
        DatagramChannel tun = DatagramChannel.open().bind(loopback);
        dev.connect(tun.getLocalAddress());
        tun.connect(dev.getLocalAddress());
        device = dev;
        FileDescriptor descriptor = descriptor(tun);
        // The platform's close cannot close a JVM descriptor (it reflects into java.io): the
        // channels are closed here instead.
        return new ParcelFileDescriptor(descriptor) {
            @Override
            public void close() throws IOException {
                // wakes a read blocked on the tunnel end, as closing a TUN device does; the
                // closing thread may be interrupted, which would close the channel instead
                boolean interrupted = Thread.interrupted();
                try {
                    if (dev.isOpen()) dev.write(ByteBuffer.wrap(new byte[1]));
                    dev.close();
                    tun.close();
                } finally {
                    if (interrupted) Thread.currentThread().interrupt();
                }
                // marked closed as the platform's close would, so that finalize has nothing left
                ReflectionHelpers.setField(this, "mClosed", true);
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(this, "mGuard"), "close");
            }
        };
    }

    /** The device end of the interface established last; null before. */
    public static DatagramChannel device() {
        return device;
    }

    /** The JDK keeps a channel's descriptor private: read through sun.misc.Unsafe (jdk.unsupported). */
    private static FileDescriptor descriptor(DatagramChannel channel) throws IOException {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Field fd = channel.getClass().getDeclaredField("fd");
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, fd);
            return (FileDescriptor) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, channel, offset);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
