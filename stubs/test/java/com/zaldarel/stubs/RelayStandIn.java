/*
 * Stand-in for a relay server (outside code, not to be had here): the server side of the tunnel
 * handshake that UdpTunnel and HttpTunnel speak, over UDP and over HTTP (TLS when the client
 * starts one) on 127.0.0.1 ephemeral ports, with its own RSA 2048 key pair; its self-signed TLS
 * certificate carries the same key, and its server hello carries no certificate (the connector's
 * key authenticates it). It opens the client hello with its private key (a hello it cannot open
 * gets result code 6), checks the ticket (missing: 3, unreadable: 1, expired: 2), answers a
 * signed server hello with its exit server list, and echoes the IP packets and pings it receives
 * back into the tunnel (no routing to the internet). It also makes connectors pointing at itself
 * and their import codes, plain and encrypted, as BaseActivity.handleScannedCode reads them.
 */
package com.zaldarel.stubs;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.service.relay.RelayTunnel;
import com.zaldarel.codec.ByteArrays;
import com.zaldarel.codec.Compressor;
import com.zaldarel.codec.Encoding;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;
import com.zaldarel.core.crypto.EcdhKeys;
import com.zaldarel.core.model.IpInfo;
import com.zaldarel.crypto.AesUtil;
import com.zaldarel.crypto.ClientFactory;
import com.zaldarel.crypto.DnMatchingTrustManager;
import com.zaldarel.crypto.MessageCodec;
import com.zaldarel.crypto.RsaUtil;
import com.zaldarel.net.ChunkReader;
import com.zaldarel.net.Packet;
import com.zaldarel.net.PacketFactory;
import com.zaldarel.util.time.AlgorithmNames;
import com.zaldarel.util.time.KeyBlock;
import com.zaldarel.util.time.KeyDerivation;
import com.zaldarel.util.time.Response;
import com.zaldarel.util.time.SessionTicket;
import com.zaldarel.util.time.Version;
import com.zaldarel.util.time.header.PacketHeader;

import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.x509.X509V1CertificateGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

public class RelayStandIn {
    private static final long DAY = 24L * 3600 * 1000;
    private static final char[] STORE_PASSWORD = "relay".toCharArray();

    private final KeyPair keys = ClientFactory.createKeyPair();
    private volatile KeyPair answerKeys = keys;
    /** Its exit servers: country code and region number. */
    public final List<ServerLocation> exits = new ArrayList<>(Arrays.asList(
            new ServerLocation("DE", 0, null), new ServerLocation("JP", 0, null), new ServerLocation("US", 2, null)));
    private final Map<SocketAddress, Session> udpSessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket udp;
    private ServerSocket http;
    /** Inner TLS port: the http port hands it the connections that start with a TLS record. */
    private ServerSocket tls;

    public static RelayStandIn start() throws Exception {
        // the app installs the same provider first in line when MainActivity loads
        if (Security.getProvider("SC") == null) Security.insertProviderAt(new BouncyCastleProvider(), 1);
        RelayStandIn relay = new RelayStandIn();
        relay.udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        relay.http = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        relay.tls = relay.tlsContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(relay::serveUdp);
        daemon(() -> relay.accept(relay.http));
        daemon(() -> relay.accept(relay.tls));
        return relay;
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int httpsPort() {
        return http.getLocalPort();
    }

    /** X.509 encoding of its public key (a connector's "pk"). */
    public byte[] publicKey() {
        return keys.getPublic().getEncoded();
    }

    /** From now on signs its server hellos with other keys. */
    public void answerWith(KeyPair otherKeys) {
        answerKeys = otherKeys;
    }

    /** A manual connector pointing at this relay, with a ticket valid for 30 days. */
    public ServerConfig connector(String name, String countryCode, int regionNumber) {
        IpInfo geo = new IpInfo();
        geo.setIp4(InetAddress.getLoopbackAddress().getHostAddress());
        geo.setCountryCode(countryCode);
        geo.setRegionCode(regionNumber);
        ServerConfig c = new ServerConfig();
        c.setServerName(name);
        c.setGeoInfo(geo);
        c.setUdpPort(udpPort());
        c.setHttpsPort(httpsPort());
        c.setPublicKey(publicKey());
        c.setServerRecords(new ArrayList<>(exits));
        c.setSelectedServer(exits.get(0));
        c.setProtocol(Protocol.UDP);
        SessionTicket ticket = new SessionTicket();
        ticket.setUser(name);
        ticket.setCreationTime(System.currentTimeMillis());
        ticket.setExpiryTime(System.currentTimeMillis() + 30 * DAY);
        ticket.setServerVerified(true);
        c.setCredentials(ticket);
        return c;
    }

    /** Compressed connector JSON and marker byte 0. */
    public String plainCode(ServerConfig connector) throws Exception {
        return Encoding.encode(ByteArrays.concat(deflate(connector.toJsonString()), new byte[]{0}), 2);
    }

    /** Compressed connector JSON in 245-byte pieces, each RSA-encrypted to 256 bytes, and marker 1. */
    public String encryptedCode(ServerConfig connector, PublicKey clientKey) throws Exception {
        byte[] plain = deflate(connector.toJsonString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += 245) {
            out.write(RsaUtil.encrypt(Arrays.copyOfRange(plain, i, Math.min(plain.length, i + 245)), clientKey));
        }
        out.write(1);
        return Encoding.encode(out.toByteArray(), 2);
    }

    public void close() {
        udp.close();
        try {
            http.close();
            tls.close();
        } catch (Exception e) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "RelayStandIn");
        t.setDaemon(true);
        t.start();
    }

