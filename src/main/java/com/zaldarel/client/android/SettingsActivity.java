/*
 * Hosts a PreferenceFragment built from the preferences resource in the activity's content area,
 * and shows the stored account_e value as that entry's summary.
 */
package com.zaldarel.client.android;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The preference screen (res/xml/preferences.xml) for every key the app reads from the default
 * shared preferences.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the existing fragment, so adding it only on
		// a fresh start avoids a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}//onCreate

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			// The expiry date is written by the relay list refresh; it is shown, not edited.
			findPreference("account_e").setSummary(getPreferenceManager().getSharedPreferences().getString("account_e", ""));
		}//onCreate

	}//SettingsFragment

}//SettingsActivity
