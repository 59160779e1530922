/*
 * Builds the relay screen from a private preferences file. It reads the stored connectors, the
 * saved account and the session ticket, fills one spinner with entry relays and one with exit
 * servers, and shows either an introduction panel or the selection table depending on the stored
 * connector count. onCreateView runs setupSpinners, sets the provider label, then calls
 * updateIntroduction and showExpirationDate on the new view. The public update methods redo those
 * parts later against getView. setupSpinners fills the shared RelayCache before reading relays and
 * servers from it, and each spinner's listener swaps a flag image when its selection changes.
 */
package com.zaldarel.client.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldarel.client.android.ConnectorConfig;
import com.zaldarel.client.android.R;
import com.zaldarel.client.android.storage.CountryFlags;
import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;
import com.zaldarel.util.time.SessionTicket;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 *
 * Relays list screen.
 */
public class AutomaticRelayFragment extends BaseFragment implements Handler.Callback{

    /**
     * Created in onCreateView with this fragment as its callback.
     */
    private Handler handler;
    /**
     * Page position read from the "INDEX" argument in onCreate; stays -1 when the fragment has no
     * arguments.
     */
    private int pageIndex = -1;


    /**
     * Seeded with the clock; picks a relay or a server when no saved choice matches.
     */
    Random random = new Random(System.currentTimeMillis());

