/*
 * Parses the connector JSON from the launching intent into a ServerConfig. It then fills text
 * views with the name, the home place, the exit server places and the enabled protocols, and waits
 * for a button. Save stores the already parsed connector through PrefsStore and reports RESULT_OK
 * so the caller can act on it. Cancel reports RESULT_CANCELED and stores nothing.
 */
package com.zaldarel.client.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zaldarel.client.android.storage.PrefsStore;
import com.zaldarel.config.ServerConfig;
import com.zaldarel.config.ServerLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a connector handed over by handleScannedCode under "ADAMAS_CONNECTOR" (its JSON). Save
 * puts it in the manual list and returns RESULT_OK; cancel returns without saving.
 */
public class ImportConnectorActivity extends BaseActivity {

	private ServerConfig connector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_connector);
		connector = ServerConfig.fromJsonString(getIntent().getStringExtra("ADAMAS_CONNECTOR"));
		((TextView) findViewById(R.id.import_connector_name)).setText(connector.getServerName());
		// The home place line stays blank when the connector carries no geo info.
		if (connector.getGeoInfo() != null) {
			((TextView) findViewById(R.id.import_connector_country)).setText(place(connector.getGeoInfo().getCountryCode(), connector.getGeoInfo().getRegionCode()));
		}
		List<String> servers = new ArrayList<String>();
		for (ServerLocation location : connector.getServerRecords()) {
			servers.add(place(location.getCountryCode(), location.getRegionCode()));
		}
		((TextView) findViewById(R.id.import_connector_servers)).setText(TextUtils.join("\n", servers));
		((TextView) findViewById(R.id.import_connector_protocols)).setText(TextUtils.join(", ", connector.getEnabledProtocols()));
		findViewById(R.id.import_connector_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the same parsed instance shown on screen, so what is stored is exactly
				// what was displayed.
				PrefsStore.saveRecentConnector(getSharedPreferences(PrefsStore.PREFS_NAME_STORE, MODE_PRIVATE), connector);
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.import_connector_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}//onCreate

	/**
	 * Country name, followed by the region's name when the region number is not 0 (as the manual
	 * list shows it).
	 */
	private String place(String countryCode, int region) {
		// A Locale with an empty language gives the country's display name in the device language;
		// a null code is replaced by an empty one first.
		String text = new Locale("", countryCode == null ? "" : countryCode).getDisplayCountry();
		if (region != 0) {
			// The region number indexes region_code_array directly, so region 3 shows element 3,
			// and 0 is kept to mean no region.
			text += " (" + getResources().getStringArray(R.array.region_code_array)[region] + ")";
		}
		return text;
	}//place

}//ImportConnectorActivity
