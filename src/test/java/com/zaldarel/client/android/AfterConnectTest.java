/*
 * Robolectric test of the start-up path with automatic connecting turned on. A RelayStandIn and a
 * DispatcherStandIn answer the app's requests, and preferences make the app refresh and connect
 * without any button press. The test then walks through the consent request, the connected state,
 * the update notice, the website opening and the ping text on the map, and ends by disconnecting.
 * The fields are assigned inside the test so tearDown can stop all three.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zaldarel.client.android.TunnelTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zaldarel.client.android.service.DmVpnService;
import com.zaldarel.client.android.ui.WorldMapImageView;
import com.zaldarel.stubs.AndroidHost;
import com.zaldarel.stubs.DispatcherStandIn;
import com.zaldarel.stubs.RelayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Refresh and connect at start, then the version check, the website and the ping on the map. */
@RunWith(RobolectricTestRunner.class)
public class AfterConnectTest {

    private RelayStandIn relay;
    private DispatcherStandIn dispatcher;
    private DmVpnService service;

    @After
    public void tearDown() {
        service.stop();
        dispatcher.close();
        relay.close();
    }

    @Test
    public void autoConnectAtStartChecksVersionOpensWebsiteAndShowsPing() throws Exception {
        relay = RelayStandIn.start();
        // The dispatcher gets the relay's public key and ports, so the connectors it hands out
        // point at this relay.
        dispatcher = DispatcherStandIn.start(relay.publicKey(), relay.udpPort(), relay.httpsPort());
        // A latest version newer than the app's makes the version check show the update notice.
        dispatcher.latestVersion = "0.9.0";
        // Settings are committed before the activity is built, because the start-up refresh and
        // connect read them during setup. The URLs point the host list and the version check at
        // the dispatcher.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("data_sync_rras", true).putBoolean("general_cas", true)
                .putString("account_rd", dispatcher.hostListUrl())
                .putString("general_versioncheckurl", dispatcher.versionUrl())
                .putBoolean("general_openwebsiteafterconnected", true)
                .putString("general_websitetoopenafterconnected", "example.org").commit();
        service = AndroidHost.bindVpnService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // no button pressed: the start-up refresh chains into the connect, which asks for consent
        IntentForResult[] consent = new IntentForResult[1];
        // The lambda stores the first started activity it finds, so later polls do not consume
        // further started activities.
        waitFor(() -> consent[0] != null || (consent[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // 100 is the request code of the VPN consent request.
        assertEquals(100, consent[0].requestCode);
        // Answering RESULT_OK acts as the user granting consent.
        shadowOf(activity).receiveResult(consent[0].intent, Activity.RESULT_OK, null);
        TextView state = activity.findViewById(R.id.textviewconnectedornot);
        waitFor(() -> activity.getString(R.string.vpn_is_connected).equals(state.getText().toString()));

        String update = activity.getString(R.string.pleaseupdatetothelatestversion);
        // The update notice is a custom toast whose text sits in R.id.textToShow.
        waitFor(() -> ShadowToast.showedCustomToast(update, R.id.textToShow));
        Intent view = null;
        // Drains every started activity and keeps the last ACTION_VIEW one, so other activities
        // started along the way do not matter.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            view = Intent.ACTION_VIEW.equals(i.getAction()) ? i : view;
        }
        assertEquals("http://example.org", view.getDataString());

        // the map's text is cleared; only the tunnel's ping report (after its keepalive) sets it again
        WorldMapImageView map = activity.findViewById(R.id.imageViewworldmap);
        // Clearing the field first proves that the next value comes from a new ping report, not
        // from earlier drawing.
        ReflectionHelpers.setField(map, "pingText", null);
        waitFor(() -> ReflectionHelpers.getField(map, "pingText") != null);
        String ping = ReflectionHelpers.getField(map, "pingText");
        // The ping text itself is the assertion message, so a failure shows what was drawn.
        assertTrue(ping, ping.startsWith(activity.getString(R.string.ping) + ": "));

        // Clicking the floating button while connected disconnects, which is what ends the test in
        // the not-connected state.
        activity.findViewById(R.id.floating_action_button).performClick();
        waitFor(() -> activity.getString(R.string.vpn_is_not_connected).equals(state.getText().toString()));
    }
}
