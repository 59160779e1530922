/*
 * Runs MainActivity's automatic and manual connects, disconnects and exit relay refresh end to
 * end, against a RelayStandIn and a DispatcherStandIn built from the relay's key and ports. setUp
 * points the app's preferences at the dispatcher, binds DmVpnService and empties
 * ConnectorListFragment's static connector list; tearDown stops the service before closing both
 * servers. connectEchoDisconnect presses the connect button, answers the VPN consent and writes an
 * IPv4 UDP packet into ShadowVpnServiceBuilder's device. It expects the identical bytes back and
 * then disconnects. waitFor advances the main looper's clock and real time together, and other
 * app-level tests in this package use it too.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.client.android.ui.ConnectorListFragment;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;
import com.zaldarel.stubs.AndroidHost;
import com.zaldarel.stubs.DispatcherStandIn;
import com.zaldarel.stubs.RelayStandIn;
import com.zaldarel.stubs.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Automatic and manual connects, disconnect and the exit relay refresh against the relay stand-in: tunnels up, a packet echoed, down. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    private RelayStandIn relay;
    private DispatcherStandIn dispatcher;
    private DmVpnService service;
    private SharedPreferences store;

    @Before
    public void setUp() throws Exception {
        relay = RelayStandIn.start();
        dispatcher = DispatcherStandIn.start(relay.publicKey(), relay.udpPort(), relay.httpsPort());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account_rd", dispatcher.hostListUrl())
                .putString("general_versioncheckurl", dispatcher.versionUrl()).commit();
        // The same preferences file that PrefsStore writes recent connectors to and that the
        // manual tab loads its rows from.
        store = RuntimeEnvironment.getApplication().getSharedPreferences(PrefsStore.PREFS_NAME_STORE, 0);
        service = AndroidHost.bindVpnService();
        // the manual list is a static cache of the app: none of another test's connectors carries over
        ((List<?>) ReflectionHelpers.getStaticField(ConnectorListFragment.class, "CONNECTORS")).clear();
    }

    @After
    public void tearDown() {
        // The service is stopped first, so no tunnel is left running against a relay that has
        // already closed.
        service.stop();
        dispatcher.close();
        relay.close();
    }

    @Test
    public void automaticRelayConnectsEchoesAndDisconnects() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu refresh fills the relay spinner from the dispatcher, and the automatic connect
        // below needs at least one entry there.
        shadowOf(activity).clickMenuItem(R.id.action_refreshrelaylist);
        Spinner relays = activity.findViewById(R.id.spinner_relay);
        waitFor(() -> relays.getAdapter() != null && relays.getAdapter().getCount() > 0);
        connectEchoDisconnect(activity);
        assertTrue(service.getProfile().isAutoSelect());
    }

    @Test
    public void manualConnectorOverUdp() throws Exception {
        selected(Protocol.UDP);
        connectEchoDisconnect(manualTab());
        assertEquals(Protocol.UDP, service.getProfile().getProtocol());
    }

    @Test
    public void manualConnectorOverHttpsWithTls() throws Exception {
        // Turned on before any activity is built, so the HTTPS connect runs with double encryption
        // enabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("security_double_encryption", true).commit();
        selected(Protocol.HTTPS);
        connectEchoDisconnect(manualTab());
        assertEquals(Protocol.HTTPS, service.getProfile().getProtocol());
    }

    @Test
    public void manualConnectorOverTcpStopsAndCanBeRetriedOverUdp() throws Exception {
        ServerConfig connector = selected(Protocol.TCP);
        // TCP is pointed at the relay's UDP port and the connector saved again. The manual list
        // still shows one row, which manualTab waits for.
        connector.setTcpEnabled(true);
        connector.setTcpPort(relay.udpPort());
        PrefsStore.saveRecentConnector(store, connector);
        MainActivity activity = manualTab();
        activity.findViewById(R.id.floating_action_button).performClick();
        // The connect button asks for VPN consent by starting an activity for a result. Replying
        // RESULT_OK lets the start go on.
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // no tunnel carries TCP: the start ends as stopped
        AtomicBoolean connecting = ReflectionHelpers.getStaticField(MainActivity.class, "connectingFlag");
        waitFor(() -> service.getProfile() != null && !connecting.get());
        assertEquals(Protocol.TCP, service.getProfile().getProtocol());

        // Changing the activity's own manualConnector to UDP retries the same row without saving
        // it again.
        ReflectionHelpers.<ServerConfig>getField(activity, "manualConnector").setProtocol(Protocol.UDP);
        connectEchoDisconnect(activity);
    }

    @Test
    public void exitRelayRefreshStoresTheRelaysList() throws Exception {
        ServerConfig connector = selected(Protocol.UDP);
        // Trimming the records down to the selected server means their count can only reach
        // relay.exits.size() through the refresh.
        connector.setServerRecords(Collections.singletonList(connector.getSelectedServer()));
        PrefsStore.saveRecentConnector(store, connector);
        MainActivity activity = manualTab();
        ListView list = activity.findViewById(R.id.vpnlist);
        list.getChildAt(0).findViewById(R.id.refreshexitrelaybutton).performClick();
        waitFor(() -> PrefsStore.loadRecentConnectors(store).get(0).getServerRecords().size() == relay.exits.size());
        // Index 2 is the third exit record; its country and region must match the relay's exit
        // list.
        ServerLocation last = PrefsStore.loadRecentConnectors(store).get(0).getServerRecords().get(2);
        assertEquals("US", last.getCountryCode());
        assertEquals(2, last.getRegionCode());
        assertEquals(activity.getString(R.string.exit_relays_refreshed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow)).getText().toString());
    }

    /** A connector of the relay, saved as the selected row of the manual list. */
    private ServerConfig selected(Protocol protocol) {
        // Saved before any activity is built, so the manual list loads it as a row.
        ServerConfig connector = relay.connector("Own relay", "DE", 0);
        connector.setProtocol(protocol);
        connector.setSecure(true);
        PrefsStore.saveRecentConnector(store, connector);
        return connector;
    }

    private MainActivity manualTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        ListView list = activity.findViewById(R.id.vpnlist);
        // Exactly one row is expected, which holds only because setUp clears the static list left
        // by earlier tests.
        waitFor(() -> list.getChildCount() == 1);
        return activity;
    }

    /** Connect button, VPN consent answered, a packet through the tunnel and back, connect button again. */
    private void connectEchoDisconnect(MainActivity activity) throws Exception {
        TextView state = activity.findViewById(R.id.textviewconnectedornot);
        activity.findViewById(R.id.floating_action_button).performClick();
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        waitFor(() -> activity.getString(R.string.vpn_is_connected).equals(state.getText().toString()));

        // The packet goes into the device side of the tunnel and must come back unchanged. The 5 s
        // socket timeout turns a lost echo into a failure instead of a hang.
        byte[] packet = ipv4Udp("echo through the tunnel");
        DatagramChannel device = ShadowVpnServiceBuilder.device();
        device.write(ByteBuffer.wrap(packet));
        DatagramPacket back = new DatagramPacket(new byte[2048], 2048);
        device.socket().setSoTimeout(5000);
        device.socket().receive(back);
        assertArrayEquals(packet, Arrays.copyOf(back.getData(), back.getLength()));

        activity.findViewById(R.id.floating_action_button).performClick();
        waitFor(() -> activity.getString(R.string.vpn_is_not_connected).equals(state.getText().toString()));
        // Besides the status text, the activity itself must report that the VPN is down.
        assertTrue(!activity.isVpnConnected());
    }

    /** An IPv4 UDP packet from the interface's address. */
    private static byte[] ipv4Udp(String payload) {
        byte[] data = payload.getBytes();
        // 28 bytes of headers come first: a 20-byte IPv4 header without options and an 8-byte UDP
        // header. For example, the 23-byte payload used above gives a 51-byte packet.
        ByteBuffer b = ByteBuffer.allocate(28 + data.length);
        // IPv4 version 4 with a header length of 5 words, the total length, zero identification
        // and flags, TTL 64, protocol 17 (UDP) and a zero header checksum.
        b.put((byte) 0x45).put((byte) 0).putShort((short) b.capacity()).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0);
        // Source address, then destination address.
        b.put(new byte[]{10, (byte) 137, (byte) 231, 108}).put(new byte[]{(byte) 192, 0, 2, 1});
        // Source port 40000 and destination port 7, then the UDP length (8 plus the payload), then
        // a zero checksum, which UDP over IPv4 reads as no checksum, and finally the payload.
        b.putShort((short) 40000).putShort((short) 7).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        return b.array();
    }

    /** Runs the main looper and its clock until the condition holds; shared by the app-level tests. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // the clock moves on too, so that layout passes and delayed messages run
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // Both clocks move. Delayed messages need the looper's clock, and other threads need
            // real time. Up to 400 rounds of 25 ms gives about 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // A last idle applies whatever the final round posted. The assertion then fails if the
        // condition never held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        assertTrue(condition.getAsBoolean());
    }
}
