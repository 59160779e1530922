/*
 * Carries RelayTunnel messages over a single hand-written HTTP/1.1 POST on a raw socket,
 * optionally wrapped in TLS. connect only prepares the URL and resets state. The socket opens on
 * the first send, which writes the request headers, and every message then goes out as one chunk
 * of the request body. receive parses the response status and headers once, then returns one
 * response chunk per call. closeTransport may run from another thread to unblock a pending read.
 */
package com.zaldarel.client.android.service.download;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.protocol.ProtocolConstants;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.relay.RelayTunnel;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.crypto.PinnedSSLSocketFactory;
import com.zaldarel.net.ChunkReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * The relay protocol over one HTTP/1.1 POST to the connector's geo info ip4 and https port: both
 * bodies are chunked, one message per chunk (read by ChunkReader). With sslAllowed the
 * connection is TLS accepting only the connector's key (double encryption).
 */
public class HttpTunnel extends RelayTunnel {
    /**
     * Static, so one setting governs every HTTP tunnel; connect reads it when building the URL and
     * picks https or http on the same port.
     */
    public static volatile boolean sslAllowed = false;

    /**
     * Serialises send, which several threads can call at once, so chunks never interleave and open
     * runs only once per connection.
     */
    private final Object sendLock = new Object();
    private URL url;
    private volatile Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean responseRead;

    public HttpTunnel(DmVpnService service, ServerConfig profile, byte version, boolean isNewProfileConnection) {
        super(service, profile, version, isNewProfileConnection);
    }

    /** Refresh of the connector's exit relays only. */
    public HttpTunnel(ServerConfig connector, boolean isNewProfileConnection) {
        super(null, connector, ProtocolConstants.protocolVersion, isNewProfileConnection);
    }

    @Override
    protected Protocol getProtocol() {
        return Protocol.HTTPS;
    }

    /** The request goes out with the first message. */
    @Override
    protected void connect() throws MalformedURLException {
        url = new URL(sslAllowed ? "https" : "http", profile.getGeoInfo().getIp4(), profile.getHttpsPort(), "/");
        serverAddress = new InetSocketAddress(url.getHost(), url.getPort());
        // Clearing socket makes the next send open a fresh connection, and clearing responseRead
        // makes the next receive parse the status and headers again.
        socket = null;
        responseRead = false;
    }

    private void open() throws IOException {
        Socket s = new Socket();
        socket = s;
        s.setSoTimeout(TIMEOUT); // on Android this also creates the descriptor protect needs
        // kept out of the VPN's own routes
        if (service != null) service.protect(s);
        s.connect(serverAddress, TIMEOUT);
        if ("https".equals(url.getProtocol())) {
            try {
                // autoClose true means closing the TLS socket also closes the plain socket under
                // it.
                s = new PinnedSSLSocketFactory(profile.getPublicKey()).createSocket(s, url.getHost(), url.getPort(), true);
            } catch (Exception e) {
                s.close();
                throw new IOException(e);
            }
            // socket now points at the TLS wrapper, so closeTransport closes both layers.
            socket = s;
            ((SSLSocket) s).startHandshake();
        }
        if (!running) s.close();
        in = new BufferedInputStream(s.getInputStream());
        out = new BufferedOutputStream(s.getOutputStream());
        out.write(("POST " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getHost() + ":" + url.getPort()
                + "\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    protected void send(byte[] message) throws IOException {
        synchronized (sendLock) {
            if (socket == null) open();
            // Chunk framing is hex length, CRLF, data, CRLF; a 300-byte message starts with 12c.
            out.write((Integer.toHexString(message.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(message);
            out.write(CRLF);
            out.flush();
        }
    }

    @Override
    protected byte[] receive() throws IOException {
        if (!responseRead) {
            String status = readLine(in);
            // Any status line without HTTP/1. and a 200 aborts, and the status line becomes the
            // exception text.
            if (!status.startsWith("HTTP/1.") || !status.contains(" 200")) throw new IOException(status);
            // Header values are ignored up to the blank line; the body is always read as chunks.
            while (readLine(in).length() > 0) {
                // headers
            }
            responseRead = true;
        }
        byte[] chunk;
        // null for the line ending each chunk; the end of the stream throws
        do {
            chunk = ChunkReader.readChunk(in);
        } while (chunk == null);
        return chunk;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Collects bytes up to LF and drops CR, so CRLF and bare LF endings read the same; end of
        // stream before LF throws.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString("US-ASCII");
    }

    private static final byte[] CRLF = {'\r', '\n'};

    @Override
    protected void closeTransport() {
        Socket s = socket;
        try {
            if (s != null) s.close();
        } catch (IOException e) {
        }
    }
}
