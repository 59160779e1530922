/*
 * Implements RelayTunnel's transport with one connected datagram socket. connect creates the
 * socket, send and receive move one message per datagram, and closeTransport closes the socket
 * from any thread to end a blocked receive.
 */
package com.zaldarel.client.android.service.relay;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.protocol.ProtocolConstants;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.config.ServerConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * The relay protocol over UDP to the connector's geo info ip4 and udp port: one message per
 * datagram; the client hello is sent up to three times.
 */
public class UdpTunnel extends RelayTunnel {
    private volatile DatagramSocket socket;

    public UdpTunnel(DmVpnService service, ServerConfig profile, byte version, boolean isNewProfileConnection) {
        super(service, profile, version, isNewProfileConnection);
    }

    /** Refresh of the connector's exit relays only. */
    public UdpTunnel(ServerConfig connector) {
        // Passing true does not change the outcome, since without a service handshake stores the
        // exit relays anyway.
        super(null, connector, ProtocolConstants.protocolVersion, true);
    }

    @Override
    protected Protocol getProtocol() {
        return Protocol.UDP;
    }

    @Override
    protected void connect() throws SocketException {
        serverAddress = new InetSocketAddress(profile.getGeoInfo().getIp4(), profile.getUdpPort());
        DatagramSocket s = new DatagramSocket();
        // kept out of the VPN's own routes
        if (service != null) service.protect(s);
        // A connected socket sends only to serverAddress, so send can build packets without an
        // address.
        s.connect(serverAddress);
        // With a 5000 ms timeout, the three hello attempts give up after about 15 s with no
        // answer.
        s.setSoTimeout(TIMEOUT);
        socket = s;
        if (!running) s.close();
    }

    @Override
    protected int helloAttempts() {
        return 3;
    }

    @Override
    protected void send(byte[] message) throws IOException {
        socket.send(new DatagramPacket(message, message.length));
    }

    @Override
    protected byte[] receive() throws IOException {
        // 65535 bytes covers any UDP datagram, and the copy trims the result to the bytes actually
        // received.
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Override
    protected void closeTransport() {
        DatagramSocket s = socket;
        if (s != null) s.close();
    }
}
