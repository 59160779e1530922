/*
 * Drives a relay session for subclasses that only move whole messages. run does the handshake,
 * builds the VPN interface once, and starts a reader thread that sends interface packets up. It
 * then loops relay packets down until the link drops, and afterwards reconnects or, in secure
 * mode, waits for disconnect. Without a service it only refreshes the connector's exit relays. The
 * keys and running fields are shared with the reader thread, and disconnect clears running before
 * waking the waiting run loop.
 */
package com.zaldarel.client.android.service.relay;

import com.zaldarel.client.android.protocol.KeyHolder;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.VpnTunnel;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;
import com.zaldarel.core.crypto.EcdhKeys;
import com.zaldarel.crypto.MessageCodec;
import com.zaldarel.crypto.RsaUtil;
import com.zaldarel.net.Packet;
import com.zaldarel.net.PacketFactory;
import com.zaldarel.util.time.ConnectionParams;
import com.zaldarel.util.time.Header;
import com.zaldarel.util.time.KeyBlock;
import com.zaldarel.util.time.KeyDerivation;
import com.zaldarel.util.time.MessageDecoder;
import com.zaldarel.util.time.Response;
import com.zaldarel.util.time.header.PacketHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;

/**
 * The relay protocol UdpTunnel and HttpTunnel share; they only carry its messages (datagrams or
 * HTTP chunks).
 * Client hello: a Header (exit country, ticket, ConnectionParams with a 32-byte random and an ECDH
 * key), deflated and sealed with RsaUtil.encryptChunked to the connector's key.
 * Server hello: PacketHeader flags, then a util.time.Response (deflated; encrypted with the client
 * random: key its first 16 bytes, IV its last 16) signed with the connector's key, carrying the
 * exit relays ("er") and a result code.
 * Data: MessageCodec packets of one blob, keyed by the write keys and IVs KeyDerivation gives both
 * sides; commands DATA (an IP packet), PING (echoed by the relay) and BYE.
 * Without a service (the connector-only constructors) the hello only fetches the exit relays.
 */
public abstract class RelayTunnel extends VpnTunnel {
    public static final byte DATA = 1, PING = 2, BYE = 3;
    /** ConnectionParams mode: 0 opens a tunnel, 1 only asks for the exit relay list. */
    public static final int MODE_TUNNEL = 0, MODE_REFRESH = 1;
    /**
     * Milliseconds that subclasses use for connect and read timeouts; together with MAX_SILENT it
     * sets how long silence is tolerated.
     */
    protected static final int TIMEOUT = 5000;
    /** Keepalive periods without an answer before the network counts as lost. */
    private static final int MAX_SILENT = 3;
    /**
     * run stops after this many passes, counted in connectAttempts; reset sets that count back to
     * zero.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * When set, the exit relay list from a tunnel hello replaces the connector's server records;
     * refresh mode replaces them in any case.
     */
    private final boolean isNewProfileConnection;
    protected volatile boolean running = true;
    /**
     * Null until a handshake succeeds with a service, and null again from the start of every
     * handshake, so sendPacket drops outgoing packets instead of using old keys.
     */
    private volatile KeyBlock keys;
    /**
     * Secure mode waits on this after a lost network, and disconnect notifies it.
     */
    private final Object stopLock = new Object();

    protected RelayTunnel(DmVpnService service, ServerConfig profile, byte version, boolean isNewProfileConnection) {
        super(service, profile, version);
        this.isNewProfileConnection = isNewProfileConnection;
    }

    protected abstract void send(byte[] message) throws IOException;

    /** The next whole message; SocketTimeoutException when none came within TIMEOUT. */
    protected abstract byte[] receive() throws IOException;

    protected abstract void closeTransport();

    /**
     * How many times handshake sends the client hello while each receive times out; UdpTunnel
     * raises it to 3.
     */
    protected int helloAttempts() {
        return 1;
    }

