/*
 * Robolectric tests of the manual connector list on the second tab, which shows the connectors
 * stored in preferences, and of the cases where connect is refused. Each test saves connectors
 * made by a RelayStandIn, builds MainActivity, switches the ViewPager to page 1, and waits with
 * TunnelTest.waitFor until the list has the expected rows. Private helpers find a row by name, a
 * stored connector by name, the latest toast text and the activity's manualConnector field. Static
 * lists in ConnectorListFragment and RelayCache outlive an activity, so they are cleared around
 * each test.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zaldarel.client.android.TunnelTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.client.android.ui.ConnectorListFragment;
import com.zaldarel.client.android.ui.RelayCache;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.stubs.AndroidHost;
import com.zaldarel.stubs.RelayStandIn;
import com.zaldarel.util.time.SessionTicket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The manual list, and the connect refusals of both tabs. */
@RunWith(RobolectricTestRunner.class)
public class ManualListTest {

    private RelayStandIn relay;
    private SharedPreferences store;

    @Before
    public void setUp() throws Exception {
        relay = RelayStandIn.start();
        store = RuntimeEnvironment.getApplication().getSharedPreferences(PrefsStore.PREFS_NAME_STORE, 0);
        AndroidHost.bindVpnService();
        // static caches of the app: nothing of another test carries over
        ((List<?>) ReflectionHelpers.getStaticField(ConnectorListFragment.class, "CONNECTORS")).clear();
    }

    @After
    public void clearStaticCaches() {
        relay.close();
        ((List<?>) ReflectionHelpers.getStaticField(ConnectorListFragment.class, "CONNECTORS")).clear();
        // RelayCache is reset only here; setUp clears only the fragment's list.
        RelayCache.initialize(new ArrayList<>());
    }

