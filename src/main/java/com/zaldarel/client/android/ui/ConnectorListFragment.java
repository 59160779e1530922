/*
 * Shows the saved connectors as a list in which the user can pick one connector, choose its
 * protocol and exit server, delete it, or refresh its exit relays. Rows come from the shared
 * CONNECTORS list, which FetchRelaysTask rebuilds from the "ADAMAS_CONNECTORS_2" preferences;
 * ConnectorAdapter reads it by position and writes every row change back through saveConnector. A
 * refresh runs a UdpTunnel or HttpTunnel on a background thread guarded by refreshInProgress. The
 * tunnel's status codes reach connectorCallback, which posts them to handler, so handleMessage can
 * animate the refresh button and reload the list on the main thread. MainActivity is told the
 * current manual connector whenever a selected row is bound or toggled.
 */
package com.zaldarel.client.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldarel.client.Protocol;
import com.zaldarel.client.android.MainActivity;
import com.zaldarel.client.android.R;
import com.zaldarel.client.android.service.StatusListener;
import com.zaldarel.client.android.service.VpnTunnel;
import com.zaldarel.client.android.service.download.HttpTunnel;
import com.zaldarel.client.android.service.relay.UdpTunnel;
import com.zaldarel.client.android.storage.CountryFlags;
import com.zaldarel.client.android.storage.MessageType;
import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.client.android.storage.TimeFormatter;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;
import com.zaldarel.util.time.SessionTicket;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Handler.Callback so that status codes posted from the refresh thread are handled in
 * handleMessage on the thread that built handler in onCreateView.
 */
public class ConnectorListFragment extends BaseFragment implements Handler.Callback {
	/**
	 * Static, so the list is shared by every instance and kept across view recreation.
	 * FetchRelaysTask clears it on the calling thread and refills it on the main thread once loaded,
	 * and the adapter reads it directly.
	 */
	private static final List<ServerConfig> CONNECTORS = new LinkedList<>();
	private ListView listView;
	/**
	 * Stays -1 unless onCreate finds an "INDEX" argument; setMenuVisibility passes it to
	 * MainActivity.
	 */
	private int pageIndex = -1;
	/**
	 * Rebuilt in every onCreateView; connectorCallback posts each tunnel status through it.
	 */
	private Handler handler;
	/**
	 * Null until onCreateView; notifyAdapterChanged checks for that, updateAdapter does not.
	 */
	private ConnectorAdapter adapter = null;
	/** Kept so that a refresh ending after the screen is gone still saves its connector. */
	private Context appContext;
	/**
	 * Set just before a refresh runs its tunnel. It is saved and cleared when status 2 arrives,
	 * so only one connector can be pending at a time.
	 */
	private static ServerConfig refreshingConnector = null;
	/**
	 * Image of the row whose refresh was started last; handleMessage spins it on status 1 and
	 * stops it on 2 or 3.
	 */
	ImageView refreshButton = null;
	/**
	 * Static, so at most one refresh thread runs across all instances: refreshRelays claims it
	 * with compareAndSet and its thread's finally block releases it.
	 */
	static final AtomicBoolean refreshInProgress = new AtomicBoolean(false);
	/**
	 * Joins the localized expiration label and the ticket's expiry date, formatted in LONG style
	 * for the resources' configured locale rather than the default locale.
	 */
	private String formatExpiration(SessionTicket expectedSavedInstance) {
		String format = getString(R.string.expiration);
		java.text.DateFormat dateFormat = DateFormat.getDateInstance(
				DateFormat.LONG, getResources().getConfiguration().locale);
		String expirationTime = dateFormat.format(expectedSavedInstance.getExpiryTime());
		return format + ": " + expirationTime;
	}