    /**
     * Runs the tunnel to its end: handshake, interface, packet loop. A lost network stops it in
     * secure mode (status 6), otherwise it reconnects up to MAX_ATTEMPTS times.
     */
    @Override
    public void run() {
        // Without a service there is no interface to build, so the tunnel only fetches the exit
        // relays.
        if (service == null) {
            refresh();
            return;
        }
        boolean started = false;
        try {
            while (running && connectAttempts < MAX_ATTEMPTS) {
                if (started) {
                    Thread.sleep(1000);
                    if (!running) break;
                }
                updateStatus(1);
                if (handshake() != null) {
                    // Built only on the first success, so a reconnect keeps the same interface and
                    // its reader thread.
                    if (tunInterface == null) {
                        createInterface();
                        Thread reader = new Thread(this::readInterface, "TunReader");
                        reader.setDaemon(true);
                        reader.start();
                    }
                    listener.onProgress(998, 0);
                    updateStatus(4);
                    started = true;
                    runTunnel();
                    // With secure mode on, a lost network does not lead to a reconnect: the thread
                    // waits here with status 6 until disconnect clears running and notifies
                    // stopLock.
                    if (running && secureMode) {
                        updateStatus(6);
                        synchronized (stopLock) {
                            while (running) stopLock.wait();
                        }
                    }
                } else if (!started) {
                    // A first handshake that fails ends the loop at once; after the tunnel has
                    // started, failed handshakes use up attempts instead.
                    break;
                }
                closeTransport();
                connectAttempts++;
            }
        } catch (InterruptedException e) {
            // stopped by the service
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing running also stops the reader thread, whose loop checks it; status 5 is
            // reported only if a tunnel had come up.
            running = false;
            closeTransport();
            if (started) updateStatus(5);
            try {
                if (tunInterface != null) tunInterface.close();
            } catch (IOException e) {
            }
            tunInterface = null;
            updateStatus(0);
        }
    }

    /** Refresh mode: status 1 started, 2 exit relays stored into the connector, 3 failed. */
    private void refresh() {
        int result = 3;
        try {
            updateStatus(1);
            Response hello = handshake();
            if (hello != null && !hello.getExitRelays().isEmpty()) result = 2;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            running = false;
            closeTransport();
            updateStatus(result);
        }
    }

    /** Connects and exchanges the hellos; null when the relay refused or was not trusted. */
    private Response handshake() throws Exception {
        keys = null;
        // Each handshake uses a fresh ECDH pair and a fresh 32-byte random; the random also keys
        // the server hello.
        KeyPair ecdh = EcdhKeys.generateKeyPair(EcdhKeys.curveName(2));
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        ConnectionParams params = new ConnectionParams();
        params.setRandom(random);
        params.setPublicKey(ecdh.getPublic());
        params.setMode(service == null ? MODE_REFRESH : MODE_TUNNEL);
        Header header = new Header();
        header.setParams(params);
        header.setTicket(profile.getCredentials());
        header.setRevision(getVersion());
        if (profile.getSelectedServer() != null) header.setCountry(profile.getSelectedServer().getCountryCode());
        // The header text is deflated before RSA sealing, and encryptChunked returning null is
        // treated as a hello that does not fit.
        byte[] hello = RsaUtil.encryptChunked(profile.getPublicKey(), deflate(header.toString().getBytes(StandardCharsets.UTF_8)), true);
        if (hello == null) throw new IllegalStateException("client hello does not fit");
        phase(2);
        Response response = null;
        try {
            connect();
            // Each try sends the same sealed hello. A timeout moves on to the next try, while any
            // other IO error or a stop ends the loop with no response.
            for (int i = 0; i < helloAttempts() && response == null && running; i++) {
                send(hello);
                if (i == 0) phase(3);
                try {
                    byte[] first = receive();
                    // decodeHello returns null for anything it cannot parse, and that null is what
                    // starts the wait for a second part.
                    response = decodeHello(first, null, random);
                    // a hello too long for one message comes in two parts
                    if (response == null) response = decodeHello(first, receive(), random);
                } catch (SocketTimeoutException e) {
                    // sent again
                }
            }
        } catch (IOException e) {
            // unreachable relay or connection dropped
        }
        // A missing response and one that fails the trust check both report progress 999 with code
        // 0; a nonzero result code is passed on.
        int code = response == null ? 0 : response.getResultCode();
        if (code != 0 || response == null || !trusted(response)) {
            listener.onProgress(999, code);
            return null;
        }
        List<ServerLocation> exits = response.getExitRelays();
        // Refresh mode and first connections replace the connector's server records with the
        // relay's list; an empty list never does.
        if ((isNewProfileConnection || service == null) && !exits.isEmpty()) profile.setServerRecords(exits);
        if (service != null) {
            KeyBlock block = new KeyBlock();
            // The key block comes from the ECDH secret and both randoms; it is published to
            // KeyHolder and also kept in keys for this tunnel.
            KeyDerivation.deriveSessionKeys(ecdh.getPrivate(), response.getPublicKey(), response.getRandom(), random, block);
            KeyHolder.getInstance().setCurrentKey(block);
            keys = block;
        }
        return response;
    }