    @Test
    public void selectChooseProtocolAndDelete() throws Exception {
        ServerConfig a = relay.connector("A", "DE", 0);
        a.setServerRecords(Collections.singletonList(a.getSelectedServer())); // knows only its own country
        a.setTcpEnabled(true);
        // TCP is aimed at the relay's udpPort number, so the later switch to TCP targets this
        // relay.
        a.setTcpPort(relay.udpPort());
        PrefsStore.saveRecentConnector(store, a);
        // Beta is saved second; the context menu step below relies on it being listed first.
        PrefsStore.saveRecentConnector(store, relay.connector("Beta", "JP", 0));
        MainActivity activity = manualTab(2);
        ListView list = activity.findViewById(R.id.vpnlist);

        // A holds a single server record, so after the refresh its record count must equal the
        // relay's exit count, which proves new records were saved.
        row(list, "A").findViewById(R.id.radioButtonselected).performClick();
        // the automatic exit relay refresh runs against the relay, saves and reloads the list
        waitFor(() -> saved("A").getServerRecords().size() == relay.exits.size()
                && activity.getString(R.string.exit_relays_refreshed).equals(toast()) && manual(activity) != null);
        // Only the refreshed connector is marked secure; Beta, untouched, is not.
        assertTrue(saved("A").isSecure());
        assertFalse(saved("Beta").isSecure());
        // The selected row becomes the activity's manualConnector.
        assertEquals("A", manual(activity).getServerName());

        Spinner protocols = row(list, "A").findViewById(R.id.spinner_protocolinrelays);
        protocols.setSelection(2); // UDP, TCP, HTTPS
        // Each spinner change is saved on its own. Waiting on the stored protocol proves the save
        // happened, not just the view change.
        waitFor(() -> saved("A").getProtocol() == Protocol.HTTPS);
        protocols.setSelection(1);
        waitFor(() -> saved("A").getProtocol() == Protocol.TCP);

        // context menu on position 0 (Beta, saved last, listed first)
        ReflectionHelpers.<ConnectorListFragment>getField(activity, "manualFragment").onContextItemSelected(new RoboMenuItem(R.id.delete_ac) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The menu info normally comes from a long press on a row; here it names position
                // 0 directly.
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
            }
        });
        // The deletion is confirmed by a toast before the list reloads.
        assertEquals(activity.getString(R.string.toast_delete_connector_succeeded), toast());
        // After the reload only A remains, and it is still the selected connector.
        waitFor(() -> list.getChildCount() == 1 && manual(activity) != null);
        assertNull(saved("Beta"));

        // The row's delete icon removes A without the context menu, which empties storage and
        // clears the selection.
        row(list, "A").findViewById(R.id.imageViewdeleterelay).performClick();
        waitFor(() -> list.getChildCount() == 0);
        assertTrue(PrefsStore.loadRecentConnectors(store).isEmpty());
        assertNull(manual(activity));
    }

    @Test
    public void twoReloadsInARowListEachConnectorOnce() throws Exception {
        PrefsStore.saveRecentConnector(store, relay.connector("A", "DE", 0));
        MainActivity activity = manualTab(1);
        ConnectorListFragment fragment = ReflectionHelpers.getField(activity, "manualFragment");
        // PausedExecutorService holds AsyncTask work until runAll, so the test decides when the
        // loads run.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // a refresh and a delete each reload the list; both loads end before either is shown
        fragment.fetchRelays();
        fragment.fetchRelays();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // One stored connector must still give one row after two overlapping loads.
        assertEquals(1, fragment.getConnectorCount());
    }

    @Test
    public void exitRelayRefreshEndingAfterTheScreenClosedIsStillSaved() throws Exception {
        ServerConfig a = relay.connector("A", "DE", 0);
        a.setServerRecords(Collections.singletonList(a.getSelectedServer()));
        PrefsStore.saveRecentConnector(store, a);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) screen.get().findViewById(R.id.container)).setCurrentItem(1);
        ListView list = screen.get().findViewById(R.id.vpnlist);
        waitFor(() -> list.getChildCount() == 1);
        ConnectorListFragment fragment = ReflectionHelpers.getField(screen.get(), "manualFragment");
        fragment.refreshRelays((ServerConfig) list.getAdapter().getItem(0), 500);
        // The screen is torn down right after the refresh starts, so the refresh ends with no
        // activity alive.
        screen.pause().stop().destroy();
        // Storage must still receive the new exit records.
        waitFor(() -> saved("A").getServerRecords().size() == relay.exits.size());
    }

    @Test
    public void manualConnectRefusedWithoutSelection() throws Exception {
        // With no rows, connect asks the user to add a connector.
        MainActivity activity = manualTab(0);
        View connect = activity.findViewById(R.id.floating_action_button);
        connect.performClick();
        assertEquals(activity.getString(R.string.toast_add_a_connector), toast());

        PrefsStore.saveRecentConnector(store, relay.connector("A", "DE", 0));
        PrefsStore.saveRecentConnector(store, relay.connector("Beta", "JP", 0));
        // fetchRelays reloads the list from storage after the saves.
        ReflectionHelpers.<ConnectorListFragment>getField(activity, "manualFragment").fetchRelays();
        ListView list = activity.findViewById(R.id.vpnlist);
        waitFor(() -> list.getChildCount() == 2);
        connect.performClick();
        // With rows but none selected, connect asks the user to pick one instead.
        assertEquals(activity.getString(R.string.toast_select_a_connector), toast());
        // The button stays usable and no VPN consent is requested.
        assertTrue(connect.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void automaticConnectRefusedWithTicketOlderThanADay() throws Exception {
        // The automatic tab's connectors are stored with saveConnectors, apart from the
        // saveRecentConnector entries of the manual list.
        PrefsStore.saveConnectors(store, new ServerConfig[]{relay.connector("R", "DE", 0)});
        SessionTicket ticket = new SessionTicket();
        // Created 25 × 3600 × 1000 = 90,000,000 ms ago, an hour over one day, while the expiry a
        // day ahead is still in the future.
        ticket.setCreationTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        ticket.setExpiryTime(System.currentTimeMillis() + 24 * 3600 * 1000L);
        PrefsStore.saveConfig(store, ticket);
        // read back: the refusal is the age check, not the missing ticket
        assertEquals(ticket.getCreatedTime(), PrefsStore.loadConfig(store).getCreatedTime());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.floating_action_button).performClick();
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The refusal comes only after consent, so the consent request is answered first.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal is shown as a dialog asking for the entry relay list to be refreshed.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.entry_relay_list_out_of_date_please_refresh_it), message.getText().toString());
        assertEquals(activity.getString(R.string.vpn_is_not_connected),
                ((TextView) activity.findViewById(R.id.textviewconnectedornot)).getText().toString());
        // After the refusal the VPN stays down and the button stays enabled for another try.
        assertTrue(!activity.isVpnConnected() && activity.findViewById(R.id.floating_action_button).isEnabled());
    }

    /**
     * Builds MainActivity, switches to page 1, and waits until the list has an adapter and exactly
     * rows children.
     */
    private MainActivity manualTab(int rows) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        ListView list = activity.findViewById(R.id.vpnlist);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows);
        return activity;
    }

    private static ServerConfig manual(MainActivity activity) {
        // Reads the private manualConnector field by reflection; null means nothing is selected.
        return ReflectionHelpers.getField(activity, "manualConnector");
    }

    private ServerConfig saved(String name) {
        // Looks up the stored connector by name straight from preferences, null when there is
        // none.
        return PrefsStore.loadRecentConnectors(store).stream().filter(c -> name.equals(c.getServerName())).findFirst().orElse(null);
    }

    private static View row(ListView list, String name) {
        // Only rows currently laid out as children of the list are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.textViewrelayname)).getText().toString())) return v;
        }
        throw new AssertionError("no row " + name);
    }

    private static String toast() {
        // Null when no toast has been shown yet, so waits that compare it with a message do not
        // throw.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow)).getText().toString();
    }
}
