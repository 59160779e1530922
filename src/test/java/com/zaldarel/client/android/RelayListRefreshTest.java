/*
 * Checks the relay list refresh started from MainActivity's menu, against a DispatcherStandIn
 * started for each test with a new RSA public key and two fixed ports. The start helper seeds the
 * default preferences with the host list address and the account, binds the VPN service through
 * AndroidHost, and builds the activity. refreshUntil then keeps choosing the menu item and running
 * the main looper until a condition holds, whether on the spinners, the stored connectors or the
 * latest dialog. Results are read from the spinners, from the ADAMAS_CONNECTORS_2 preferences
 * through PrefsStore, and from the default preferences.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.client.android.ui.RelayCache;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.stubs.AndroidHost;
import com.zaldarel.stubs.DispatcherStandIn;
import com.zaldarel.util.time.SessionTicket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The relay list refresh from the menu against the dispatcher stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayListRefreshTest {

    private DispatcherStandIn dispatcher;

    @Before
    public void startDispatcher() throws Exception {
        // A 1024-bit RSA key pair is made for each test. Only its encoded public key goes to the
        // dispatcher, together with the port numbers 40001 and 40002.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        dispatcher = DispatcherStandIn.start(kpg.generateKeyPair().getPublic().getEncoded(), 40001, 40002);
    }

    @After
    public void stopDispatcher() {
        // Runs after every test, even a failing one, so each test starts with a dispatcher of its
        // own.
        dispatcher.close();
    }

    private MainActivity start(String hostList, String user) {
        // commit writes synchronously, so the activity built below already reads these account
        // values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account_rd", hostList).putString("account_u", user)
                .putString("account_p", DispatcherStandIn.PASSWORD).commit();
        AndroidHost.bindVpnService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Chooses refresh in the menu (again while a refresh still runs: ignored) until done holds. */
    private static void refreshUntil(MainActivity activity, BooleanSupplier done) throws Exception {
        // At most 300 rounds of about 50 ms, roughly 15 s, before the test fails. The looper is
        // idled before each check so that results posted to the main thread are applied first.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(activity).clickMenuItem(R.id.action_refreshrelaylist);
            // The sleep gives real time to work running outside the main looper, which idling the
            // looper alone does not advance.
            Thread.sleep(50);
        }
        throw new AssertionError("refresh did not finish");
    }

    private static String latestDialogText(Dialog previous) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog exists, or while the latest dialog is the one the caller
        // saw before. Callers can therefore wait for a newer dialog, and passing null accepts any
        // dialog.
        if (dialog == null || dialog == previous) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void refreshFromMenuFillsSpinnersAndSavesTicket() throws Exception {
        MainActivity activity = start(dispatcher.hostListUrl(), DispatcherStandIn.PREMIUM_USER);
        Spinner relays = activity.findViewById(R.id.spinner_relay);
        // The spinner has no adapter until a refresh has filled it, so the null check must come
        // before the count.
        refreshUntil(activity, () -> relays.getAdapter() != null && relays.getAdapter().getCount() > 0);

        // five places (us twice, de, jp, gb), and their five exit servers
        assertEquals(5, relays.getAdapter().getCount());
        assertEquals(5, ((Spinner) activity.findViewById(R.id.spinner_server)).getAdapter().getCount());
        // PrefsStore keeps the connectors and the session ticket in this private preferences file.
        android.content.SharedPreferences store = activity.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
        assertEquals(5, PrefsStore.getConnectorCount(store));
        SessionTicket ticket = PrefsStore.loadConfig(store);
        assertNotNull(ticket);
        assertFalse(ticket.isFresh());
        assertEquals(720, ticket.getMaxUses());
        assertTrue(ticket.getExpiryTime() > System.currentTimeMillis());
        // rdhp must hold the dispatcher's host list entry for CLIENT_VERSION, which shows that the
        // refresh stored it.
        assertEquals(dispatcher.hosts.get(DispatcherStandIn.CLIENT_VERSION), PreferenceManager.getDefaultSharedPreferences(activity).getString("rdhp", null));
    }

    @Test
    public void secondRefreshWithMoreCountriesReplacesTheLists() throws Exception {
        // Keeps a copy of the full relay list, then leaves only the DE relays so that the first
        // refresh yields a single country.
        List<ServerConfig> all = new ArrayList<>(dispatcher.relays);
        dispatcher.relays.removeIf(relay -> !relay.getGeoInfo().getCountryCode().equals("DE"));
        MainActivity activity = start(dispatcher.hostListUrl(), DispatcherStandIn.PREMIUM_USER);
        // the saved account selects a country and exit (GB) once the lists have them
        ConnectorConfig account = new ConnectorConfig();
        account.setRelayCountryCode("GB");
        account.setExitCountryCode("GB");
        // The account is saved before any refresh runs. GB is missing from the single-country list
        // and appears after the second refresh, where the selection must land on it.
        PrefsStore.saveAccount(activity.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE), account);
        Spinner relays = activity.findViewById(R.id.spinner_relay);
        refreshUntil(activity, () -> relays.getAdapter() != null && relays.getAdapter().getCount() == 1);

        dispatcher.relays.clear();
        dispatcher.relays.addAll(all);
        // Restoring every relay makes the next refresh yield five places. The adapter already
        // exists by now, so no null check is needed.
        refreshUntil(activity, () -> relays.getAdapter().getCount() == 5);
        // One more idle lets pending main-thread work, such as applying the spinner selection, run
        // before the selection is read.
        shadowOf(Looper.getMainLooper()).idle();
        // RelayCache.getCountries is indexed like the spinner, so the selected position maps back
        // to its country code.
        assertEquals("GB", RelayCache.getCountries().get(relays.getSelectedItemPosition()).getCountryCode());
    }

    @Test
    public void failureCodesShowTheirReason() throws Exception {
        MainActivity activity = start(dispatcher.hostListUrl(), DispatcherStandIn.WRONG_PASSWORD_USER);
        String[][] cases = {{DispatcherStandIn.WRONG_PASSWORD_USER, activity.getString(R.string.username_password_donotmatch)},
                {DispatcherStandIn.EXPIRED_USER, activity.getString(R.string.account_expired)},
                {DispatcherStandIn.INACTIVE_USER, activity.getString(R.string.account_notactivated)}};
        for (String[] c : cases) {
            // Each case changes only the user, and commit makes the change visible before the next
            // refresh reads it.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("account_u", c[0]).commit();
            // Remembering the dialog from before makes each case wait for a new dialog instead of
            // matching the one left by the previous case.
            Dialog previous = ShadowDialog.getLatestDialog();
            refreshUntil(activity, () -> latestDialogText(previous) != null);
            String text = latestDialogText(previous);
            // Every failure message starts with the common unsuccessful-refresh text and ends with
            // the reason for that user.
            assertTrue(text, text.startsWith(activity.getString(R.string.relays_are_refreshed_unsuccessfully)));
            assertTrue(text, text.endsWith(c[1]));
        }
        // No refresh in this test succeeded, so no connector was ever stored.
        assertEquals(0, PrefsStore.getConnectorCount(activity.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE)));
    }

    @Test
    public void hostListWithoutThisVersionAsksForUpdate() throws Exception {
        MainActivity activity = start(dispatcher.hostListUrlWithoutVersion(), DispatcherStandIn.FREE_USER);
        refreshUntil(activity, () -> latestDialogText(null) != null);
        assertEquals(activity.getString(R.string.yourtipasversionisnotsupportedpleaseupdatetothelatestversion),
                latestDialogText(null));
        // rdhp stays unset, so a host list without this client version is not saved.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(activity).getString("rdhp", null));
    }
}
