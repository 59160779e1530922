/*
 * Tests the parts beneath the tunnels directly: ECDH session key derivation and the packet codec,
 * Packet blob parsing and PacketHeader flags, and Response and MessageDecoder for the server
 * hello. It also runs UdpTunnel and DmVpnService against a RelayStandIn. The listener helper turns
 * StatusListener callbacks into strings, statuses as numbers and progress as what:arg, so each
 * case compares a whole event sequence. The BouncyCastle provider is registered once for the
 * class, before any test runs.
 */
package com.zaldarel.client.android.service.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.service.StatusListener;
import com.zaldarel.client.android.service.VpnTunnel;
import com.zaldarel.codec.ByteArrays;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.core.crypto.EcdhKeys;
import com.zaldarel.crypto.ClientFactory;
import com.zaldarel.crypto.MessageCodec;
import com.zaldarel.net.Packet;
import com.zaldarel.net.PacketFactory;
import com.zaldarel.stubs.AndroidHost;
import com.zaldarel.stubs.RelayStandIn;
import com.zaldarel.stubs.ShadowVpnServiceBuilder;
import com.zaldarel.util.time.KeyBlock;
import com.zaldarel.util.time.KeyDerivation;
import com.zaldarel.util.time.MessageDecoder;
import com.zaldarel.util.time.Response;
import com.zaldarel.util.time.header.PacketHeader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The rules the tunnels rest on: keys, packets, the server hello, refusals, a lost relay. */
@RunWith(RobolectricTestRunner.class)
public class RelayProtocolTest {

