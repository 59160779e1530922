/*
 * Builds SettingsActivity under Robolectric and checks its preference fragment against the default
 * shared preferences. Each key in the defaults map must exist as a preference in the fragment. Its
 * stored value must also equal the value listed beside it, which shows that opening the screen
 * writes those defaults. A value put under account_e before the start must come back as that
 * preference's summary, and general_versioncheckurl must exist.
 */
package com.zaldarel.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsEveryKeyWithTheDefaultItsReaderUses() {
        // Written before the activity is built, so the fragment can show this stored value as the
        // summary.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("account_e", "Jan 2, 2030").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the fragment transaction finish before findFragmentById looks in
        // android.R.id.content.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // LinkedHashMap keeps insertion order, so the keys are checked, and any failure reported,
        // in the order listed.
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("general_cas", false);
        defaults.put("general_openwebsiteafterconnected", false);
        defaults.put("general_websitetoopenafterconnected", activity.getString(R.string.url_home));
        defaults.put("data_sync_rras", false);
        defaults.put("security_keep_connection_when_network_changes", true);
        defaults.put("security_double_encryption", false);
        defaults.put("security_enc", "1");
        defaults.put("account_rd", "https://raw.githubusercontent.com/example-org/dispatcher/master/rd-hosts.txt");
        defaults.put("account_u", "free@vpn.example");
        defaults.put("account_p", "free");
        defaults.put("account_rp", activity.getString(R.string.diamission_technologies));
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(activity).getAll();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            assertNotNull(entry.getKey(), fragment.findPreference(entry.getKey()));
            // Values are compared with equals, so their types matter: booleans must be stored as
            // Boolean, and security_enc as the string "1".
            assertEquals(entry.getKey(), entry.getValue(), stored.get(entry.getKey()));
        }
        assertEquals("Jan 2, 2030", fragment.findPreference("account_e").getSummary());
        assertNotNull(fragment.findPreference("general_versioncheckurl"));
    }
}