    private static Response decodeHello(byte[] part, byte[] second, byte[] random) {
        try {
            // The first two bytes hold the flags. When encrypted, the 32-byte client random splits
            // into key bytes 0 to 15 and IV bytes 16 to 31. Any parse error gives null.
            PacketHeader flags = new PacketHeader(Arrays.copyOf(part, 2));
            boolean enc = flags.isEncrypted();
            return MessageDecoder.decode(part, second, flags.isCompressed(), enc ? Arrays.copyOf(random, 16) : null,
                    enc ? Arrays.copyOfRange(random, 16, 32) : null, true);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Signed with the connector's key; a certificate, when sent, must pass verifyServerCertificate. */
    private boolean trusted(Response response) {
        try {
            // Requires the relay's ECDH key and random, a signature valid under the connector's
            // key and, when a certificate is sent, a passing check on it; any exception counts as
            // untrusted.
            return response.getPublicKey() != null && response.getRandom() != null
                    && response.verifySignature(profile.getPublicKey())
                    && (response.getCertificate() == null || verifyServerCertificate(response.getCertificate()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Skipped in refresh mode, where statuses 2 and 3 mean exit relays stored and failure.
     */
    private void phase(int status) {
        if (service != null) updateStatus(status);
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    protected void sendPacket(byte command, byte[] blob) throws IOException {
        KeyBlock k = keys;
        // No keys means there is no session yet, or one is being rebuilt, and the packet is
        // dropped without error.
        if (k == null) return;
        Packet packet = PacketFactory.create(command, (int) (System.currentTimeMillis() / 1000));
        send(MessageCodec.buildPacket(k.getClientWriteKey(), k.getClientIv(), k.getClientWriteKey(), k.getClientIv(), packet, Collections.singletonList(blob)));
    }

    /** Relay to interface until disconnect or until the network is lost (then it returns). */
    @Override
    protected void runTunnel() throws InterruptedException {
        // Each receive waits TIMEOUT, which is 5 s. Timeouts one to three each send a ping, and
        // the fourth in a row returns, about 20 s after the last message.
        int silent = 0;
        while (running) {
            if (Thread.interrupted()) throw new InterruptedException();
            byte[] message;
            try {
                message = receive();
            } catch (SocketTimeoutException e) {
                if (++silent > MAX_SILENT) return;
                ping();
                continue;
            } catch (IOException e) {
                return;
            }
            silent = 0;
            KeyBlock k = keys;
            Packet packet;
            byte[][] blobs;
            try {
                packet = MessageCodec.readPacket(k.getServerWriteKey(), k.getServerIv(), k.getServerWriteKey(), k.getServerIv(), message);
                blobs = packet == null ? null : packet.readBlobs();
            } catch (RuntimeException e) {
                continue; // too short or damaged
            }
            // A packet that fails to decode or carries no blobs is skipped rather than ending the
            // tunnel.
            if (blobs == null) continue;
            if (packet.getCommand() == DATA) {
                try {
                    output.write(blobs[0]);
                } catch (IOException e) {
                    return;
                }
            } else if (packet.getCommand() == PING && blobs[0].length == 8) {
                // The echoed blob holds the nanoTime taken by ping, so the difference divided by
                // 1000000 is the round trip in milliseconds, reported as progress 910.
                listener.onProgress(910, (int) ((System.nanoTime() - ByteBuffer.wrap(blobs[0]).getLong()) / 1000000));
            } else if (packet.getCommand() == BYE) {
                return;
            }
        }
    }

    /** Interface to relay. Android's descriptor does not block: a read of 0 means nothing yet. */
    private void readInterface() {
        byte[] buffer = new byte[32767];
        try {
            while (running) {
                int length = input.read(buffer);
                if (length < 0) return;
                if (length == 0) {
                    // A 20 ms pause keeps the non-blocking read from spinning.
                    Thread.sleep(20);
                } else if (running) {
                    try {
                        // The data is copied to its exact length because buffer is overwritten by
                        // the next read.
                        sendPacket(DATA, Arrays.copyOf(buffer, length));
                    } catch (IOException e) {
                        // the relay loop notices a lost network
                    }
                }
            }
        } catch (Exception e) {
            // interface closed
        }
    }

    private void ping() {
        try {
            sendPacket(PING, ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
        } catch (IOException e) {
        }
    }

    /** Called once the tunnel is started: the reconnect count starts over and a ping is measured. */
    @Override
    public void reset() {
        connectAttempts = 0;
        // The ping runs on its own thread so the caller never blocks on network IO.
        new Thread(this::ping).start();
    }

    @Override
    public void disconnect() {
        if (!running) return;
        running = false;
        try {
            // BYE goes out before the transport closes, while keys still exist; failures are
            // ignored because the link may already be down.
            sendPacket(BYE, new byte[1]);
        } catch (Exception e) {
        }
        closeTransport();
        synchronized (stopLock) {
            // Wakes run if it is waiting in secure mode, so it can reach its cleanup.
            stopLock.notifyAll();
        }
    }
}