    /**
     * Writes the expiration label, a colon and the expiry date into the standard tab's text view.
     * The date uses the long format in the activity's configured locale. A null ticket leaves the
     * text unchanged. Any exception, such as one from a null view or a detached activity, is
     * printed rather than thrown.
     */
    private void showExpirationDate(SessionTicket sessionTicket, View view) {
        try {
            if (sessionTicket != null) {
                DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,
                                getActivity().getResources().getConfiguration().locale);
                String expirationDate = df.format(sessionTicket.getExpiryTime());
                String expirationLine = getString(R.string.expiration) + ": " + expirationDate;
                TextView textviewexpirationdate = view.findViewById(R.id.textviewexpirationdateinstandardtab);
                textviewexpirationdate.setText(expirationLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index i of the result names locations.get(i), and the spinner listeners rely on that shared
     * order. A Locale with an empty language and only the country code gives the country's name in
     * the default locale.
     */
    private String[] getCountryNames(List<ServerLocation> locations) {
        String [] names = new String[locations.size()];
        for (int i = 0; i<locations.size(); i++) {
            ServerLocation location = locations.get(i);
            names[i] = new Locale("", location.getCountryCode()).getDisplayCountry();
            // A nonzero region code indexes region_code_array and must lie within it. Example:
            // "us" with count 2 becomes the country name followed by " (" + array[2] + ")".
            if (location.getRegionCode() != 0)
                names[i] += " (" + getResources().getStringArray(R.array.region_code_array)[location.getRegionCode()] + ")";
        }
        return names;
    }

    /**
     * Stores the page index under "INDEX" so onCreate can read it back, including after the system
     * recreates the fragment.
     */
    public static AutomaticRelayFragment newInstance(int index) {
        AutomaticRelayFragment fragment = new AutomaticRelayFragment();
        Bundle args = new Bundle();
        args.putInt("INDEX", index);
        fragment.setArguments(args);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the introduction panel, with its HTML string rendered, when no connectors are stored;
     * otherwise it shows the relay table. A null view, as getView returns before creation, makes
     * this a no-op.
     */
    private void updateIntroduction(View view){
        if (view == null)
            return;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE); // to read connectorcount.

        if (PrefsStore.getConnectorCount(sharedPreferences) == 0) {
            view.findViewById(R.id.introductionlinearlayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tablelinearlayout).setVisibility(View.GONE);
            TextView textView =  (TextView) view.findViewById(R.id.automaticfragmentintroductiontextview);
            textView.setText(Html.fromHtml(getString(R.string.introduction)));
        }
        else {
            view.findViewById(R.id.introductionlinearlayout).setVisibility(View.GONE);
            view.findViewById(R.id.tablelinearlayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        handler = new Handler(this);
        View view = inflater.inflate(R.layout.fragment_automatic_relay, container, false);
        // The freshly inflated view is passed in because getView still returns null while
        // onCreateView runs.
        setupSpinners(view);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
        // May be null when nothing is saved, which showExpirationDate tolerates.
        SessionTicket sessionTicket = PrefsStore.loadConfig(sharedPreferences);

        // relay provider is read from the default preferences.
        String relayProvider = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("account_rp", null);
        if (relayProvider == null)
            relayProvider = getString(R.string.diamission_technologies); // if null.
        ((TextView) view.findViewById(R.id.textviewentryrelayprovider)).setText("(" + relayProvider + ")");

        updateIntroduction(view);

        View connectionTimeOutLinearLayoutView = view.findViewById(R.id.connectiontimeoutlinearlayout);
        // INVISIBLE hides the timeout row but keeps its space in the layout, unlike GONE.
        connectionTimeOutLinearLayoutView.setVisibility(View.INVISIBLE);
        showExpirationDate(sessionTicket, view);

        return view;
    }

    /**
     * Re-renders the expiration line on the current view. Without a view, getView is null and the
     * resulting exception is caught inside showExpirationDate.
     */
    public void updateExpirationDate(SessionTicket sessionTicket) {
        showExpirationDate(sessionTicket, getView());
    }

    /**
     * Rechecks the stored connector count; returns silently when no view exists.
     */
    public void refreshIntroduction() {
        updateIntroduction(getView());
    }

    /**
     * Puts the given text into the countdown view unchanged; call only while the fragment's view
     * exists.
     */
    public void showDisconnectTime(String mm_ss) {
        TextView disconnectTime = (TextView) getView().findViewById(R.id.texttimetodisconnect);
        disconnectTime.setText(mm_ss);
    }

    /**
     * Returns early, leaving the spinners empty, when the fragment is detached, root is null or no
     * connectors are stored. Otherwise it rebuilds RelayCache, fills the relay spinner with one
     * entry per distinct country and region, and selects the saved relay or a random one. It then
     * fills the server spinner from the first connector's server records and picks a server in the
     * order given below.
     */
    public void setupSpinners(final View root) {
        if (getActivity() == null)
            return;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE);
        ConnectorConfig connectorConfig =  PrefsStore.loadAccount(sharedPreferences);
        Spinner spinnerCountry;

        if (root == null)
            return;

         List<ServerConfig> connectors =  PrefsStore.loadConnectors(sharedPreferences);
         if (connectors == null || connectors.size() <= 0)
             return;

        // Must run before getCountries and getServerList, which return what this call built.
        RelayCache.initialize(connectors);
        ServerLocation selectedRelay = null;
        final List<ServerLocation> relays = RelayCache.getCountries();
        spinnerCountry = (Spinner) root.findViewById(R.id.spinner_relay);
        String [] items = getCountryNames(relays);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapter);

        if (connectorConfig != null) {
            // A saved account selects the relay whose country code and region code match its
            // relay's.
            for (int i = 0; i < relays.size(); i++) {
                // Country codes compare case-insensitively here, while the relay-based server
                // fallbacks below use exact equals.
                if (connectorConfig.getRelayCountryCode().equalsIgnoreCase(relays.get(i).getCountryCode())
                  && connectorConfig.getRelayRegionCode() == relays.get(i).getRegionCode()) {
                    spinnerCountry.setSelection(i);
                    selectedRelay = relays.get(i);
                    break;
                }
            }
        }
        // Reached without a saved account or when its relay is no longer listed. relays is
        // non-empty here because each stored connector adds at least its own key, so nextInt gets
        // a positive bound.
        if (selectedRelay == null) {
            int index = random.nextInt(relays.size());
            spinnerCountry.setSelection(index);
            selectedRelay = relays.get(index);
        }
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Indexes relays by spinner position, so the adapter items must keep the order of
                // relays.
                ServerLocation relay = relays.get(spinnerCountry.getSelectedItemPosition());
                CountryFlags.setFlag((ImageView) root.findViewById(R.id.relaycountryimage),
                        relay.getCountryCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Spinner spinnerServer;
        // Servers come from the first connector's records, whichever relay is selected.
        final List<ServerLocation> servers = RelayCache.getServerList();
        spinnerServer = (Spinner) root.findViewById(R.id.spinner_server);
        items = getCountryNames(servers);
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServer.setAdapter(adapter);
        boolean selected = false;
        // Server choice order: a saved exit country and region match, then the same country and
        // region as the chosen relay, then the same country only, then a random server.
        if (connectorConfig != null) {
            for (int i = 0; i < servers.size(); i++) {
                if (connectorConfig.getExitCountryCode().equalsIgnoreCase(servers.get(i).getCountryCode())
                        && connectorConfig.getExitRegionCode() == servers.get(i).getRegionCode()) {
                    spinnerServer.setSelection(i);
                    selected = true;
                    break;
                }
            }
        }
        if (!selected && selectedRelay != null) { // fall back to a server matching the selected relay's country and region
            for (int i = 0; i < servers.size(); i++) {
                // Exact equals, so a code that differs only in letter case does not match in this
                // fallback or the next.
                if (selectedRelay.getCountryCode().equals(servers.get(i).getCountryCode())
                        && selectedRelay.getRegionCode() == servers.get(i).getRegionCode()) {
                    spinnerServer.setSelection(i);
                    selected = true;
                    break;
                }
            }
        }
        if (!selected && selectedRelay != null) { // then to a server in the selected relay's country
            for (int i = 0; i < servers.size(); i++) {
                if (selectedRelay.getCountryCode().equals(servers.get(i).getCountryCode())) {
                    spinnerServer.setSelection(i);
                    selected = true;
                    break;
                }
            }
        }
        // Example: the saved exit is "de" with region 0 and is not listed, the relay is "us" with
        // region 1, and the only "us" server has region 0. The second loop fails and the third
        // selects that "us" server. With no country match a random index is used.
        if (!selected) {
            if (servers !=null && servers.size() > 0) {
                int index = random.nextInt(servers.size());
                spinnerServer.setSelection(index);
            }
        }
        spinnerServer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Indexes servers by spinner position; the adapter order must stay that of
                // servers.
                ServerLocation server = servers.get(spinnerServer.getSelectedItemPosition());
                CountryFlags.setFlag((ImageView) root.findViewById(R.id.servercountryimage),
                        server.getCountryCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments pageIndex keeps -1.
        if (getArguments() !=null) {
            pageIndex = getArguments().getInt("INDEX");
        }
    }

    /**
     * Returning false marks every message as not handled, so the Handler then runs its own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