    private static byte[] deflate(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private void serveUdp() {
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
                udp.receive(p);
                Session s = udpSessions.computeIfAbsent(p.getSocketAddress(), a -> new Session());
                byte[] reply = s.answer(Arrays.copyOf(p.getData(), p.getLength()));
                if (reply != null) udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a message it could not answer
            }
        }
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> serveHttp(s));
            } catch (Exception e) {
                // closed
            }
        }
    }

    /** One POST whose chunked body carries the client's messages; the answers go back as chunks. */
    private void serveHttp(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (!(s instanceof SSLSocket)) {
                int first = in.read();
                if (first == 0x16) { // a TLS record: the client asked for double encryption
                    try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), tls.getLocalPort())) {
                        inner.getOutputStream().write(first);
                        daemon(() -> pipe(s, inner));
                        pipe(inner, s);
                    }
                    return;
                }
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), in);
            }
            in = new BufferedInputStream(in);
            out = new BufferedOutputStream(out);
            if (!readLine(in).startsWith("POST ")) return;
            while (!readLine(in).isEmpty()) {
                // request headers
            }
            Session session = new Session();
            boolean answered = false;
            while (true) {
                byte[] chunk = ChunkReader.readChunk(in); // throws at the end of the stream
                byte[] reply = chunk == null ? null : session.answer(chunk);
                if (reply == null) continue;
                if (!answered) {
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    answered = true;
                }
                out.write((Integer.toHexString(reply.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (Exception e) {
            // connection ended
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.close();
        } catch (Exception e) {
            // closed
        }
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new java.io.EOFException();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** TLS with a self-signed certificate of its key. */
    private SSLContext tlsContext() throws Exception {
        KeyPair k = keys;
        X500Principal dn = new X500Principal("CN=Relay Stand-In");
        X509V1CertificateGenerator g = new X509V1CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        g.setIssuerDN(dn);
        g.setSubjectDN(dn);
        g.setNotBefore(new Date(System.currentTimeMillis() - DAY));
        g.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
        g.setPublicKey(k.getPublic());
        g.setSignatureAlgorithm("SHA256WithRSAEncryption");
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setKeyEntry("relay", k.getPrivate(), STORE_PASSWORD, new Certificate[]{g.generate(k.getPrivate())});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // its own trust managers: the platform's default trust store cannot be read with SC first in line
        context.init(kmf.getKeyManagers(), DnMatchingTrustManager.createPinnedTrustManagers(k.getPublic()), null);
        return context;
    }

    /** One client's session; its keys come with an accepted tunnel hello. */
    private final class Session {
        KeyBlock keys;
        boolean encryptHeader = true, encryptData = true;
        byte[] lastHello, lastReply;

        byte[] answer(byte[] message) throws Exception {
            KeyBlock k = keys;
            if (k != null) {
                try {
                    byte[] cw = k.getClientWriteKey(), sw = k.getServerWriteKey();
                    Packet p = MessageCodec.readPacket(encryptHeader ? cw : null, k.getClientIv(), encryptData ? cw : null, k.getClientIv(), message.clone());
                    byte[][] blobs = p == null ? null : p.readBlobs();
                    if (blobs != null) {
                        if (p.getCommand() == RelayTunnel.BYE) {
                            keys = null;
                            return null;
                        }
                        // IP packets and pings go back as they came
                        Packet back = PacketFactory.create(p.getCommand(), (int) (System.currentTimeMillis() / 1000));
                        return MessageCodec.buildPacket(encryptHeader ? sw : null, k.getServerIv(), encryptData ? sw : null, k.getServerIv(), back, Collections.singletonList(blobs[0]));
                    }
                } catch (RuntimeException e) {
                    // not a packet of this session
                }
            }
            if (message.length < 512) return null;
            // a hello sent again gets the same answer
            if (!Arrays.equals(message, lastHello)) lastReply = hello(message);
            lastHello = message;
            return lastReply;
        }

        /** The server hello for a client hello. */
        private byte[] hello(byte[] sealed) throws Exception {
            byte[] front = RsaUtil.decrypt(Arrays.copyOfRange(sealed, 0, 256), RelayStandIn.this.keys.getPrivate());
            byte[] back = RsaUtil.decrypt(Arrays.copyOfRange(sealed, 256, 512), RelayStandIn.this.keys.getPrivate());
            Response base = new Response();
            if (front == null || back == null) { // sealed to another key
                return seal(new JSONObject(base.toString()).put("rc", 6), null);
            }
            JSONObject header = new JSONObject(new String(Compressor.inflate(ByteArrays.concat(front, back)), StandardCharsets.UTF_8));
            JSONObject params = header.getJSONObject("ch");
            byte[] clientRandom = Encoding.decode(params.getString("r"), Version.getVersion());
            SessionTicket ticket = header.has("t") ? SessionTicket.fromJson(header.getJSONObject("t")) : null;
            int code = !header.has("t") ? 3 : ticket == null ? 1 : ticket.getExpiryTime() < System.currentTimeMillis() ? 2 : 0;
            if (code != 0) return seal(new JSONObject(base.toString()).put("rc", code), clientRandom);
            base.setExitRelays(exits);
            JSONObject reply = new JSONObject(base.toString());
            KeyPair ecdh = EcdhKeys.generateKeyPair(EcdhKeys.curveName(2));
            byte[] serverRandom = new byte[32];
            random.nextBytes(serverRandom);
            reply.put("r", Encoding.encode(serverRandom, Version.getVersion()));
            reply.put("p", Encoding.encode(ecdh.getPublic().getEncoded(), Version.getVersion()));
            reply.put("pa", ecdh.getPublic().getAlgorithm());
            Signature signature = Signature.getInstance(AlgorithmNames.SIGNATURE_ALGORITHM);
            signature.initSign(answerKeys.getPrivate());
            signature.update(Response.parse(reply.toString()).encodeForSigning());
            reply.put("s", Encoding.encode(signature.sign(), Version.getVersion()));
            if (params.optInt("d") == RelayTunnel.MODE_TUNNEL) {
                PublicKey clientKey = KeyFactory.getInstance(params.getString("pa"))
                        .generatePublic(new X509EncodedKeySpec(Encoding.decode(params.getString("p"), Version.getVersion())));
                KeyBlock k = new KeyBlock();
                KeyDerivation.deriveSessionKeys(ecdh.getPrivate(), clientKey, serverRandom, clientRandom, k);
                encryptHeader = params.optBoolean("eh", true);
                encryptData = params.optBoolean("ed", true);
                keys = k;
            }
            return seal(reply, clientRandom);
        }
    }

    /** PacketHeader flags, then the deflated JSON, encrypted with the client random when known. */
    private static byte[] seal(JSONObject reply, byte[] clientRandom) throws Exception {
        byte[] body = deflate(reply.toString());
        if (clientRandom != null) {
            body = AesUtil.encryptWithKey(Arrays.copyOf(clientRandom, 16), body, Arrays.copyOfRange(clientRandom, 16, 32));
        }
        return ByteArrays.concat(new PacketHeader(clientRandom != null, true).getData(), body);
    }

    /** Runs it on its own: prints its ports and a connector code for it. */
    public static void main(String[] args) throws Exception {
        RelayStandIn relay = start();
        System.out.println("relay udp " + relay.udpPort() + ", http(s) " + relay.httpsPort());
        System.out.println("connector code: " + relay.plainCode(relay.connector("Stand-in", "DE", 0)));
        Thread.currentThread().join();
    }
}