	/**
	 * Reads the stored list when attached; when detached it returns an empty list, so a load that
	 * finishes after the screen is gone adds nothing from preferences.
	 */
	private List<ServerConfig> loadConnectors() {
		if (getActivity() != null) {
			return PrefsStore.loadRecentConnectors(getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE));
		} else return new LinkedList<>();
	}
	/**
	 * Goes through appContext rather than getActivity so it still works from the tunnel thread
	 * after detach; it needs onCreate to have run first.
	 */
	private void saveConnector(ServerConfig serverConfig) {
		PrefsStore.saveRecentConnectorEntry(appContext.getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE), serverConfig);
	}
	/**
	 * The index is stored under "INDEX", which onCreate reads back into pageIndex.
	 */
	public static ConnectorListFragment newInstance(int index) {
		ConnectorListFragment fragment = new ConnectorListFragment();
		Bundle args = new Bundle();
		args.putInt("INDEX", index);
		fragment.setArguments(args);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * position indexes CONNECTORS directly because getItemId returns the position; removeConnector
	 * then reloads the whole list.
	 */
	private void deleteConnector(final int position) {
		final ServerConfig config = CONNECTORS.get(position);
		removeConnector(config);
		showToast(getResources().getString(R.string.toast_delete_connector_succeeded), MessageType.info);
	}
	/**
	 * Handler and adapter are built anew for each view, but the fetch starts only when the shared
	 * list is empty, so a recreated view reuses the connectors loaded earlier.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		handler = new Handler(this);
		View view = inflater.inflate(R.layout.fragment_manual_relay, container, false);
		listView = view.findViewById(R.id.vpnlist);
		adapter = new ConnectorAdapter();
		if (listView != null) {
			listView.setAdapter(adapter);
			registerForContextMenu(listView);
			if (CONNECTORS.isEmpty())
				fetchRelays();
		}
		// Still empty at this point if a fetch just began, because the task fills the list only in
		// onPostExecute; the intro then stays visible until updateRelayViews switches it.
		if (CONNECTORS.isEmpty()) {
			view.findViewById(R.id.introduction2linearlayout).setVisibility(View.VISIBLE);
			TextView introductionTextView = view.findViewById(R.id.manualfragmentintroductiontextview);
			introductionTextView.setText(Html.fromHtml(getString(R.string.introduction2)));
			view.findViewById(R.id.linearlayoutjustaline).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.introduction2linearlayout).setVisibility(View.GONE);
			view.findViewById(R.id.linearlayoutjustaline).setVisibility(View.VISIBLE);
		}
		return view;
	}
	/**
	 * Runs on the tunnel's thread. On status 2 the pending connector is saved before the message
	 * is posted, so the reload in handleMessage reads the updated entry; every status becomes a
	 * message whose what is the code.
	 */
	final StatusListener connectorCallback = new StatusListener() {

		@Override
		public void onStatus(int status) {
			if (status == 2 && refreshingConnector != null) {
				saveConnector(refreshingConnector);
				refreshingConnector = null;
			}
			Message.obtain(handler, status, "").sendToTarget();
		}

		// Progress is not shown.
		@Override
		public void onProgress(int status, int percents) {
		}
	};
	/**
	 * If a refresh is already running, the call is dropped, not queued. A positive timeMillis
	 * delays the start, and an interrupted sleep just goes on. Only UDP and HTTPS build a tunnel;
	 * for any other protocol the thread ends without posting a status, so the button is never
	 * animated.
	 */
	public void refreshRelays(ServerConfig connector, int timeMillis) {
		if (refreshInProgress.compareAndSet(false, true)) {

			new Thread() {
				@Override
				public void run() {
					try {
						if (timeMillis > 0) {
							try {
								Thread.sleep(timeMillis);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						System.out.println("Refreshing relays ......");
						VpnTunnel tunnelService = null;
						if (connector.getProtocol() == Protocol.UDP) {
							tunnelService = new UdpTunnel(connector);
						} else if (connector.getProtocol() == Protocol.HTTPS) {
							tunnelService = new HttpTunnel(connector, true);
						}
						if (tunnelService != null) {
							tunnelService.setListener(connectorCallback);
							// Assigned before run() so it is already in place for any status 2
							// reported from here on.
							refreshingConnector = connector;
							// run() is called directly, so the tunnel works on this background
							// thread and the flag stays set until it returns.
							tunnelService.run();
						} else {
							refreshInProgress.set(false);
						}
					} finally {
						// Releases the flag even when the tunnel throws.
						refreshInProgress.set(false);
					}
				}
			}.start();
		}
	}
	/**
	 * Deletes by server name, clears MainActivity's manual connector and reloads; it needs an
	 * attached activity and returns true every time.
	 */
	public boolean removeConnector(ServerConfig connector) {
		PrefsStore.removeRecentConnector(getActivity().getSharedPreferences("ADAMAS_CONNECTORS_2", Context.MODE_PRIVATE), connector.getServerName());
		((MainActivity) getActivity()).setManualConnector(null);
		fetchRelays();
		return true;
	}
	/**
	 * Needs onCreateView to have run, since adapter is not null-checked here.
	 */
	public void updateAdapter() {
		adapter.notifyDataSetChanged();
	}
	/**
	 * The task constructor clears the list synchronously. The URL array must hold at least one
	 * entry, since loadInBackground reads urls[0].
	 */
	public void fetchRelays() {
		FetchRelaysTask fetchRelaysTask = new FetchRelaysTask();
		try {
			fetchRelaysTask.execute(new URL[]{new URL("http://www.nowhere.com/")});
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads zero while a reload is under way, because the task constructor empties the shared
	 * list.
	 */
	public int getConnectorCount() {
		return CONNECTORS.size();
	}
	public void notifyAdapterChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	/**
	 * Only the delete item is handled here; info.position refers to the long-pressed row of the
	 * list registered in onCreateView.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();
		if (itemId != R.id.delete_ac)
			return super.onContextItemSelected(item);
		deleteConnector(info.position);
		return true;
	}

	/**
	 * Uses menu visibility as the signal that this page is now shown and reports pageIndex to
	 * MainActivity.
	 */
	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		if (visible) {
			((MainActivity) getActivity()).onPageStateChanged(pageIndex);
		}
	}
	/**
	 * appContext is captured here so that saveConnector keeps working after the activity goes
	 * away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getActivity().getApplicationContext();
		if (getArguments() != null) {
			pageIndex = getArguments().getInt("INDEX");
		}
	}
	/**
	 * what carries the status code from connectorCallback and obj is always empty. Code 1 starts
	 * the spin, 2 stops it, reloads and reports success, and 3 stops it and reports failure; the
	 * reload and messages are skipped when detached.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		String message = (String) msg.obj;
		if(msg.what == 1) {
			if (refreshButton != null) {
				// A 3600-degree turn over 5000 ms is ten turns every five seconds, two per second,
				// pivoting on the view's centre, and it repeats until a status 2 or 3 clears it.
				RotateAnimation anim = new RotateAnimation(0, 3600, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setRepeatCount(Animation.INFINITE);
				anim.setDuration(5000);
				refreshButton.startAnimation(anim);
			}
		}
		if(msg.what==2) {
			if(refreshButton!=null) {
				refreshButton.clearAnimation();
			}
			if(getActivity()!=null) {
				// The reload picks up the connector that connectorCallback saved before it sent
				// this message.
				fetchRelays();
				((MainActivity)getActivity()).showMessage(getString(R.string.exit_relays_refreshed), MessageType.info);
			}
		}
		if(msg.what==3) {
			if(refreshButton!=null) {
				refreshButton.clearAnimation();
			}
			if(getActivity()!=null)
				((MainActivity)getActivity()).showMessage(getString(R.string.exit_relays_refresh_failed), MessageType.error);
		}
		return true;
	}
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		getActivity().getMenuInflater().inflate( R.menu.menu_connector, contextMenu);
	}
	/**
	 * Nothing is released here, so CONNECTORS and the refresh flag outlive the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	/**
	 * The constructor runs on the calling thread and empties the shared list. The background step
	 * fills the private loaded list, and onPostExecute copies it over on the main thread. Build it
	 * only while attached, since the constructor casts getActivity and uses adapter.
	 */
	private class FetchRelaysTask extends AsyncTask<URL, Integer, Long> {
		/**
		 * Private to each task, so overlapping loads do not mix their entries before
		 * onPostExecute.
		 */
		private final List<ServerConfig> loaded = new ArrayList<>();
		FetchRelaysTask() {
			ConnectorListFragment.CONNECTORS.clear();
			((MainActivity)getActivity()).setManualConnector(null);
			adapter.notifyDataSetChanged();
		}
		@Override
		protected Long doInBackground(URL... urls) {
			return loadInBackground(urls);
		}
		private List<ServerConfig> fetchRemoteConnectors(URL httpsPipeURL) {
			List<ServerConfig> connectors = new ArrayList<>();
			return connectors;
		}

		/**
		 * Progress 1 goes to the empty onProgressChanged hook. Remote entries come before stored
		 * ones, and the fixed result of 100 goes only to updateRelayViews, which does not read it.
		 */
		protected Long loadInBackground(URL... urls) {
			publishProgress(1);
			loaded.addAll(fetchRemoteConnectors(urls[0]));
			// getActivity is checked from the background thread, so a load that finishes after
			// detach yields only the remote entries.
			loaded.addAll(loadConnectors());
			return 100L;
		}
		@Override
		protected void onPostExecute(Long result) {
			// A later reload may have started meanwhile: the list holds only this load.
			CONNECTORS.clear();
			CONNECTORS.addAll(loaded);
			updateRelayViews(result);
		}
		/**
		 * Toggles the intro panel only while the view exists, but it always notifies the adapter.
		 */
		protected void updateRelayViews(Long result) {
			if (getView() != null && getView().findViewById(R.id.introduction2linearlayout) != null) {
				if (CONNECTORS.isEmpty()) {
					getView().findViewById(R.id.introduction2linearlayout).setVisibility(View.VISIBLE);
					TextView introductionTextView = getView().findViewById(R.id.manualfragmentintroductiontextview);
					introductionTextView.setText(Html.fromHtml(getString(R.string.introduction2)));
					getView().findViewById(R.id.linearlayoutjustaline).setVisibility(View.GONE);
				} else {
					getView().findViewById(R.id.introduction2linearlayout).setVisibility(View.GONE);
					getView().findViewById(R.id.linearlayoutjustaline).setVisibility(View.VISIBLE);
				}
			}
			adapter.notifyDataSetChanged();
		}
		@Override
		protected void onProgressUpdate(Integer[] values) {
			onProgressChanged(values);
		}
		protected void onProgressChanged(Integer[] progress) {
		}
	}
	/**
	 * Reads CONNECTORS live, so each position is an index into the shared list at bind time.
	 */
	class ConnectorAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return CONNECTORS.size();
		}
		@Override
		public Object getItem(int position) {
			return CONNECTORS.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The first pass counts the protocols that are enabled with a port above zero, to size the
		 * array; the second fills it in the order UDP, TCP, HTTP, HTTPS. Both passes must test the
		 * same conditions, or the array gets a null slot or overflows. Example: UDP on port 443,
		 * TCP enabled on port 0, HTTPS on 443 gives a count of 2 and items {"UDP","HTTPS"}.
		 */
		private void bindConnectorView(final ServerConfig connector, View view) {
			int protocolCount = 0;
			if (connector.isTcpEnabled() && connector.getTcpPort() > 0)
				protocolCount = protocolCount + 1;
			if (connector.isUdpEnabled() && connector.getUdpPort() > 0)
				protocolCount = protocolCount + 1;
			if (connector.isHttpEnabled() && connector.getHttpPort() > 0)
				protocolCount = protocolCount + 1;
			if (connector.isHttpsEnabled() && connector.getHttpsPort() > 0)
				protocolCount = protocolCount + 1;
			String[] items = new String[protocolCount];
			int protocolIndex = 0;
			if (connector.isUdpEnabled() && connector.getUdpPort() > 0)
				items[protocolIndex++] = "UDP";
			if (connector.isTcpEnabled() && connector.getTcpPort() > 0)
				items[protocolIndex++] = "TCP";
			if (connector.isHttpEnabled() && connector.getHttpPort() > 0)
				items[protocolIndex++] = "HTTP";
			if (connector.isHttpsEnabled() && connector.getHttpsPort() > 0)
				items[protocolIndex++] = "HTTPS";
			ArrayAdapter<String> protocolAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
			protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final Spinner protocolSpinner = view.findViewById(R.id.spinner_protocolinrelays);
			protocolSpinner.setAdapter(protocolAdapter);
			// A stored protocol selects its entry by case-insensitive name, and with no match the
			// spinner stays on its first entry. A null protocol gets the first usable one in the
			// order UDP, TCP, HTTP, HTTPS, but it is only set in memory here; saving happens in
			// the listener.
			Protocol preferredProtocol = connector.getProtocol();
			if (preferredProtocol != null) {
				for (int i = 0; i < items.length; i++) {
					if (items[i].equalsIgnoreCase(preferredProtocol.name()))
						protocolSpinner.setSelection(i);
				}
			} else {
				if (connector.isUdpEnabled() && connector.getUdpPort() > 0)
					connector.setProtocol(Protocol.UDP);
				else if(connector.isTcpEnabled() && connector.getTcpPort() > 0)
					connector.setProtocol(Protocol.TCP);
				else if(connector.isHttpEnabled() && connector.getHttpPort() > 0)
					connector.setProtocol(Protocol.HTTP);
				else if(connector.isHttpsEnabled() && connector.getHttpsPort() > 0)
					connector.setProtocol(Protocol.HTTPS);
			}
			// The label starts as UDP, and Protocol.valueOf replaces it whenever the label names a
			// constant. An IllegalArgumentException keeps the earlier choice, and the result is
			// saved at once.
			protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
					String selectedItem = protocolSpinner.getSelectedItem().toString();
					Protocol protocolToSelect = Protocol.UDP;
					if ("UDP".equals(selectedItem))
						protocolToSelect = Protocol.UDP;
					else if ("HTTPS".equals(selectedItem))
						protocolToSelect = Protocol.HTTPS;
					try {
						protocolToSelect = Protocol.valueOf(selectedItem);
					} catch (IllegalArgumentException iae) {
					}
					connector.setProtocol(protocolToSelect);
					saveConnector(connector);
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			// A Locale with an empty language gives the country's display name in the default
			// locale. A non-zero region code adds the label from region_code_array at that index,
			// so codes must fall inside the array.
			Locale relayLocale = new Locale("",connector.getGeoInfo().getCountryCode());
			String relayCountryName = relayLocale.getDisplayCountry();
			int regionCode = connector.getGeoInfo().getRegionCode();
			if(regionCode!=0)
				relayCountryName += " ("+getResources().getStringArray(R.array.region_code_array)[regionCode]+")";
			((TextView) view.findViewById(R.id.textviewrelaycountry)).setText(relayCountryName);
			// The three arrays share the spinner's indexing, so the listener can rebuild a
			// ServerLocation from the chosen position.
			final List<ServerLocation> serverLocations = connector.getServerRecords();
			String[] servers = new String[connector.getServerRecords().size()];
			final String[] serverCountries = new String[connector.getServerRecords().size()];
			final int[] serverRegions = new int[connector.getServerRecords().size()];
			for(int i = 0; i < serverLocations.size(); i++) {
				Locale serverLocale = new Locale("",serverLocations.get(i).getCountryCode());
				String serverCountryName  = serverLocale.getDisplayCountry();
				servers[i] = serverCountryName;
				serverCountries[i] = serverLocations.get(i).getCountryCode();
				int serverRegion = serverLocations.get(i).getRegionCode();
				serverRegions[i] = serverRegion;
				if(serverRegion!=0)
					servers[i] += " ("+getResources().getStringArray(R.array.region_code_array)[serverRegion]+")";
			}
			ArrayAdapter<String> simpleAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_spinner_item, servers);
			simpleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final Spinner serverSpinner = view.findViewById(R.id.spinner_serverinrelays);
			serverSpinner.setAdapter(simpleAdapter);
			// Restores the selection by matching the country, ignoring case, and the region; the
			// loop does not stop, so the last match wins.
			ServerLocation savedServer = connector.getSelectedServer();
			if(savedServer!=null){
				for (int i = 0; i < serverCountries.length; i++) {
					if (serverCountries[i].equalsIgnoreCase(savedServer.getCountryCode()) && serverRegions[i] == savedServer.getRegionCode())
						serverSpinner.setSelection(i);
				}
			}
			// Stores a new ServerLocation holding only the country and region, saves the
			// connector, and redraws the server flag in the row passed to bindConnectorView.
			serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
					String selectedvalstring = serverSpinner.getSelectedItem().toString();
					ServerLocation selectedServer = new ServerLocation();
					selectedServer.setCountryCode(serverCountries[position]);
					selectedServer.setRegionCode(serverRegions[position]);
					connector.setSelectedServer(selectedServer);
					saveConnector(connector);
					CountryFlags.setFlag((ImageView) view.findViewById(R.id.servercountryimage), selectedServer.getCountryCode());
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});

		}
		/**
		 * Recycled rows are rebound in full: every visibility and listener is set again, so a
		 * reused view acts on the connector now at position. isSecure marks the selected row,
		 * which shows its detail rows and delete icon and is pushed to MainActivity.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listview_item_connector_instance, parent, false);
			}
			final ServerConfig connector = CONNECTORS.get(position);
			final View root = convertView;

			((RadioButton)root.findViewById(R.id.radioButtonselected)).setChecked(connector.isSecure());
			if(connector.isSecure()) {
				((MainActivity) getActivity()).setManualConnector(connector);
				root.findViewById(R.id.tablerowexitrelay).setVisibility(View.VISIBLE);
				root.findViewById(R.id.tablerowprotocol).setVisibility(View.VISIBLE);
				root.findViewById(R.id.tablerowexpiredate).setVisibility(View.VISIBLE);
				((TextView) root.findViewById(R.id.textviewexpirationdate)).setText(formatExpiration(connector.getCredentials()));
				root.findViewById(R.id.imageViewdeleterelay).setVisibility(View.VISIBLE);
				root.findViewById(R.id.imageViewdeleterelay).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						removeConnector(connector);
					}
				});
			} else {
				root.findViewById(R.id.tablerowexitrelay).setVisibility(View.GONE);
				root.findViewById(R.id.tablerowprotocol).setVisibility(View.GONE);
				root.findViewById(R.id.tablerowexpiredate).setVisibility(View.GONE);
				root.findViewById(R.id.imageViewdeleterelay).setVisibility(View.INVISIBLE);
			}

			// Clicking a selected row deselects and saves it. Otherwise every other selected
			// connector is deselected and saved before this one is selected, so at most one stays
			// selected. The list is then redrawn and MainActivity is updated to match.
			root.findViewById(R.id.radioButtonselected).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ServerConfig item = connector;
					if(item.isSecure()) {
						item.setSecure(false);
						saveConnector(item);
					} else {
						for(ServerConfig server: CONNECTORS) {
							if(server.isSecure()) {
								server.setSecure(false);
								saveConnector(server);
							}
						}
						item.setSecure(true);
						saveConnector(item);
						// Refresh when no exit relays are known beyond the relay's own country
						if(item.getServerRecords()==null || item.getSelectedServer()==null || item.getServerRecords().size()==0 || (item.getServerRecords().size()==1 && Objects.equals(item.getGeoInfo().getCountryCode(), item.getSelectedServer().getCountryCode()))) {
							// Example: a relay in DE whose only record is its DE server triggers a
							// refresh; a single NL record, or two records, does not.
							refreshButton = (ImageView) root.findViewById(R.id.refreshexitrelaybutton);
							refreshRelays(item, 0);
						}
					}
					adapter.notifyDataSetChanged();
					if (item.isSecure()) {
						if(item instanceof ServerConfig)
							((MainActivity) getActivity()).setManualConnector(item);
					} else
						((MainActivity) getActivity()).setManualConnector(null);
				}
			});
			// Remembers this row's image so the status messages animate the right button.
			root.findViewById(R.id.refreshexitrelaybutton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					refreshButton = (ImageView) root.findViewById(R.id.refreshexitrelaybutton);
					refreshRelays(connector, 0);
				}
			});
			CountryFlags.setFlag((ImageView) root.findViewById(R.id.relaycountryimage), connector.getGeoInfo().getCountryCode());
			((TextView) root.findViewById(R.id.textViewrelayname)).setText(connector.getServerName());
			bindConnectorView(connector, root);


			// The timeout rows are hidden by default and shown only for the row whose name matches
			// MainActivity's selected connector while the VPN is connected and the service and
			// credentials exist.
			TextView texviewtimetodisconnect = root.findViewById(R.id.texviewtimetodisconnect);
			View tablerowtimeout= root.findViewById(R.id.tablerowtimeout);
			View tablerowtimeoutlabel= root.findViewById(R.id.tablerowtimeoutlabel);
			tablerowtimeout.setVisibility(View.GONE);
			tablerowtimeoutlabel.setVisibility(View.GONE);
			if(((MainActivity) getActivity()).isVpnConnected() && ((MainActivity) getActivity()).getSelectedConnector()!=null) {
				ServerConfig server = ((MainActivity) getActivity()).getSelectedConnector();
				if (server.getServerName() != null && server.getServerName().equals(connector.getServerName()) && ((MainActivity) getActivity()).getVpnService() != null && server.getCredentials()!=null) {
					tablerowtimeout.setVisibility(View.VISIBLE);
					tablerowtimeoutlabel.setVisibility(View.VISIBLE);
					// Time left is the start time plus maxUses minutes, minus now. Example:
					// maxUses 30 and a start 10 minutes ago gives 1,200,000 ms, which is 1200 s.
					long timeLeftInMilisec = (((MainActivity) getActivity()).getVpnService().getStartTime() + server.getCredentials().getMaxUses() * 60 * 1000L - System.currentTimeMillis());
					int timeLeftInSec = (int) (timeLeftInMilisec / 1000);
					// Zero or negative time shows "00:00:00".
					texviewtimetodisconnect.setText(timeLeftInSec>0?TimeFormatter.formatDuration(timeLeftInSec):"00:00:00");
				}
			}


			return convertView;
		}
	}
}
