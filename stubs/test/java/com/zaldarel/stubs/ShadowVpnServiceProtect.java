/*
 * Stand-in for the Android host's socket protection: VpnService.protect(DatagramSocket) reads the
 * Android-only DatagramSocket.getFileDescriptor$() (NoSuchMethodError on the JVM). The stand-in
 * device (ShadowVpnServiceBuilder) routes nothing, so there is nothing to protect a socket from:
 * it accepts, as Robolectric's own ShadowVpnService does for protect(Socket).
 */
package com.zaldarel.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {

    /**
     * Always returns true and ignores the socket; the platform's protect returns false when
     * protection fails.
     */
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