    @BeforeClass
    public static void provider() {
        // as MainActivity does when it loads
        if (Security.getProvider("SC") == null) Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Test
    public void bothSidesDeriveTheSameKeysAndPacketsReadBackUnlessTampered() throws Exception {
        // Both key pairs use the curve that EcdhKeys names for 2, so the shared secret can be
        // computed from either side.
        KeyPair client = EcdhKeys.generateKeyPair(EcdhKeys.curveName(2));
        KeyPair server = EcdhKeys.generateKeyPair(EcdhKeys.curveName(2));
        byte[] clientRandom = new byte[32], serverRandom = new byte[32];
        new SecureRandom().nextBytes(clientRandom);
        new SecureRandom().nextBytes(serverRandom);
        KeyBlock c = new KeyBlock(), s = new KeyBlock();
        // Each side combines its own private key with the other side's public key, using the same
        // two randoms in the same order. ECDH gives both sides the same secret, so the key blocks'
        // string forms must match.
        KeyDerivation.deriveSessionKeys(client.getPrivate(), server.getPublic(), serverRandom, clientRandom, c);
        KeyDerivation.deriveSessionKeys(server.getPrivate(), client.getPublic(), serverRandom, clientRandom, s);
        assertEquals(c.toString(), s.toString());
        assertFalse(Arrays.equals(c.getClientWriteKey(), c.getServerWriteKey()));

        byte[] ip = "an IP packet".getBytes();
        // The client write key and IV fill both key slots. The reader below uses the same pair
        // taken from s, so the read only succeeds if s derived exactly what c did.
        byte[] wire = MessageCodec.buildPacket(c.getClientWriteKey(), c.getClientIv(), c.getClientWriteKey(), c.getClientIv(),
                PacketFactory.create(RelayTunnel.DATA, 7), Collections.singletonList(ip));
        byte[] tampered = wire.clone();
        tampered[31] ^= (byte) 0x80; // feeds the header's IV: its padding no longer holds
        byte[] cut = Arrays.copyOf(wire, wire.length - 1); // the header holds, the payload no longer decrypts
        // readPacket returns the packet for intact bytes and null for either altered copy.
        Packet read = MessageCodec.readPacket(s.getClientWriteKey(), s.getClientIv(), s.getClientWriteKey(), s.getClientIv(), wire);
        assertEquals(RelayTunnel.DATA, read.getCommand());
        assertArrayEquals(ip, read.readBlobs()[0]);
        assertNull(MessageCodec.readPacket(s.getClientWriteKey(), s.getClientIv(), s.getClientWriteKey(), s.getClientIv(), tampered));
        assertNull(MessageCodec.readPacket(s.getClientWriteKey(), s.getClientIv(), s.getClientWriteKey(), s.getClientIv(), cut));
    }

    @Test
    public void blobBoundsAndHeaderFlags() {
        assertNull(blobs(2, 1, 0, 1, 9)); // version other than 1
        assertNull(blobs(1, 0, 0, 1, 9)); // no blob
        assertNull(blobs(1, 6, 0, 1, 9)); // more than five
        assertNull(blobs(1, 1, 0, 3, 9, 9)); // longer than the data
        assertNull(blobs(1, 1, 0x80, 0, 9)); // negative size
        assertNull(blobs(1, 2, 0, 1, 9)); // second blob missing
        // After the first 16 bytes come the version, the blob count, and then for each blob a
        // two-byte size (high byte first) followed by its bytes. Here size 2 covers 9 and 8, and a
        // high byte of 0x80 makes the size negative.
        assertArrayEquals(new byte[]{9, 8}, blobs(1, 1, 0, 2, 9, 8)[0]);

        // i % 2 and i % 3 vary independently, so the 64 rounds cover all four pairings of the two
        // flags.
        for (int i = 0; i < 64; i++) {
            PacketHeader h = new PacketHeader(i % 2 == 0, i % 3 == 0);
            assertEquals(i % 2 == 0, h.isEncrypted());
            assertEquals(i % 3 == 0, h.isCompressed());
        }
        PacketHeader negative = new PacketHeader(new byte[]{-3, -128});
        assertTrue(negative.isEncrypted());
        assertFalse(negative.isCompressed());
    }

    private static byte[][] blobs(int... bytes) {
        // Sixteen leading zero bytes sit before the given bytes, which is where readBlobs starts
        // reading.
        byte[] data = new byte[16 + bytes.length];
        for (int i = 0; i < bytes.length; i++) data[16 + i] = (byte) bytes[i];
        return new Packet(data).readBlobs();
    }

    @Test
    public void serverHelloFieldsExitListAndTwoParts() {
        // base leaves rc open, so each case appends a result code and whatever follows it.
        String base = "{\"v\":1,\"ci\":1,\"d\":0,\"tc\":0,\"rc\":";
        assertNull(Response.parse("{\"v\":1,\"ci\":1,\"d\":0,\"tc\":0}")); // no result code
        // er lists exit relays in three-character units, a country followed by a region digit:
        // DE0us2 gives DE region 0 and us region 2.
        Response hello = Response.parse(base + "0,\"er\":\"DE0us2\"}");
        assertEquals(2, hello.getExitRelays().size());
        assertEquals("us", hello.getExitRelays().get(1).getCountryCode());
        assertEquals(2, hello.getExitRelays().get(1).getRegionCode());
        // DE0US is five characters, not a multiple of three, so no exit relay is returned at all.
        assertTrue(Response.parse(base + "0,\"er\":\"DE0US\"}").getExitRelays().isEmpty()); // not three characters each

        // two parts, each after its PacketHeader and ending in its place (1: first)
        String json = base + "4}";
        byte[] flags = new PacketHeader(false, false).getData();
        // Each part is the header bytes, then its slice of the JSON, then a trailing place byte.
        // The first 9 characters form part 1 and the rest form part 2.
        byte[] first = ByteArrays.concat(ByteArrays.concat(flags, json.substring(0, 9).getBytes()), new byte[]{1});
        byte[] second = ByteArrays.concat(ByteArrays.concat(flags, json.substring(9).getBytes()), new byte[]{2});
        // Result code 4 can only be parsed if the two slices are joined back in their original
        // order.
        assertEquals(4, MessageDecoder.decode(second, first, false, null, null, true).getResultCode());
    }

    @Test
    public void refusedRelayLeavesTheConnectorAsItWas() throws Exception {
        // One relay serves all three cases, and the finally block closes it even if an assertion
        // fails.
        RelayStandIn relay = RelayStandIn.start();
        try {
            ServerConfig expired = relay.connector("Expired", "DE", 0);
            expired.getCredentials().setExpiryTime(System.currentTimeMillis() - 1000);
            // Each refusal reports status 1, a single progress 999 carrying a code, and status 3.
            // Only the code differs: 2 for the past expiry, 6 for the other key and 0 for the
            // impostor.
            assertEquals("[1, 999:2, 3]", refresh(expired));
            ServerConfig otherKey = relay.connector("Other key", "DE", 0);
            otherKey.setPublicKey(ClientFactory.createKeyPair().getPublic().getEncoded());
            assertEquals("[1, 999:6, 3]", refresh(otherKey));

            // The relay now answers with a newly created key pair that the connector does not
            // know.
            relay.answerWith(ClientFactory.createKeyPair());
            ServerConfig impostor = relay.connector("Impostor", "DE", 0);
            impostor.setServerRecords(new ArrayList<>());
            assertEquals("[1, 999:0, 3]", refresh(impostor));
            // The list was set empty beforehand and is still empty, so the refused answer added no
            // exit relays.
            assertTrue(impostor.getServerRecords().isEmpty());
        } finally {
            relay.close();
        }
    }

    private static String refresh(ServerConfig connector) {
        List<String> events = new ArrayList<>();
        // run executes on the test thread, so refresh returns only after the tunnel has finished.
        UdpTunnel tunnel = new UdpTunnel(connector);
        tunnel.setListener(listener(events));
        tunnel.run();
        return events.toString();
    }

    private static StatusListener listener(List<String> events) {
        return new StatusListener() {
            @Override
            public void onStatus(int status) {
                events.add(String.valueOf(status));
            }

            @Override
            public void onProgress(int what, int arg) {
                // Progress 910 is not recorded and never appears in the compared sequence.
                if (what != 910) events.add(what + ":" + arg);
            }
        };
    }

    @Test
    public void lostRelayStopsInSecureModeOtherwiseReconnects() throws Exception {
        // Runs once with secure mode on and once with it off, each time with a fresh relay and a
        // newly bound service.
        for (boolean secure : new boolean[]{true, false}) {
            RelayStandIn relay = RelayStandIn.start();
            DmVpnService service = AndroidHost.bindVpnService();
            List<String> events = new CopyOnWriteArrayList<>();
            service.setListener(listener(events));
            // Emptied after setListener, so only events from this start are counted.
            events.clear();
            // secureMode is static and outlives this test, which is why it is set back to false
            // after the loop.
            VpnTunnel.secureMode = secure;
            service.start(relay.connector("Lost", "DE", 0), (byte) 1, true);
            await(() -> events.contains("4"));
            relay.close();
            // the next packet meets the closed port
            ShadowVpnServiceBuilder.device().write(ByteBuffer.wrap(new byte[20]));
            // In secure mode the test waits for status 6 and then stops the service itself.
            // Without secure mode, status 0 must arrive with no stop call.
            if (secure) {
                await(() -> events.contains("6"));
                service.stop();
            }
            await(() -> events.contains("0"));
            String all = events.toString();
            assertTrue(all, all.endsWith(secure ? "4, 6, 5, 0]" : "5, 0]"));
            // without secure mode: two more attempts before it gives up
            assertEquals(all, secure ? 1 : 3, Collections.frequency(events, "1"));
        }
        VpnTunnel.secureMode = false;
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Unlike TunnelTest.waitFor, it only sleeps and never runs the main looper: up to 400
        // waits of 25 ms, about 10 s.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }
}
